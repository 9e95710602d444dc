package org.sf.pkb.link;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;

/**
 * Provides static methods to perform operations on a
 * PKB link, such as 
 * <code>pkb://knowledge/get?....</code>
 *
 */
public class PKBLinkHelper {
	
	/**
	 * Process a PKB link click.
	 * Such as knowledge search, favorite access.
	 * 
	 */
	public static List<KnowledgeInfo> click( PKBLink link )
	    throws Exception{
		
		List list = new ArrayList();
		if ( link == null ){
			return list;
		}
		
		// Only "knowledge/get", compared ignoring case, is handled; other paths give an empty
		// list.
		String path = link.getPath();
		//TDO: process non-knowledge/get
		if ( path.compareToIgnoreCase("knowledge/get") == 0 ){
			Map params = link.getQueryMap();
			String id = (String)params.get("id");
			String subject = (String)params.get("subject");
			String keywords = (String)params.get("keywords");
			String query = (String)params.get("query");
			// Parameters are tried in the order id, subject, keywords, query; only the first one
			// present is used, and at most one result is returned.
			if (id != null ){
				// A non-numeric or empty id throws NumberFormatException to the caller.
				int id1 = Integer.parseInt(id);
				KnowledgeInfo info = DBHelper.getKnowledgeByID(id1);
				if ( info != null ){
					list.add(info);
				}
				
			}else if ( subject != null && subject.trim().length() > 0){
				//exact search by subject
				List tempList = DBHelper.searchField("subject", subject, 50);
				// Up to 50 matches are fetched but only the first is kept.
				if ( tempList.size() > 0 ){
					list.add(tempList.get(0));
				}				
			}else if ( keywords != null && keywords.trim().length() > 0){
			   //exact search by keywords
				List tempList = DBHelper.searchField("keywords", keywords, 50);
				if ( tempList.size() > 0 ){
					list.add(tempList.get(0));
				}
			}else if ( query != null && query.trim().length() > 0 ){
				List tempList = DBHelper.search(query);
				if ( tempList.size() > 0 ){
					list.add(tempList.get(0));
				}
				
			}
			
		}
		
		return list;
		
	}
	
	/**
	 * Returns the label of the link. 
	 * Normally for knowledge/get, the result will be something like
	 * <li>the subject of the knowledge, or knowledge with ID:123
	 * <li>the subject given in the link
	 * <li>knowledge with keywords:"winter"
	 * <li>knowledge match :"c++"
	 * 
	 *
	 */
	public static String getLabel( PKBLink link )
	    throws Exception{
		
		if ( link == null ){
			return "";
		}
		
		String path = link.getPath();
		//TDO: process non-knowledge/get
		if ( path.compareToIgnoreCase("knowledge/get") == 0 ){
			Map params = link.getQueryMap();
			String id = (String)params.get("id");
			String subject = (String)params.get("subject");
			String keywords = (String)params.get("keywords");
			String query = (String)params.get("query");
			if (id != null ){
				// Unlike click, a bad id or a failed lookup is swallowed, and the label falls back
				// to the ID text.
				try{
					int id1 = Integer.parseInt(id);
					KnowledgeInfo info = DBHelper.getKnowledgeByID(id1);
					if ( info != null ){
						return info.getSubject();
					}
				}catch(Exception ex){}
					
				return "knowledge with ID:" + id;
				
			}else if ( subject != null && subject.trim().length() > 0){
				return subject;				
			}else if ( keywords != null && keywords.trim().length() > 0){
				return "knowledge with keywords:\"" + keywords + "\"";
			}else if ( query != null && query.trim().length() > 0 ){
				return "knowledge match :\"" + query + "\"";
			}
			
		}
		
		// Empty when the path is not knowledge/get or no parameter is usable.
		return "";		
	}
}
