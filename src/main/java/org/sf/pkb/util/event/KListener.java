package org.sf.pkb.util.event;

/**
 * k listener implementation 
 */
public class KListener implements InterfaceKListener {
	/**
	 * get the desc
	 */
	public String getDesc(){
		return "";
	}
	
	/**
	 * handle
	 * return true continue & false stop the processing
	 */
	public boolean handle(KNode knode,KEvent kev) throws Exception {
		// The default handler lets processing continue. Subclasses override it to act and return
		// false to stop.
		return true;
	}
}
