package org.sf.pkb.gui.mainscreen.nav_buttons;

import java.util.Iterator;
import java.util.Stack;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.kevent.PKBEvent;

/**
 * Things to go back or forward to
 * 
 * E.g.
 * PKB item
 * 
 * URL
 *
 */


public class HelperNavigation {

	// maximum size of history
	private static int MAX_SIZE = 15;

	/**
	 * Back/forward history, oldest at index 0, with the cursor on the item shown now.
	 */
	private static Stack<NAVItem> history = new Stack<NAVItem>();
	
	/**
	 * range from [0 ->						history.size() - 1]	valid range
	 * otherwise														invalid range
	 */
	private static int cursor = 0;
	

	
	/**
	 * Empties the history; the cursor is 0 even though the stack has no items.
	 */
	public static void reset(){
		history = new Stack<NAVItem>();
		cursor = 0;
	}
	
	public static void navToPKBItem(int id, String title){
		
		// if same as the current one...
		if(!history.empty()){
			// Compares only with the item at the cursor, so going to the same entry twice adds
			// nothing.
			NAVItem item = history.get(cursor);
			
			if(item instanceof NAVPKBItem){
				NAVPKBItem pkbItem = (NAVPKBItem)item;
				if(pkbItem.getId() == id){
					// same id, do nothing
					return;
				}
			}
		}
		
		
		// remove all items towards the top
		for(int i=history.size() - 1; i>cursor; i--){
			// A new visit drops every forward item above the cursor, as a browser does.
			history.pop();
		}
		
		// Keeps at most MAX_SIZE items by dropping the oldest. With 15 items, index 0 is removed
		// before the push.
		if(history.size() >= MAX_SIZE){
			// remove the oldest one
			history.remove(0);
		}
		
		
		NAVPKBItem item = new NAVPKBItem(id, title);
		
		history.push(item);
		
		// point at the new item
		cursor = history.size() - 1;
		
		if(MainScreen.Widget != null){
			/* update information */		
			MainScreen.Widget.getKnowledgeContentPanel().refreshNavButtons();
		}
	}
	
	
	/**
	 * Go to a web page
	 * @param url
	 */
	public static void navToURL(String url){
		
		// about:blank is never recorded.
		if(url.compareToIgnoreCase("about:blank") == 0)
			return;
		
		// skip if the url is already in the history
		if(!history.empty()){
			
			Iterator<NAVItem> itr = history.iterator();

			// Unlike PKB items, a URL is skipped if it is anywhere in the history, not just at the
			// cursor.
			while(itr.hasNext()){
				NAVItem item = itr.next();
				
				if(item instanceof NAVURLItem){
					NAVURLItem urlItem = (NAVURLItem)item;
					if(urlItem.getURL().compareTo(url) == 0){
						return;
					}
				}
			}	
		}
		
		
		// remove all items towards the top
		for(int i=history.size() - 1; i>cursor; i--){
			history.pop();
		}
		
		if(history.size() >= MAX_SIZE){
			// remove the oldest one
			history.remove(0);
		}
		
		NAVURLItem item = new NAVURLItem(url);
		
		history.push(item);
		
		// point at the new item
		cursor = history.size() - 1;
		
		if(MainScreen.Widget != null){
			/* update information */		
			MainScreen.Widget.getKnowledgeContentPanel().refreshNavButtons();
		}
	}
	
	
	
	public static boolean canNavBackward(){
		
		if(history.size() == 0){
			return false;
		}
		
		// Index 0 is the oldest item, so there is nothing behind it.
		if(cursor == 0){
			return false;
		}
		
		return true;
	}
	

	public static boolean canNavForward(){
		
		if(history.size() == 0){
			return false;
		}
		
		if(cursor == history.size() - 1){
			return false;
		}

		return true;
	}	
	
	
	public static void navBackward(){
		
		if(canNavBackward() == false)
			return;
		
		// The cursor moves first so that the buttons and the shown item follow the new position;
		// the buttons and the history menu are refreshed once the item is shown.
		cursor--;
		
		navToItem(history.get(cursor));
		
		if(MainScreen.Widget != null){
			/* update information */		
			MainScreen.Widget.getKnowledgeContentPanel().refreshNavButtons();
		}		
	}
	
	
	public static void navForward(){
		
		if(canNavForward() == false)
			return;
		
		cursor++;
		
		navToItem(history.get(cursor));

		if(MainScreen.Widget != null){
			/* update information */		
			MainScreen.Widget.getKnowledgeContentPanel().refreshNavButtons();
		}		
	}	
	
	
	/**
	 * A PKB item is reloaded from the database by id; if it is gone, a message shows instead.
	 */
	public static void navToItem(NAVItem item){
		
		if(item == null){
			return;
		}
		
		if(item instanceof NAVPKBItem){
			
			NAVPKBItem pkbItem = (NAVPKBItem)item;

			if(MainScreen.Widget != null){
				
				KnowledgeInfo info = DBHelper.getKnowledgeByID(pkbItem.getId());
				
				if(info == null){
					MainScreen.Widget.getKnowledgeContentPanel().showTextInBrowser("Cannot find : " + pkbItem.getSubject() + ".");
				}else{
					GlobalData.currentInfo = info;
					
					PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
				}
			}
		}else if(item instanceof NAVURLItem){
			
			NAVURLItem urlItem = (NAVURLItem)item;
			
			if(MainScreen.Widget != null){
				MainScreen.Widget.getKnowledgeContentPanel().showURLInBrowser(urlItem.getURL());
			}
		}
	}
	
	
	/********************************************************/
	/*	Getter 
	/********************************************************/

	public static Stack<NAVItem> getHistory(){
		return history;
	}
	
	public static int getCursor(){
		return cursor;
	}
	
	
	/**
	 * Renames every history entry with this id so that the subjects stay current after an edit.
	 */
	public static void updatePKBItem(int id, String subject) {
		
		
		Iterator<NAVItem> itr = history.iterator();
		
		while(itr.hasNext()){
			NAVItem item = itr.next();
			
			if(item instanceof NAVPKBItem){
				NAVPKBItem pkbItem = (NAVPKBItem)item;
				
				if(pkbItem.getId() == id){
					// update subject
					pkbItem.setSubject(subject);
				}
			}
		}
		
		
	}
}
