package org.sf.pkb.util.event;

/**
 * k listener interface
 */
public interface InterfaceKListener {
  
	/**
	 * get the description
	 */
	public String getDesc();
	
	/**
	 * handle the event
	 * return true to continue the processing
	 * return false to stop the processing
	 * @param kEvent {@link KEvent}
	 */
	public boolean handle(KNode knode,KEvent kEvent) throws Exception;
	
}
