/*
 * Obtains the event domain "pkb" on first use, builds a named node tree in it that follows the
 * main screen's panels, and offers static calls that fire events or register listeners on a node
 * found by name. Each call builds the domain if needed, and each catches and prints any exception
 * instead of passing it on.
 */
package org.sf.pkb.kevent;

import org.sf.pkb.util.event.KDom;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class PKBEvent
{
	 /**
     * 每个应用有自己的事件域,会惟一映射到一个KDOM实例.
     */
    private static KDom m_kdom = null;
    
    //事件名称
    public static String EV_ADD_INFO = "ADD_INFO";    
    public static String EV_SHOW_INFO = "SHOW_INFO";
    public static String EV_DELETE_INFO = "DELETE_INFO";
    public static String EV_MODIFY_INFO= "MODIFY_INFO";
    public static String EV_REFRESH= "REFRESH";    
    public static String EV_SEARCH= "SEARCH";    
    
    //知识树节点名称
    public static String KN_MainScreen = "MainScreen";
    public static String KN_Navigation = "Navigation";
    public static String KN_NavPanel = "NavPanel";
    public static String KN_SearchTextBox = "SearchTextBox";   
    public static String KN_ListView = "ListView";   
    public static String KN_TreeView = "TreeView";   
    public static String KN_ContentPanel = "ContentPanel";
    
    /**
     * The KN_ names are what findByName looks up, so each must match a node created in init, which
     * uses these same constants.
     */
    public static String KN_ContentEditComposite = "ContentEditComposite";
    public static String KN_ContentViewComposite = "ContentViewComposite";
    
    /**
     * Hands the event to the domain itself rather than to one named node, with null for the other
     * two event arguments.
     */
    public static void fireEvent(String eventName)
    {
    	try
    	{
	    	if (m_kdom==null)
	    		init();
	    	
	    	 m_kdom.fireEvent(new KEvent(eventName, null, null));
    	}catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public static void fireEvent(String knodeName, String eventName, boolean spread)
    {
    	try
    	{
    		if (m_kdom==null)
	    		init();
	    	KNode kn = m_kdom.findByName(knodeName);
	    	kn.fireEvent(new KEvent(eventName, null, null), spread);
    	}catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    }
    
    public static void addKevListener(String knodeName, String eventName, KListener klistener)
    {
    	try
    	{
    		if (m_kdom==null)
	    		init();
    		KNode kn = m_kdom.findByName(knodeName);
    		// An unknown name raises this exception, which is caught and printed below, so the
    		// listener is not registered and the caller sees no error.
    		if (kn==null)
    			throw new Exception("错误:不能通过名字找到节点: "+knodeName);    		
    		kn.addListener(eventName, klistener);
    	} catch (Exception ex)
    	{
    		ex.printStackTrace();
    	}
    	
    }
    
    /**
     * Builds MainScreen as the root with Navigation, NavPanel and ContentPanel under it; NavPanel
     * holds SearchTextBox, ListView and TreeView, and ContentPanel holds ContentEditComposite and
     * ContentViewComposite.
     */
    private static void init() throws Exception 
    {
    	m_kdom = KDom.getKDom("pkb");
    	
    	KNode knMainScreen = m_kdom.addKNode(null, KN_MainScreen);
    	knMainScreen.add(KN_Navigation);
    	KNode knNavPanel = knMainScreen.add(KN_NavPanel);
    	knNavPanel.add(KN_SearchTextBox);
    	knNavPanel.add(KN_ListView);
    	knNavPanel.add(KN_TreeView);
    	KNode knContentPanel = knMainScreen.add(KN_ContentPanel);
    	knContentPanel.add(KN_ContentEditComposite);
    	knContentPanel.add(KN_ContentViewComposite);        	
    	
    }
  
}
