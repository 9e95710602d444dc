/*
 * Shows the subjects of GlobalData.searchResult in an SWT list and keeps the selection in step
 * with GlobalData.currentInfo. Row i always shows searchResult.get(i), and both the selection
 * listener and the EV_SHOW_INFO handler rely on that index match. Picking a row sets currentInfo
 * and fires EV_SHOW_INFO. Picking the entry with id -1 calls DBHelper.searchMore instead and fires
 * EV_SEARCH, whose handler rebuilds the rows. setup also wires the Delete key, a hover tooltip for
 * cut-off text and an empty popup menu, then registers both event handlers.
 */
package org.sf.pkb.gui.mainscreen.listnav;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.util.P;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class KnowledgeListComponent {
	
	
	/**
	 * Static, so each setup call replaces it, and both event handlers act on the list from the
	 * latest call.
	 */
	private static List m_list = null;
	
	public Control setup(final Composite parent){
		
		
		m_list = new org.eclipse.swt.widgets.List(parent, SWT.H_SCROLL | SWT.V_SCROLL);
	    
		/* bot */
		P.BOT.register(m_list, P.BOT.WIDGET_ListView_list);
		
	    final List listTopics = m_list;
	    
	    SelectionListener listTopicsSelectionListener = new SelectionListener(){

			@Override
			public void widgetDefaultSelected(SelectionEvent event) {
				// Double-click or Enter is handled like a single selection.
				widgetSelected(event);
			}

			@Override
			public void widgetSelected(SelectionEvent event) {
				
		        
		        /* SELECT CURRENT */
			    int[] selected = listTopics.getSelectionIndices();
			    
			    // Only the first selected index is used; the list is created without SWT.MULTI.
			    if(selected != null && selected.length > 0){
				    
			    	int index = selected[0];
				    
			    	/* prompt to save if modified */
			    	MainScreen.Widget.getKnowledgeContentPanel().promptAddSaveIfModified();
				    
			    	
			    	/* select current one */
				    
			    	KnowledgeInfo selectedInfo = GlobalData.searchResult.get(index);
			    	
			    	// search more
			    	if(selectedInfo.getId() == -1){
			    		
			    		// The old hits, without the "more" entry that ends the list.
			    		int prevResultsCnt = GlobalData.searchResult.size() - 1;
			    		
			    		// searchMore gets the current list, including the "more" entry, and its
			    		// result replaces GlobalData.searchResult.
			    		GlobalData.searchResult = DBHelper.searchMore(GlobalData.searchResult);
			    		
			    		int moreResultsCnt = GlobalData.searchResult.size();
			    		
			    		// Rebuilds the rows from the new results before any item is shown.
			    		PKBEvent.fireEvent(PKBEvent.KN_ListView, PKBEvent.EV_SEARCH, false);

			    		if(GlobalData.searchResult != null && GlobalData.searchResult.size() > 0){
			    			
			    			// Only when new hits arrived is an item shown; otherwise the current
			    			// item is left as it was.
			    			if(moreResultsCnt > prevResultsCnt){
			    				// Shows the first newly loaded item, at index prevResultsCnt, where
			    				// the "more" entry stood. With 50 old hits and 60 in all, index 50
			    				// (the 51st hit) is shown.
			    				GlobalData.currentInfo = GlobalData.searchResult.get(prevResultsCnt);
			    				PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);						    			    				    				
			    			}
			    			
			    		}
			    		
			    	}else{
			    		GlobalData.currentInfo = selectedInfo;	

			    		PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);			    		
			    	}
			    	
					event.doit = false;
			    }
			}
	    };
		listTopics.addSelectionListener(listTopicsSelectionListener);
		
		/* KEY LISTENER */
		listTopics.addKeyListener(new KeyListener(){

			@Override
			public void keyPressed(KeyEvent event) {
			    // The Delete key deletes the current knowledge item through the main screen
			    // action.
			    if( event.keyCode == SWT.DEL)
			    {
					MainScreen.Action.performDeleteKnowledge();
			    }
			}

			@Override
			public void keyReleased(KeyEvent event) {
				
			}
			
		});	    

		/* FULL TEXT LABEL */
		
		final Label fullTextLabel= new Label(parent, SWT.NONE);
		
		// Kept hidden; it only measures the pixel width of a row's text.
		fullTextLabel.setVisible(false);
		
		/* MOUSE HOVER: show full text as tooltip if the item is cut off */
		 
		 listTopics.addListener(SWT.MouseHover, new Listener() {
			 @Override
			 public void handleEvent(Event e) {
				 /* RESET */
				 listTopics.setToolTipText("");
				 
				 // Row under the pointer = top visible row + pointer y / row height. Top row 10, y
				 // 45, height 20 gives 10 + 2 = 12.
				 int hoverIndex = listTopics.getTopIndex() + e.y / listTopics.getItemHeight();
						 
				 // Hovering below the last row gives an index past the end, and the tooltip stays
				 // empty.
				 if(hoverIndex < listTopics.getItemCount()){
					 fullTextLabel.setText(listTopics.getItem(hoverIndex));
					 
					 Point size = fullTextLabel.computeSize(SWT.DEFAULT, SWT.DEFAULT);
					 
					 // A tooltip is set only when the text is wider than the list minus an 8-pixel
					 // margin. List 200 wide, text 195: 195 > 192, so it is shown.
					 if(size.x > (listTopics.getSize().x - 8)){
						 
						 listTopics.setToolTipText(listTopics.getItem(hoverIndex));
					 }
				 }
			  }
		 });	 
		 
		 // No items are added to this menu here.
		 Menu menu = new Menu(PKBMain.shell, SWT.POP_UP);
		 
		 m_list.setMenu(menu);
		 
		 
		 setupKEvHandler();
		 
		 return listTopics;
	}
	
	/****************************************************/
	/* KEvent
	/****************************************************/
	
	
	private void setupKEvHandler(){
		
		PKBEvent.addKevListener(PKBEvent.KN_ListView, PKBEvent.EV_SHOW_INFO, new KListener() {
			
			@Override
			public String getDesc() {
				return "Select current info.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				
				KnowledgeInfo info = GlobalData.currentInfo;

				// No current item clears the selection.
				if(info == null){
					m_list.deselectAll();
					return true;
				}
				
				boolean selectNew = false;

				// SELECT AS NEW
				if(GlobalData.searchResult != null && GlobalData.searchResult.size() > 0){
					
					for(int i=0; i< GlobalData.searchResult.size(); i++){
						
						KnowledgeInfo tmp = GlobalData.searchResult.get(i);
						
						// Items are matched by id. The cached entry takes the current subject,
						// keywords and content, so later reads of searchResult see the edits.
						if(tmp.getId() == info.getId()){
							
							selectNew = true;
							
							// update the cached entry
							tmp.setSubject(info.getSubject());
							tmp.setKeywords(info.getKeywords());
							tmp.setContent(info.getContent());

							// The row text is rewritten only when the subject changed.
							if(info.getSubject().compareTo(m_list.getItem(i)) != 0){
								m_list.setItem(i, info.getSubject());								
							}
							
							int previousSelection = m_list.getSelectionIndex();
							
							// With nothing selected, getSelectionIndex returns -1; SWT ignores
							// out-of-range indices in deselect.
							if(previousSelection != i){
								m_list.deselect(previousSelection);
								m_list.select(i);
							}							
							
							break;
						}
					}
				}	
				
				// If the id is not in the results, the selection is cleared; otherwise the
				// selected row is scrolled into view.
				if(selectNew == false){
					m_list.deselectAll();
				}else{
					m_list.showSelection();
				}
				
				return true; 
			}
		});		
		
	
		PKBEvent.addKevListener(PKBEvent.KN_ListView, PKBEvent.EV_SEARCH, new KListener() {
			
			@Override
			public String getDesc() {
				return "Show results in list;";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {

				java.util.List<KnowledgeInfo> results = GlobalData.searchResult;

				// Rows are rebuilt in searchResult order, so row i matches index i; null results
				// leave the list empty.
				m_list.removeAll();
		    	
		    	/* Put new results in */
				if(results == null)
		    		results = new ArrayList<KnowledgeInfo>();
		    	
		    	
		    	for(int i=0; i<results.size(); i++){
		    		
		    		KnowledgeInfo tmp = results.get(i);
		    		
		    		m_list.add(tmp.getSubject());
		    	}
		    		    	
				
				return true; 
			}
		});		
		
		
	
	}
	
	
}
