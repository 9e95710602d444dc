package org.sf.pkb.link;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Represents a PKB link, such as 
 * <li><code>pkb://knowledge/get?....</code> and
 * <li><code>res://pkb/knowledge/get?....</code>.
 *  
 *
 */
public class PKBLink {
	
	protected String m_link;
	
	/**
	 * Default Constructor.
	 *
	 */
	public PKBLink(){
		m_link = "";
	}
	
	/**
	 * Constructor. Construct a instance with the provided PKB link.
	 * 
	 * @param link    the PKB link.
	 */
	public PKBLink(String link){
		// The link is trimmed here but not in setLink.
		m_link = link.trim();
	}
	
	/**
	 * Returns the PKB link.
	 */
	public String getLink(){
		return m_link;
	}
	
	/**
	 * Set the link.
	 * 
	 * @param link
	 */
	public void setLink(String link){
		m_link = link;
		// Clears the cached query map so it is rebuilt from the new link.
		m_query_map = null;
	}
	
	/**
	 * Returns whether this link matches a PKB link. 
	 * @param str
	 * @return
	 */
	public static boolean match(String str){
		return str.toLowerCase().startsWith("pkb://knowledge/") ||
		    str.toLowerCase().startsWith("res://pkb/knowledge/");
	}
	
	/**
	 * Returns whether this link is a PKB link.
	 * 
	 * @return
	 */
	public boolean isPKBLink(){
		return PKBLink.match(this.m_link);
	}
	
	/**
	 * Returns the protocol of the link.
	 */
	public String getProtocol(){
		if (m_link.toLowerCase().startsWith("pkb://")){
			return  "pkb://";
		}else{
			return  "res://pkb/";
		}
	}
	
	/**
	 * Returns the path part of the link, which could be one of the following:
	 * 
	 * <li><code>knowledge/get</code>
	 * 
	 * @return
	 */
	public String getPath(){
		int pos1=0;
		int pos2=-1;
		if (m_link.toLowerCase().startsWith("pkb://")){
			pos1 = "pkb://".length();
		}else{
			pos1 = "res://pkb/".length();
		}
		
		pos2 = m_link.indexOf('?');
		if ( pos2 < 0 ){
			return m_link.substring(pos1);
		}		
		return m_link.substring(pos1, pos2);
	}
	
	/**
	 * Returns the query string part of the link,
	 * 
	 * @return
	 */
	private String getQueryString(){
		int pos = m_link.indexOf('?');
		if ( pos < 0 ){
			return "";
		}
		return m_link.substring(pos + 1);
	}
	
	protected Map<String,String> m_query_map = null;
	
	/**
	 * Return the query string into a Map.
	 * The value of every parameter will be decoded.
	 * 
	 * @return
	 */
	public Map<String,String> getQueryMap(){
		// Built once, and the same instance is returned until setLink, so changes made by a caller
		// are seen by later calls.
		if ( m_query_map != null ){
			return m_query_map;
		}
		String query = getQueryString();
		String[] params = query.split("&");
		Map map = new HashMap();
		for( String param : params ){
			if (param.trim().length() == 0 ){
				continue;
			}
			// A parameter without '=' has an empty value; a value may itself hold '='.
			String[] pair = param.split("=", 2);
			String name = pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			try{		
				value = URLDecoder.decode(value, "UTF-8");
			}catch(Exception ex ){}
			// Names are not decoded; a repeated name keeps its last value, and a value that fails
			// to decode is kept as written.
			map.put(name, value);
		}
		m_query_map = map;
		return map;
	}
	
	/**
	 *  Return the query string into a Map of value lists.
	 *
	 */
	public Map<String,List<String>> getQueryMapAsList(){
		// Not cached; a repeated name keeps every value in order, e.g. "a=1&a=2" gives a: [1, 2].
		String query = getQueryString();
		String[] params = query.split("&");
		Map map = new HashMap();
		for( String param : params ){
			if (param.trim().length() == 0 ){
				continue;
			}
			String[] pair = param.split("=", 2);
			String name = pair[0];
			String value = pair.length > 1 ? pair[1] : "";
			List list = (List)map.get(name);
			if ( list == null ){
				list = new ArrayList();
			}
			try{
				value = URLDecoder.decode(value, "UTF-8");
			}catch(Exception ex ){}
			list.add(value);
			map.put(name, list);
		}
		return map;
	}
	
	/**
	 * Test code
	 */
	public static void main(String[] args) throws Exception{
		String str = "res://pkb/knowledge/get?id=nnnn";
		PKBLink link = new PKBLink(str);
		System.out.println(link.getPath());
		str = "pkb://knowledge/get?id=nnnn";
		link = new PKBLink(str);
		System.out.println(link.getPath());
	}
}
