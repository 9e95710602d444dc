package org.sf.pkb.link;

import java.net.URLDecoder;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

import org.sf.pkb.util.P;
import org.sf.pkb.util.io.FileUtil;

/**
 * Represents a PKB file or image link, such as 
 * <pre>
 * pkb://file/data/company/logo.png
 * pkb://img/res/tree.png
 * pkb://file?path=/data/company/logo.png
 * res://pkb/file/data/company/logo.png
 * res://pkb/img/res/tree.png
 * res://pkb/file?path=/data/company/logo.png
 * </pre>
 *
 */
public class PKBFileLink extends PKBLink {
	/**
	 * Constructor. Construct a instance with the provided PKB link.
	 * 
	 * @param link    the PKB link.
	 */
	public PKBFileLink(String link){
		super(link);
	}
	
	/**
	 * Returns whether this link matches a PKB file image link. 
	 * @param str
	 * @return
	 */
	public static boolean match(String str){
		String lStr = str.toLowerCase();
		return lStr.startsWith("pkb://img/") || lStr.startsWith("pkb://img?") ||
		       lStr.startsWith("res://pkb/img/") || lStr.startsWith("res://pkb/img?") ||
		       lStr.startsWith("pkb://file/") || lStr.startsWith("pkb://file?") ||
		       lStr.startsWith("res://pkb/file/") || lStr.startsWith("res://pkb/file?") ;
	}
	
	/**
	 * Returns the path of the file,
	 * which is relative to PKB resource folder.
	 * 
	 */
	public String getPath(){
		String path = super.getPath();
		// Drops the first segment, "file" or "img": "file/data/logo.png" gives "data/logo.png",
		// while a bare "file", as in the path= form, gives "".
		int pos = path.indexOf('/');
		if ( pos >= 0 ){
			path = path.substring(pos + 1);
		}else{
			path = "";
		}
		try{
			path = URLDecoder.decode(path, "UTF-8");
		}catch(Exception ex ){}
		
		Map map = super.getQueryMap();
		String path2 = (String)map.get("path");
		// A non-blank path parameter wins over the link path; getQueryMap has already decoded it,
		// so it is not decoded again.
		if ( path2 != null && path2.trim().length() > 0 ){
			path = path2;
		}
		
		path = FileUtil.normalizePath(path);
		return path;
	}
	
	/**
	 * Returns the HTML text for the file.
	 */
	public String getHTMLText(){
		try{
			if ( this.isImage() ){
				return "";
			}
			
			Map map = super.getQueryMap();
			String text = (String)map.get("text");
			
			if ( text == null || text.length() == 0 ){
				text = (String)map.get("title");
				if ( text == null || text.length() == 0){
					String path = getPath();
					// The link text is taken from after the last '/' or '\' and before the last
					// '?', e.g. "data/a/logo.png" gives "logo.png".
					int i1 = path.lastIndexOf('\\');
					int i2 = path.lastIndexOf('/');
					i1 = Math.max(i1, i2);
					int i3 = 0;
					int i4 = path.length();
					if ( i1 >= 0 ){
						i3 = i1 + 1;
					}
					i1 = path.lastIndexOf('?');
					if ( i1 >= 0 ){
						i4 = i1;
					}
					
					text = path.substring(i3, i4);
				}
			}
			if ( text == null ) text = "";					
			return text;
		}catch(Exception ex){
			// Any failure yields the literal text "error" instead of an exception.
			return "error";
		}
	}
	
	/**
	 * Shared by all instances; once set it is returned unchanged until resetCacheBaseDir is
	 * called.
	 */
	private static String m_cache_base_dir = null;
	
	/**
	 * Reset the internal variable for cache base dir.
	 */
	public static void resetCacheBaseDir(){
		m_cache_base_dir = null;
	}
	
	/**
	 * Returns the grand first part of the final link
	 */
	private String getBasePath(){
		if ( m_cache_base_dir != null ){
			return m_cache_base_dir;
		}
		String resPath = P.DIR.getPKBResourcePath();
		// The separator is added only when missing, so the file path can be appended directly.
		if ( !resPath.endsWith(java.io.File.separator) ){
			resPath += java.io.File.separatorChar;
		}
		
		m_cache_base_dir = "file:///" + resPath;
		return m_cache_base_dir;
	}
	
