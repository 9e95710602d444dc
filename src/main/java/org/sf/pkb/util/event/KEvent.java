package org.sf.pkb.util.event;

import java.util.HashMap;

/**
 * k event
 */
public class KEvent {

	/**
	 * name
	 */
	private String m_name = null;
	
	/**
	 * source
	 */
	private Object m_src = null;
	
	/**
	 * the detail about the event
	 */
	private Object m_detail = null;
	
	/**
	 * data keep here
	 */
	private  HashMap<String,Object> m_data_map = new  HashMap<String,Object>();
	
	/**
	 * constructor
	 */
	public KEvent(String name,Object src,Object detail) throws Exception {
		m_name = name;
		m_src = src;
		m_detail = detail;
	}
	
	/**
	 * get name
	 */
	public String getName() {
		return this.m_name;
	}
	
	/**
	 * the source
	 */
	public Object getSrc(){
		return m_src;
	}
	
	/**
	 * the detail
	 */
	public Object getDetail(){
		return m_detail;
	}
	
	/**
	 * get data
	 * @param key
	 */
	public Object data(String key){
		return m_data_map.get(key);
	}
	
	/**
	 * set data
	 * @param key
	 * @param obj
	 */
	public void data(String key,Object obj){
		m_data_map.put(key, obj);
	}
	
	/**
	 * get data
	 */
	public HashMap<String,Object> data(){
		return m_data_map;
	}
	
	/**
	 * reset
	 */
	public void reset(){
		m_name = null;
		m_src = null;
		m_detail = null;
		// The map becomes null, so data() calls after reset throw NullPointerException.
		m_data_map.clear();
		m_data_map = null;
	}
	
	/**
	 * print
	 */
	public String toString(){
		StringBuffer buf = new StringBuffer();
		// The name is printed even when it is null, giving "{null".
		buf.append("{").append(this.m_name);
		if(m_src!=null)
			buf.append("  src=").append(m_src.toString());
		if(m_detail!=null)
			buf.append("  detail=").append(this.m_detail.toString());
		buf.append('}');
		return buf.toString();
	}
}
