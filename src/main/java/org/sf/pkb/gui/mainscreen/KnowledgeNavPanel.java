/*
 * Builds the left navigation pane: a single-line search box above a tab folder that holds a
 * search-results list tab and a content tree tab. Pressing Enter in the box stores the text in
 * GlobalData.keywords and fires EV_SEARCH; when results come back, it shows the first one. The
 * nav_panel_tabs_at_startup preference decides which tabs exist and in what order, and every add,
 * close or drag-reorder writes the current tab titles back to it. A context menu restores closed
 * tabs, and an EV_SEARCH listener switches to the search tab. setup must run before selectTab,
 * since the tab folder is created there.
 */
package org.sf.pkb.gui.mainscreen;

import java.util.HashSet;
import java.util.StringTokenizer;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabFolder2Adapter;
import org.eclipse.swt.custom.CTabFolderEvent;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.gui.CustomSeparator;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.PreferenceDialog;
import org.sf.pkb.gui.PreferenceDialog.GlobalProperty;
import org.sf.pkb.gui.mainscreen.autocompletekeywords.AutoCompleteKeywords;
import org.sf.pkb.gui.mainscreen.listnav.KnowledgeListComponent;
import org.sf.pkb.gui.mainscreen.treenav.KnowledgeTreeComponent;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class KnowledgeNavPanel {


	// ---------------------------------------------------------------------
	// GUI elements

	private CTabFolder m_tabfolder = null;
	private Text m_text_search = null;
	/**
	 * Stays null if the auto-complete helper could not be constructed in setup, which is why both
	 * public methods below check it first.
	 */
	private AutoCompleteKeywords m_autocompleteTextInput = null;

	/**
	 * Created lazily by getKnowledgeTreeComponent; its control becomes the body of the content
	 * tab.
	 */
	private KnowledgeTreeComponent m_category_tree = null;
	/**
	 * Created lazily by getKnowledgeListComponent; its control becomes the body of the search tab.
	 */
	private KnowledgeListComponent m_list = null;

	/**
	 * Call this method to reset the auto-complete proposals for m_text_search.
	 */
	public void refreshAutoCompleteKeywords() {
		if (this.m_autocompleteTextInput != null) {
			this.m_autocompleteTextInput.resetProposals();
		}
	}

	public void enableAutoCompleteKeywords(boolean enabled) {
		if (this.m_autocompleteTextInput != null) {
			this.m_autocompleteTextInput.setEnabled(enabled);
		}
	}

	/**
	 * Lays out the search box at the top, a separator attached under it and the tab folder filling
	 * the rest. Each FormAttachment names the widget above it, so the widgets must be created in
	 * that top-to-bottom order. The FormData only takes effect when the parent uses a FormLayout.
	 */
	public void setup(Composite parent) {
		FormData d = null;

		// ---------------------------------------------------------------------
		// Text: m_text_search
		this.m_text_search = new Text(parent, SWT.BORDER | SWT.SINGLE);
		d = new FormData();
		d.top = new FormAttachment(0, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		d.height = 18;
		this.m_text_search.setLayoutData(d);
		this.m_text_search.addKeyListener(new KeyListener() {

			@Override
			public void keyPressed(KeyEvent e) {
			}

			@Override
			public void keyReleased(KeyEvent e) {
				// The keywords are copied on every key release, not only on Enter, so
				// GlobalData.keywords follows the typed text even when a search is started from
				// elsewhere.
				GlobalData.keywords = m_text_search.getText();
				if (e.keyCode==SWT.CR) {
					PKBEvent.fireEvent(PKBEvent.EV_SEARCH);

					// GlobalData.searchResult is filled by the EV_SEARCH handler in MainScreen,
					// which turns a null result into an empty list; an empty result leaves the
					// current item as it was.
					if (GlobalData.searchResult != null && GlobalData.searchResult.size() > 0) {
						GlobalData.currentInfo = GlobalData.searchResult.get(0);
						PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
					}
				}
			}
		});
		P.BOT.register(this.m_text_search, P.BOT.WIDGET_NavPanel_txt_search);

		try {
			// Any exception from building or enabling the helper is printed and setup continues,
			// so the search box still works, just without proposals.
			this.m_autocompleteTextInput = new AutoCompleteKeywords(m_text_search);	//Keywords auto-complete
			// Proposals are switched on only when the preference reads exactly "true"; any other
			// non-null value turns them off.
			this.m_autocompleteTextInput.setEnabled(PreferenceDialog.getProperty(GlobalProperty.auto_complete_keywords).compareTo("true")==0);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}

		// ---------------------------------------------------------------------
		//CustomSeparator: separator1
		CustomSeparator separator1 = new CustomSeparator(parent, SWT.HORIZONTAL | SWT.SHADOW_IN);
		d = new FormData();
		d.top = new FormAttachment(this.m_text_search, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 10);
		separator1.setLayoutData(d);

		// ---------------------------------------------------------------------
		// CTabFolder: m_tabfolder
		d = new FormData();
		d.top = new FormAttachment(separator1, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		d.bottom = new FormAttachment(100, 0);
		// setupCTabFolder also reads the saved tab list and creates the tabs, so the tab layout is
		// complete when it returns.
		setupCTabFolder(parent, d);

		setupKEvHandler();
	}

	/**
	 * Matches the exact tab title, such as "搜索". With no match nothing changes, and layout is
	 * redone only after a selection.
	 */
	public void selectTab(String tabName) {
		CTabItem[] items = this.m_tabfolder.getItems();
		for (int i=0; i<items.length; i++) {
			CTabItem current = items[i];
			String name = current.getText();

			if (name.compareTo(tabName)==0) {
				this.m_tabfolder.setSelection(current);
				this.m_tabfolder.layout();
				break;
			}
		}
	}
	/**
	 * Returns the same tree component on every call, creating it on first use.
	 */
	public KnowledgeTreeComponent getKnowledgeTreeComponent()
	{
		if(m_category_tree==null)
			m_category_tree=new KnowledgeTreeComponent();
		return m_category_tree;
	}
	public KnowledgeListComponent getKnowledgeListComponent()
	{
		if(m_list==null)
			m_list=new KnowledgeListComponent();
		return m_list;
	}
	/**
	 * Adds the tab with the given title unless one with that title already exists; only the two
	 * known titles create anything, and a new tab is appended at the end of the folder. Each
	 * addition rewrites the saved tab list, while an existing title only re-applies the tab height
	 * and layout.
	 */
	private void setupTabItem(String tabName) {
		//Check whether tab already exists.
		CTabItem[] items = this.m_tabfolder.getItems();
		boolean alreadyExsist = false;
		for (int i=0; i<items.length; i++) {
			CTabItem current = items[i];
			String name = current.getText();

			if (name.compareTo(tabName)==0) {
				alreadyExsist = true;
				break;
			}
		}

		//Create new tab.
		if (alreadyExsist==false) {
			if(tabName.compareTo("搜索")==0) {
				CTabItem item1 = new CTabItem (this.m_tabfolder, SWT.BORDER);
				P.BOT.register(item1, P.BOT.WIDGET_NavPanel_tabitem_search);
				item1.setText("搜索");
				// The search tab is selected as soon as it is created, so at startup it is the
				// visible tab whenever it exists; MainScreen may later switch to the content tab.
				item1.setControl(this.getKnowledgeListComponent().setup(this.m_tabfolder));
				m_tabfolder.setSelection(item1);
			}
			if(tabName.compareTo("内容")==0) {
				CTabItem item2 = new CTabItem (this.m_tabfolder, SWT.BORDER);
				P.BOT.register(item2, P.BOT.WIDGET_NavPanel_tabitem_content);
				item2.setText("内容");
				// Only the content tab gets a close button; the search tab cannot be closed from
				// its header.
				item2.setShowClose(true);
				item2.setControl(this.getKnowledgeTreeComponent().setup(this.m_tabfolder));
			}
			
			// Passing null leaves no tab out, so the saved list now holds every current tab title
			// in folder order.
			this.saveTabViewToProperties(null);
		}
		
		this.m_tabfolder.setTabHeight(18); //THIS adjust hight of tab titles
		this.m_tabfolder.layout();
	}

	private void setupCTabFolder(Composite parent, FormData d) {
		this.m_tabfolder = new CTabFolder(parent, SWT.NONE);
		this.m_tabfolder.setLayoutData(d);
		// The selected tab is painted with a gradient that runs from highlight shadow to light
		// shadow at 50% and back to highlight shadow at 100%.
		this.m_tabfolder.setSelectionBackground(
				new Color[] {
                        parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW), 
                        parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_LIGHT_SHADOW),
                        parent.getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW)
                    },
                    new int[] { 50, 100 });

		//--------------------------------<<<
		String tabsConfig = PreferenceDialog.getProperty(GlobalProperty.nav_panel_tabs_at_startup);
		// A missing or blank preference falls back to the default tab list.
		if (tabsConfig==null || tabsConfig.trim().length()==0) tabsConfig=GlobalProperty.DEFAULT_nav_panel_tabs_at_startup;

		// The tokenizer keeps the string read here, so the rewrites of the saved property made by
		// setupTabItem inside the loop do not change which tokens are visited. Tokens are not
		// trimmed, so " Search" with a leading space is not recognised. Example: "Content,Search"
		// creates the content tab first, then the search tab, and the second creation saves
		// "内容,搜索".
		StringTokenizer st = new StringTokenizer(tabsConfig, ",");
		HashSet<String> tabsAleadySetUp = new HashSet<String>();
		while (st.hasMoreTokens()) {
			String tabName = st.nextToken();

			// Both the default tokens and the saved tab titles are read; a token is recorded under
			// its display title, so a repeated token creates nothing.
			if ((tabName.compareTo("Search")==0 || tabName.compareTo("搜索")==0) && tabsAleadySetUp.contains("搜索")==false) {
				this.setupTabItem("搜索");
				tabsAleadySetUp.add("搜索");
			}
			if ((tabName.compareTo("Content")==0 || tabName.compareTo("内容")==0) && tabsAleadySetUp.contains("内容")==false) {
				this.setupTabItem("内容");
				tabsAleadySetUp.add("内容");
			}
		}

		// When no token names a known tab, for instance a value of "foo", both tabs are created so
		// the folder is not empty at startup.
		if (tabsAleadySetUp.isEmpty()) {
			//This check to ensure there is at least one tab item.
			this.setupTabItem("搜索");
			this.setupTabItem("内容");
		}
		//-------------------------------->>>

		this.m_tabfolder.setUnselectedCloseVisible(false);

		this.setupCTabFolderDND();


		// Add listeners <<<-------
		this.m_tabfolder.addCTabFolder2Listener(new CTabFolder2Adapter() {
			/**
			 * {@inheritDoc}
			 *
			 * @see org.eclipse.swt.custom.CTabFolder2Adapter#close(org.eclipse.swt.custom.CTabFolderEvent)
			 */
			public void close(CTabFolderEvent event) {
				// The close event arrives while the item is still in the folder, so it is passed
				// as the item to leave out of the saved list.
				saveTabViewToProperties((CTabItem)event.item);
				// doit=true lets the close go ahead; false would keep the tab open.
				event.doit = true;
			}
		});


		//Contextual menu
		this.setupCTabFolderContextualMenu();
	}

	
	/**
	 * Reorders tabs by dragging a tab header. A DragDetect on a tab starts the drag, moving over
	 * another tab shows a small arrow canvas at the drop point, and releasing the button moves the
	 * dragged tab there. Leaving the folder removes the marker, and re-entering with a button
	 * still held resumes the drag.
	 */
	private void setupCTabFolderDND() {
		final CTabFolder folder = this.m_tabfolder;
		
		//Drag and Drop
		Listener listener = new Listener() {
			// State shared by the five listened event types for the current drag: whether a drag
			// is active, whether it left the folder, the tab being dragged and the drop marker.
			boolean drag = false;
			boolean exitDrag = false;
			CTabItem dragItem;
			Canvas insertMarker = null;

			@Override
			public void handleEvent(Event e) {
				Point p = new Point (e.x, e.y);

				// get the drag coordinates in the CTabFolder's space
				if (e.type == SWT.DragDetect) {
					p = folder.toControl (folder.getDisplay ().getCursorLocation ());
				}

				switch (e.type) {
				case SWT.DragDetect: {
					CTabItem item = folder.getItem (p);
					// The marker is an 11x16 canvas that draws a thin down-arrow image. It is
					// raised to the top of the folder's children and stays hidden until the
					// pointer reaches another tab.
					insertMarker = new Canvas(folder, SWT.NO_BACKGROUND);
					insertMarker.setSize(11, 16);
					insertMarker.moveAbove(null);
					insertMarker.addPaintListener(new PaintListener() {
						@Override
						public void paintControl(PaintEvent e) {
							e.gc.drawImage(Resources.IMAGE_THIN_DOWN_ARROW, 0, 0);
						}
					});

					insertMarker.setVisible(false);

					// Pressing outside any tab header does not start a drag, and the marker stays
					// hidden.
					if (item == null) return;
					drag = true;
					exitDrag = false;
					dragItem = item;
					break;
				}
				case SWT.MouseMove: {
					if (!drag) return;
					// Hit-testing at y=2 finds the tab in the header row whatever the pointer's
					// height, so moving below the headers still targets the tab above the pointer.
					CTabItem item = folder.getItem (new Point (p.x, 2));
					if (item == null) return;
					if (item == dragItem) return;

					Rectangle rect = item.getBounds ();
					boolean moveRight = true;
					// The direction comes from comparing x positions: a target to the right of the
					// dragged tab means the drop goes after it, otherwise before it.
					if (dragItem.getBounds ().x > rect.x) {
						moveRight = false; 
					}

					CTabItem[] items = folder.getItems ();

					boolean isFirst = items[0] == dragItem;
					boolean isLast  = items[items.length - 1] == dragItem;

					if (insertMarker != null && dragItem != item) {
						if (moveRight) {
							if (!isLast) {
								insertMarker.setVisible(true);
								// When dropping after the target, the marker sits 6 pixels inside
								// the target's right edge; when dropping before it, the marker
								// sits on the target's left edge.
								insertMarker.setLocation(rect.x + rect.width - 6, rect.y);
							}
						}
						else {
							if (!isFirst) {
								insertMarker.setVisible(true);
								insertMarker.setLocation(rect.x, rect.y);
							}
						}
					}

					break;
				}

				case SWT.MouseExit: {
					if (drag) {
						if (insertMarker != null) {
							insertMarker.dispose();
							insertMarker = null;
						}
						exitDrag = true;
						drag = false;
					}
					break;
				}

				case SWT.MouseUp: {
					if (!drag) {
						if (insertMarker != null) {
							insertMarker.dispose();
							insertMarker = null;
						}
						return;
					}
					// Change the order of the items
					Point testPoint = new Point (p.x, 1);
					// While the marker is visible, the drop target is the tab under the marker
					// rather than the one under the pointer, because x + 5 lands inside that tab.
					// For example, a target at x=100 with width 60 puts the marker at 154 and the
					// test point at 159.
					if (insertMarker != null && !insertMarker.isDisposed () && insertMarker.isVisible ()) {
						testPoint = new Point (insertMarker.getBounds ().x + 5, 1);
					}

					CTabItem item = folder.getItem (testPoint);
					if (item != null) {
						Rectangle rect = item.getBounds ();
						boolean moveRight = true;
						if (dragItem.getBounds ().x > rect.x) {
							moveRight = false; 
						}
						int index = folder.indexOf (item);
						// A CTabItem cannot be moved, so a new item is inserted and the old one
						// disposed. Dropping after the target inserts at index+1 because the
						// dragged tab still comes before it. With [A,B,C], dragging A onto C
						// inserts at 3 giving [A,B,C,A'], and disposing A leaves [B,C,A]; dragging
						// C onto A inserts at 0 and leaves [C,A,B].
						int newIndex = moveRight ? index + 1 : index;
						newIndex = Math.max (0, newIndex);
						CTabItem newItem = new CTabItem (folder, SWT.BORDER, newIndex);

						// The body control is detached from the old item before disposal so it
						// survives and moves to the new item.
						Control c = dragItem.getControl ();
						dragItem.setControl (null);
						newItem.setControl (c);
						newItem.setText (dragItem.getText ());
						folder.setSelection (newItem);
						
						// The new item does not inherit the close button, so it is switched on
						// again for the content tab, found by its title.
						if (newItem.getText().compareTo("内容")==0) {
							newItem.setShowClose(true);
						}
						
						dragItem.dispose();
						
						//Save to properties file.
						saveTabViewToProperties(null);
					}
					// Drag state and the marker are reset after every release with an active drag,
					// whether or not a tab moved.
					drag = false;
					exitDrag = false;
					dragItem = null;
					if (insertMarker != null) {
						insertMarker.dispose();
						insertMarker = null;
					}
					break;
				}
				case SWT.MouseEnter: {
					// Re-entering after leaving mid-drag resumes the drag only if a mouse button
					// is still pressed. No marker exists after that, so the drop uses the pointer
					// position.
					if (exitDrag) {
						if (insertMarker != null) {
							insertMarker.dispose();
							insertMarker = null;
						}
						exitDrag = false;
						drag = (e.stateMask & SWT.BUTTON_MASK) != 0;
					}
					break;
				}
				}
				
			}

		};
		folder.addListener (SWT.DragDetect, listener);
		folder.addListener (SWT.MouseUp, listener);
		folder.addListener (SWT.MouseMove, listener);
		folder.addListener (SWT.MouseExit, listener);
		folder.addListener (SWT.MouseEnter, listener);
	}
	

	/**
	 * Right-clicking the folder offers a single item that re-adds any closed tab; existing tabs
	 * stay where they are and restored ones go to the end.
	 */
	private void setupCTabFolderContextualMenu() {
		Menu menu = new Menu(this.m_tabfolder);
		this.m_tabfolder.setMenu(menu);

		MenuItem itemRestore = new MenuItem(menu, SWT.PUSH);
		itemRestore.setText("显示所有页签");
		itemRestore.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				setupTabItem("搜索");
				setupTabItem("内容");
				
				saveTabViewToProperties(null);
			}
		});
	}

	
	/**
	 * Writes the tab titles, comma-separated in folder order, to nav_panel_tabs_at_startup and
	 * saves the properties; excludeItem names one tab to leave out, or null to keep them all.
	 */
	private void saveTabViewToProperties(CTabItem excludeItem) {
		PreferenceDialog.loadProperties();

		//nav-panel-tabs-at-startup
		CTabItem[] items = this.m_tabfolder.getItems();

		//Concat items' text into value that will be saved.
		StringBuffer buf = new StringBuffer();
		int count = 0;
		for (int i=0; i<items.length; i++) {
			if (count>0) buf.append(',');
			
			if (items[i]!=excludeItem) {
				buf.append(items[i].getText().trim());
				count++;
			}
		}

		PreferenceDialog.setProperty(GlobalProperty.nav_panel_tabs_at_startup, buf.toString());
		PreferenceDialog.saveProperties();
	}

	// ---------------------------------------------------------------------
	// Events Setup 

	private void setupKEvHandler() {
		//EV_SEARCH
		PKBEvent.addKevListener(PKBEvent.KN_NavPanel, PKBEvent.EV_SEARCH, new KListener() {
			@Override
			public String getDesc() {
				return "Switch to search tab.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev)
					throws Exception {
				// selectTab changes nothing when no tab has this title, e.g. after it was closed.
				selectTab("搜索");
				return true;
			}
		});
	}

}