	/**
	 * Returns the final path of the file,
	 * made of the resource base path and the file path.
	 * 
	 */
	public String getFinalPath(){		
		return getBasePath() + this.getPath();
	}
	
	/**
	 * Returns the HTML begin tag, which should look like
	 * <a HREF="pkb://file/abc/my.exe" ..>
	 */
	public String getHTMLBeginTag(){
		String tag = "a";		
		if ( isImage() ){
			tag = "img";
		}
		
		Map map = super.getQueryMap();
		StringBuffer buf = new StringBuffer();
		Iterator itr = map.keySet().iterator();
		HashSet processedKey = new HashSet();
		
		boolean overwriteSrc = false;
		boolean overwriteHref = false;
		
		while(itr.hasNext()){
			String key = (String)itr.next();
			String value = (String)map.get(key);

			// These keys are read by this class itself and are never copied into the tag.
			if ( key.compareToIgnoreCase("text") == 0 ) {
				continue;
			}
			if ( key.compareToIgnoreCase("path") == 0 ) {
				continue;
			}
			
			if ( key.compareToIgnoreCase("type") == 0 ) {
				continue;
			}
			
			// The src and href flags are set before the duplicate check, so any case variant of
			// these keys drops the default src or href.
			if ( key.compareToIgnoreCase("src") == 0 ){
				overwriteSrc = true;
			}
			if ( key.compareToIgnoreCase("href") == 0 ){
				overwriteHref = true;
			}
			
			// Keys that differ only in case are emitted once, and which spelling wins follows the
			// map's iteration order.
			if ( processedKey.contains(key.toLowerCase()) ) {
				continue;
			}
			processedKey.add(key.toLowerCase());
			
			// Keys that cannot be attribute names are dropped so they cannot end or alter the tag.
			if ( !isAttributeName(key) ) {
				continue;
			}
			
			//TDO: consider para without value
			buf.append(' ').append(key).append("=\"").append(escapeAttribute(String.valueOf(value))).append('"');					
			
		}
		
		StringBuffer buf1 = new StringBuffer();
		buf1.append('<').append(tag);
		String path = getPath();
		if ( tag.compareToIgnoreCase("a") == 0 ){			
			if ( !overwriteHref){
				buf1.append(" href=\"").append(escapeAttribute(getBasePath() + path)).append('"');
			}
		}else if ( tag.compareToIgnoreCase("img") == 0 ){
			if ( !overwriteSrc ){
				buf1.append(" src=\"").append(escapeAttribute(getBasePath() + path)).append('"');
			}			
		}

		if ( this.isImage() ){
			buf1.append(buf).append(">");			
		}else{
			buf1.append(buf).append(" TARGET=\"_BLANK\">");
		}		

		return buf1.toString();
	}
	
	/**
	 * Returns whether the given text can be used as an HTML attribute name.
	 */
	private static boolean isAttributeName(String name){
		if ( name == null || name.length() == 0 ){
			return false;
		}
		for ( int i = 0; i < name.length(); i++ ){
			char c = name.charAt(i);
			if ( Character.isWhitespace(c) || Character.isISOControl(c) || "\"'<>/=`".indexOf(c) >= 0 ){
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Encodes the given text for use inside a quoted HTML attribute value.
	 */
	private static String escapeAttribute(String s){
		StringBuffer out = new StringBuffer(s.length());
		for ( int i = 0; i < s.length(); i++ ){
			char c = s.charAt(i);
			switch ( c ){
				case '&': out.append("&amp;"); break;
				case '<': out.append("&lt;"); break;
				case '>': out.append("&gt;"); break;
				case '"': out.append("&quot;"); break;
				case '\'': out.append("&#39;"); break;
				default: out.append(c);
			}
		}
		return out.toString();
	}
	
	/**
	 * Returns the end tag of the HTML of a file.
	 */
	public String getHTMLEndTag(){
		String tag = "</a>";
		if ( this.isImage() ){
			tag = "</img>";
		}
		return tag;
	}
	
	/**
	 * Returns whether the link is for a image.
	 */
	private boolean isImage(){
		boolean isImg = false;
		isImg = m_link.toLowerCase().startsWith("pkb://img") ||
				m_link.toLowerCase().startsWith("res://pkb/img");
		if ( isImg){
			return true;
		}
		Map map = super.getQueryMap();
		String type = (String)map.get("type");
		if ( type != null && type.compareTo("image") == 0) {
			return true;
		}
		return false;
	}
}
