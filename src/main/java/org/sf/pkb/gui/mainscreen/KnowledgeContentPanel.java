/*
 * Builds a content area that stacks two pages in one parent: a view page with a toolbar and an
 * embedded browser that renders the current knowledge entry, and an edit page with subject,
 * keywords and content fields used for both editing and adding. The static mode field (view, edit
 * or add) decides how an entry is shown and whether Ctrl+S and the prompts target the add or the
 * save action. Most work runs through PKBEvent listeners registered under KN_ContentPanel for
 * search, show, add and modify. These listeners read and write GlobalData.currentInfo,
 * GlobalData.searchResult and GlobalData.keywords. setup must run first, because the listeners use
 * widgets that it creates.
 */
package org.sf.pkb.gui.mainscreen;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Stack;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.eclipse.swt.SWT;
import org.eclipse.swt.browser.Browser;
import org.eclipse.swt.browser.CloseWindowListener;
import org.eclipse.swt.browser.LocationEvent;
import org.eclipse.swt.browser.LocationListener;
import org.eclipse.swt.browser.OpenWindowListener;
import org.eclipse.swt.browser.VisibilityWindowListener;
import org.eclipse.swt.browser.WindowEvent;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.contentprocess.ProcessHTMLContent;
import org.sf.pkb.contentprocess.ProcessTextContent;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.db.SearchIndexHelper;
import org.sf.pkb.gui.ContentEditor.ContentEditor;
import org.sf.pkb.gui.CustomSeparator;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.PreferenceDialog;
import org.sf.pkb.gui.PreferenceDialog.GlobalProperty;
import org.sf.pkb.gui.mainscreen.nav_buttons.HelperNavigation;
import org.sf.pkb.gui.mainscreen.nav_buttons.NAVItem;
import org.sf.pkb.gui.mainscreen.nav_buttons.NAVPKBItem;
import org.sf.pkb.gui.mainscreen.nav_buttons.NAVURLItem;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.link.PKBLink;
import org.sf.pkb.link.PKBLinkHelper;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.FontUtil;
import org.sf.pkb.util.P;
import org.sf.pkb.util.ProcessKeywordsUtil;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;
import org.wltea.analyzer.lucene.IKAnalyzer;

/**
 * Holds the widgets of both pages as instance fields, while the mode, the add/save/navigation
 * buttons and the editor font are static and shared by every instance.
 */
public class KnowledgeContentPanel {
	//----------------------------------------------------------------------
	// Setup
	//----------------------------------------------------------------------
	private Composite m_parent = null;
	/**
	 * Always builds both composites. Then, for exactly two arguments, it opens the add page
	 * prefilled from a URL-encoded title and content; otherwise it shows the view page.
	 */
	protected void setup(Composite parent, String[] args) {
		m_parent = parent;
		// Let StackLayout control the composites of m_view_composite and m_edit_composite.
		StackLayout stackLayout = new StackLayout();
		// StackLayout displays only its topControl; showViewMode, showEditMode and showAddMode
		// switch between the two composites by changing it.
		m_parent.setLayout(stackLayout);
		
		// Setup two composites.
		setupViewComposite();
		setupEditComposite();
		
		// Null or any argument count other than two takes the plain view branch.
		if(args!=null && args.length==2) {
			// If specified arguments are title and content, display in add mode.
			setupKEvHandler();
			// The listeners are registered before the try block, so the EV_SHOW_INFO fired after
			// it still reaches them when decoding or file reading throws.
			try {
				// Decode the arguments.
				String title = URLDecoder.decode(args[0], "UTF-8");
				// URLDecoder turns '+' into a space and %XX escapes into UTF-8 characters; a
				// malformed escape throws, skips the rest of the block including showAddMode, and
				// lands in the catch.
				String content = URLDecoder.decode(args[1], "UTF-8");
				
				// Process the content from HTML
				ProcessHTMLContent processHTMLContent = new ProcessHTMLContent();
				// The content is replaced by the processed result, so both the keyword matching
				// below and the prefilled editor use the processed text.
				content = processHTMLContent.process(content);
				
				// Extract the keywords from category.txt.
				ArrayList<String> dbkeywords = new ArrayList<String>();
				// The category directory is created if it is missing; mkdir creates only that last
				// level.
				File dir = P.DIR.getPKBDataFile("category");
				if (!dir.exists()) dir.mkdir();
				File file = new File(dir, "category.txt");
				// With no category file, dbkeywords stays empty, so no keywords are generated and
				// the keywords field starts blank.
				if(file.exists()) {
				    FileInputStream fstream = new FileInputStream(file);
				    DataInputStream in = new DataInputStream(fstream);
				    // InputStreamReader uses the platform default charset; the explicit UTF-8 only
				    // applies to the URL decoding of each line.
				    BufferedReader br = new BufferedReader(new InputStreamReader(in));
				    String strLine;
				    while ((strLine = br.readLine()) != null)   {
				    	if(strLine.trim().length()>0) {
				    		// Each non-blank line yields one category name: the whole trimmed line
				    		// when it has no '|', otherwise the trimmed text before the first '|',
				    		// for example "abc | xyz" gives "abc".
				    		int pos = strLine.indexOf('|');
				    		if(pos<0) {
					    		String decodedStr = URLDecoder.decode(strLine.trim(), "UTF-8");
				    			dbkeywords.add(decodedStr);
				    		} else {
				    			String keyword = strLine.substring(0, pos).trim();
				    			String decodedKeyword = URLDecoder.decode(keyword, "UTF-8");
				    			dbkeywords.add(decodedKeyword);
				    		}
				    	}
				    }
				    // The streams are closed only after the whole file has been read; an exception
				    // while reading goes to the catch without reaching these calls.
				    fstream.close();
				    br.close();
				    in.close();
				}
				
				// Generate keywords.
				String keywords = "";
				// Tokens from the IK analyzer are compared case-insensitively with every category
				// name, and the token text is appended once for each match. A title "Java tips"
				// with the category "java" adds "Java ". A token that repeats in the text, or a
				// name that is listed twice, is appended again each time.
				Analyzer analyzer = new IKAnalyzer();
				Token token = new Token();
				
				// analyze title.
				TokenStream ts = analyzer.tokenStream(null, new StringReader(title));
				// This uses the older Lucene TokenStream.next(Token) API: the same Token object is
				// refilled on each call, and null marks the end of the stream.
				for(token = ts.next(token); token!=null; token = ts.next(token)) {
					if(dbkeywords.size()>0) {
						for(String dbkey: dbkeywords) {
							if(dbkey.equalsIgnoreCase(token.term())) {
								keywords += token.term() + " ";
							}
						}
					}
				}
				
				// analyze content.
				ts = analyzer.tokenStream(null, new StringReader(content));
				for(token = ts.next(token); token!=null; token = ts.next(token)) {
					if(dbkeywords.size()>0) {
						for(String dbkey: dbkeywords) {
							if(dbkey.equalsIgnoreCase(token.term())) {
								keywords += token.term() + " ";
							}
						}
					}
				}
				
				// Drops the trailing space left by the appends, so "java swt " becomes "java swt";
				// an empty string is left unchanged.
				if(keywords.length()>0) {
					keywords = keywords.substring(0, keywords.length()-1);
				}
				
				// Construct the knowledge info with the title, content and the generated keywords
				KnowledgeInfo addInfo = new KnowledgeInfo(-1, title, keywords, content);
				// The page is switched to add mode before currentInfo is set. The EV_SHOW_INFO
				// fired after the catch then fills the fields from the new entry.
				showAddMode();
				GlobalData.currentInfo = addInfo;
			} catch (Exception e) {
				e.printStackTrace();
			}
			// This fires in both the success and the failure path; after a failure, currentInfo
			// keeps whatever value it already had.
			PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
			// Enabled after EV_SHOW_INFO has run, because the show handler disables both buttons;
			// this lets the prefilled entry be added without first editing it. The mode stays add,
			// because the new entry has no stored id yet.
			m_button_add_editNadd_mode.setEnabled(true);
		} else {
			// In the normal start the view page is made visible before any listener exists, so no
			// show event is handled at this point.
			showViewMode();
			setupKEvHandler();
		}
	}

	//----------------------------------------------------------------------
	// View Mode
	//----------------------------------------------------------------------
	private Composite m_view_composite = null;
	private Browser m_browser = null;
	private ToolBar m_toolbar_view_mode = null;
	private ToolBar m_toolbar_view_mode_nav = null;
	/**
	 * Lays out the view page with FormLayout: an action toolbar at the top left, a navigation
	 * toolbar at the top right, a separator under the action toolbar, and a browser filling the
	 * rest.
	 */
	private void setupViewComposite() {
		// Setup composite.
		m_view_composite = new Composite(m_parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		m_view_composite.setLayout(layout);
		
		// Setup toolbar in view mode.
		m_toolbar_view_mode = new ToolBar(m_view_composite, SWT.FLAT|SWT.RIGHT|SWT.HORIZONTAL);
		FormData d = new FormData();
		d.top = new FormAttachment(0, 2);
		d.left = new FormAttachment(0, 0);
		m_toolbar_view_mode.setLayoutData(d);
		// Run
		ToolItem toolItem = new ToolItem(m_toolbar_view_mode, SWT.PUSH);
		toolItem.setText("\u641c\u7d22");
		toolItem.setToolTipText("\u641c\u7d22");
		toolItem.setImage(Resources.IMAGE_RUN);
		// The search item fires EV_SEARCH, which fills GlobalData.searchResult. When at least one
		// result exists, the first result becomes the current entry and is shown.
		toolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
				if ((GlobalData.searchResult != null) && (GlobalData.searchResult.size() > 0)) {
					GlobalData.currentInfo = GlobalData.searchResult.get(0);
					PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
				}
			}
		});
		new ToolItem(m_toolbar_view_mode, SWT.SEPARATOR).setWidth(5);
		// Edit
		toolItem = new ToolItem(m_toolbar_view_mode, SWT.PUSH);
		toolItem.setImage(Resources.IMAGE_EDIT);
		toolItem.setText("\u7f16\u8f91");
		toolItem.setToolTipText("\u7f16\u8f91");
		toolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				KnowledgeInfo info = GlobalData.currentInfo;
				// Editing needs a selected entry; with none, only an error message is shown and
				// the page stays in view mode.
				if (info == null) {
					PKBMain.showErrorMessage("\u8bf7\u60a8\u9009\u4e2d\u8981\u7f16\u8f91\u7684\u6761\u76ee!");
				}
				else {
					// showEditMode disables both buttons and sets the mode first, so the show
					// event that follows loads the fields into the edit page instead of rendering
					// the browser.
					showEditMode();
					PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_SHOW_INFO, false);
				}
			}
		});
		new ToolItem(m_toolbar_view_mode, SWT.SEPARATOR).setWidth(5);
		// Add
		toolItem = new ToolItem(m_toolbar_view_mode, SWT.PUSH);
		toolItem.setImage(Resources.IMAGE_ADD);
		toolItem.setText("\u589e\u52a0");
		toolItem.setToolTipText("\u589e\u52a0");
		toolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Add mode with a null current entry makes the show handler clear all three
				// fields.
				showAddMode();
				GlobalData.currentInfo = null;
				PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
			}
		});
		// Registers the item with P.BOT under a fixed widget key, as is done for the other main
		// controls of both pages.
		P.BOT.register(toolItem, P.BOT.WIDGET_ContentViewComposite_toolbar_btn_add);
		new ToolItem(m_toolbar_view_mode, SWT.SEPARATOR).setWidth(5);
		
		// Delete
		toolItem = new ToolItem(m_toolbar_view_mode, SWT.PUSH);
		toolItem.setImage(Resources.IMAGE_DELETE);
		toolItem.setText("\u5220\u9664");
		toolItem.setToolTipText("\u5220\u9664");
		toolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Deletion is delegated to MainScreen.Action, which is also used by the delete
				// item on the edit page.
				MainScreen.Action.performDeleteKnowledge();
			}
		});
		P.BOT.register(toolItem, P.BOT.WIDGET_ContentViewComposite_toolbar_btn_delete);

		// Setup toolbar for navigation
		m_toolbar_view_mode_nav = new ToolBar(m_view_composite, SWT.FLAT|SWT.RIGHT|SWT.HORIZONTAL);
		d = new FormData();
		d.top = new FormAttachment(0, 2);
		// The navigation toolbar is anchored only on its right edge, 1 pixel in from the edge, so
		// it stays at the right when the page is resized.
		d.right = new FormAttachment(100, -1);
		m_toolbar_view_mode_nav.setLayoutData(d);
		// Backward
		m_button_nav_backward = new ToolItem(m_toolbar_view_mode_nav, SWT.PUSH);
		m_button_nav_backward.setImage(Resources.IMAGE_NAV_BACKWARD);
		m_button_nav_backward.setToolTipText("Backward");
		m_button_nav_backward.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Back and forward only move through HelperNavigation; refreshNavButtons keeps
				// these items enabled or disabled to match its state.
				HelperNavigation.navBackward();
			}
		});
		// Forward
		m_button_nav_forward = new ToolItem(m_toolbar_view_mode_nav, SWT.PUSH);
		m_button_nav_forward.setImage(Resources.IMAGE_NAV_FORWARD);
		m_button_nav_forward.setToolTipText("Forward");
		m_button_nav_forward.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				HelperNavigation.navForward();
			}
		});
		// Refresh
		refreshNavButtons();
		
		// Setup separator control.
		CustomSeparator separator1 = new CustomSeparator(m_view_composite, SWT.HORIZONTAL | SWT.SHADOW_IN);
		d = new FormData();
		d.top = new FormAttachment(m_toolbar_view_mode, 1);
		// The negative left offset makes the separator start 10 pixels past the left edge, so it
		// spans the full width.
		d.left = new FormAttachment(0, -10);
		d.right = new FormAttachment(100, 0);
		separator1.setLayoutData(d);
		
		// setup browser control.
		m_browser = new Browser(m_view_composite,SWT.BORDER);
		// Top is attached to the separator and bottom to the page edge, so the browser takes all
		// the space left below the toolbars.
		d = new FormData();
		d.top = new FormAttachment(separator1, 0);
		d.bottom = new FormAttachment(100, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		m_browser.setLayoutData(d);
		// Starts on a blank page; the listeners added by initializeBrowser then handle every later
		// navigation.
		m_browser.setUrl("about:blank");
		initializeBrowser(m_parent.getDisplay(), m_browser);
	}
	/**
	 * Must be called again after each navigation change. Each call sets both items' enabled state
	 * and rebuilds the right-click menu of the navigation toolbar.
	 */
	public void refreshNavButtons() {
	    // Enable/disable forward/backward buttons according to whether navigation can be performed.
		if(HelperNavigation.canNavBackward()) m_button_nav_backward.setEnabled(true);
		else m_button_nav_backward.setEnabled(false);
		if(HelperNavigation.canNavForward()) m_button_nav_forward.setEnabled(true);
		else m_button_nav_forward.setEnabled(false);
		
		// Update menu.
		Menu menu = m_toolbar_view_mode_nav.getMenu();
		// The old menu is disposed before a new one is made, so repeated refreshes do not leave
		// unused menus behind.
		if(menu!=null) menu.dispose();
		menu = new Menu(m_toolbar_view_mode_nav);
		m_toolbar_view_mode_nav.setMenu(menu);
		// Stack iterates from the bottom, so the menu lists the oldest history entry first.
		Stack<NAVItem> history = HelperNavigation.getHistory();
		Iterator<NAVItem> itr = history.iterator();
		while(itr.hasNext()) {
			NAVItem item = itr.next();
			final MenuItem menuItem;
			if(item instanceof NAVPKBItem) {
				NAVPKBItem pkbItem = (NAVPKBItem) item;
				// A knowledge entry with the same id as the current entry is left out of the menu.
				// URL entries are always listed, and any other item type is skipped.
				if(GlobalData.currentInfo!=null && GlobalData.currentInfo.getId()==pkbItem.getId()) {
					// Ignore the current pkb item.
					continue;
				}
				menuItem = new MenuItem (menu, SWT.PUSH);
				menuItem.setText(pkbItem.getSubject());
				menuItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						HelperNavigation.navToItem(pkbItem);
					}
				});
			} else if(item instanceof NAVURLItem) {
				NAVURLItem urlItem = (NAVURLItem) item;
				menuItem = new MenuItem (menu, SWT.PUSH);
				menuItem.setText(urlItem.getURL());
				menuItem.addListener(SWT.Selection, new Listener() {
					public void handleEvent(Event event) {
						HelperNavigation.navToItem(urlItem);
					}
				});
			}
		}
	}
	// Browser listener.
	static void initializeBrowser(final Display display, Browser browser) {
		// Adds to the given browser, and to every pop-up browser it opens, the listeners for
		// links, new windows, visibility and closing.
		browser.addLocationListener(new LocationListener() {
			public void changed(LocationEvent lev) {
			}
			public void changing(LocationEvent lev) {
				String url = lev.location;
				if(url.toLowerCase().startsWith("pkb://") || url.toLowerCase().startsWith("res://pkb/")) {
					lev.doit = false;
					PKBLink link = new PKBLink(url);
					try {
						List<KnowledgeInfo> results = PKBLinkHelper.click(link);
						// No result or any exception shows an error message. Exactly one result
						// becomes the current entry, is shown and is pushed onto the history. Two
						// or more results do nothing here.
						if(results==null || results.size()==0) {
							PKBMain.showErrorMessage("\u627e\u4e0d\u5230\u5339\u914d\u7684\u77e5\u8bc6!");
						} else if(results.size()==1) {
							GlobalData.currentInfo = results.get(0);
		                    PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
		                    // The history is updated after the show event, using the id and
		                    // subject of the single result.
		                    HelperNavigation.navToPKBItem(results.get(0).getId(), results.get(0).getSubject());
						}
					} catch(Exception ex) {
						PKBMain.showErrorMessage("\u627e\u4e0d\u5230\u5339\u914d\u7684\u77e5\u8bc6!");
					}
				} else {
					lev.doit = true;
					HelperNavigation.navToURL(url);
				}
			}
		});
		// Pop-up requests that do not require a browser are ignored. Otherwise a new shell hosting
		// a fresh browser is returned through event.browser.
		browser.addOpenWindowListener(new OpenWindowListener() {
			public void open(WindowEvent event) {
				if (!event.required)
					return;
				// Create a window to host the new browser.
				final Shell shell = new Shell(display);
				shell.setText("\u65b0\u7a97\u53e3");
				shell.setLayout(new FillLayout());
				Browser browser = new Browser(shell, SWT.NONE);
				// The recursive call gives the pop-up browser the same link handling and window
				// listeners as the main browser.
				initializeBrowser(display, browser);
				// Return the new browser to the receiver.
				event.browser = browser;
			}
		});
		browser.addVisibilityWindowListener(new VisibilityWindowListener() {
			public void hide(WindowEvent event) {
				// Hide the window that contains the browser. The actual
				// window.close() is invoked on the receiving browser.
				Browser browser = (Browser) event.widget;
				// Hiding only makes the pop-up shell invisible; closing is handled separately by
				// the close listener.
				Shell shell = browser.getShell();
				shell.setVisible(false);
			}
			public void show(WindowEvent event) {
				// Show the window that contains the browser. It may have already
				// been visible if open() has already been called on the receiver.
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				// Respect any location/size requests encoded in the event.
				if (event.location != null) {
					// A location or size requested by the page is applied before the shell opens;
					// with neither set, the shell opens at its default bounds.
					shell.setLocation(event.location);
				}
				if (event.size != null) {
					Point size = event.size;
					// computeSize turns the requested client area into a full shell size that
					// includes the window trim.
					shell.setSize(shell.computeSize(size.x, size.y));
				}
				if (event.addressBar || event.menuBar || event.statusBar || event.toolBar) {
				}
				shell.open();
			}
		});
		// When the page closes its window, the shell that hosts that browser is closed.
		browser.addCloseWindowListener(new CloseWindowListener() {
			public void close(WindowEvent event) {
				Browser browser = (Browser) event.widget;
				Shell shell = browser.getShell();
				shell.close();
			}
		});
	}
	
	//----------------------------------------------------------------------
	// Edit Mode, Add Mode
	//----------------------------------------------------------------------
	private Composite m_edit_composite = null;
	private Text m_text_subject = null;
	private Text m_text_keywords = null;
	private Label m_label_content = null;
	private ContentEditor m_content = null;
	private ToolBar m_toolbar_edit_mode = null;
	/**
	 * These buttons are static so that the mode methods and the event listeners share them; each
	 * setup call replaces them with the newly created items.
	 */
	private static ToolItem m_button_add_editNadd_mode = null;
	private static ToolItem m_button_save_editNadd_mode = null;
	private static ToolItem m_button_nav_backward = null;
	private static ToolItem m_button_nav_forward = null;
	/**
	 * Lays out the edit page used for both edit and add modes: a toolbar, then subject and keyword
	 * rows, then a content editor that fills the rest.
	 */
	private void setupEditComposite() {
		FormData d = null;
		// Setup composite.
		m_edit_composite = new Composite(m_parent, SWT.NONE);
		FormLayout layout = new FormLayout();
		m_edit_composite.setLayout(layout);

		// Setup toolbar in edit/add mode.
		m_toolbar_edit_mode = new ToolBar(m_edit_composite, SWT.FLAT|SWT.RIGHT|SWT.HORIZONTAL);
		d = new FormData();
		d.top = new FormAttachment(0, 2);
		d.left = new FormAttachment(0, 0);
		m_toolbar_edit_mode.setLayoutData(d);
		
		// Edit to view button.
		ToolItem toolItem = null;
		toolItem = new ToolItem(m_toolbar_edit_mode, SWT.PUSH);
		toolItem.setImage(Resources.IMAGE_RETURN);
		toolItem.setText("\u9884\u89c8");
		toolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Leaving the edit page first offers to add or save pending changes. It then shows
				// the view page and fires EV_SHOW_INFO so the browser renders the current entry.
				promptAddSaveIfModified();
				showViewMode();
				PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_SHOW_INFO, false);
			}
		});
		P.BOT.register(toolItem, P.BOT.WIDGET_ContentEditComposite_toolbar_btn_view);
		
		// prepare save button action.
		Listener saveListener = new Listener() {
			public void handleEvent(Event event) {
				// Save disables its own button straight away. The add listener does not do this,
				// because a successful add calls showEditMode, which disables both buttons.
				PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_MODIFY_INFO, false);
				m_button_save_editNadd_mode.setEnabled(false);
			}
		};
		// Prepare add button action.
		Listener addListener = new Listener() {
			public void handleEvent(Event event) {
				PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_ADD_INFO, false);
			}
		};
		
		// Prepare modify action.
		ModifyListener modifyListener = new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				// Any change to the subject or keyword text enables the button of the current
				// mode; this enabled state is how the code tracks unsaved changes.
				onKnowledgeChange();
			}
		};
		
		// Prepare ctrl+s listener.
		Listener ctrlSListener = new Listener() {
			// Added to the subject and keyword fields: Ctrl+S runs triggerSaveAction, and Ctrl+F
			// starts the content editor's search. Both letter cases are checked.
			public void handleEvent(Event event) {
				// Save
				if((event.keyCode=='s' || event.keyCode=='S') 
					&& (event.stateMask & SWT.CTRL) !=0) 
				{
					triggerSaveAction();
				}
				
				// Search in content
				if((event.keyCode=='f' || event.keyCode=='F') 
					&& (event.stateMask & SWT.CTRL) !=0) 
				{
					m_content.triggerSearchAction();
				}
			}
		};

		// Save button.
		new ToolItem(m_toolbar_edit_mode, SWT.SEPARATOR).setWidth(5);
		toolItem = new ToolItem(m_toolbar_edit_mode, SWT.PUSH);
		m_button_save_editNadd_mode = toolItem;
		toolItem.setImage(Resources.IMAGE_SAVE);
		toolItem.setText("\u4fdd\u5b58");
		toolItem.setToolTipText("CTRL+s");
		toolItem.addListener(SWT.Selection, saveListener);
		P.BOT.register(toolItem, P.BOT.WIDGET_ContentEditComposite_toolbar_btn_save);

		// Add button
		new ToolItem(m_toolbar_edit_mode, SWT.SEPARATOR).setWidth(5);
		toolItem = new ToolItem(m_toolbar_edit_mode, SWT.PUSH);
		m_button_add_editNadd_mode = toolItem;
		toolItem.setImage(Resources.IMAGE_ADD);
		toolItem.setText("\u589e\u52a0");
		// The add item shows the same Ctrl+S hint, because in add mode triggerSaveAction fires the
		// add event.
		toolItem.setToolTipText("CTRL+s");
		toolItem.addListener(SWT.Selection, addListener);
		P.BOT.register(toolItem, P.BOT.WIDGET_ContentEditComposite_toolbar_btn_add);

		// Delete button
		new ToolItem(m_toolbar_edit_mode, SWT.SEPARATOR).setWidth(5);
		toolItem = new ToolItem(m_toolbar_edit_mode, SWT.PUSH);
		toolItem.setImage(Resources.IMAGE_DELETE);
		toolItem.setText("\u5220\u9664");
		toolItem.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				MainScreen.Action.performDeleteKnowledge();
			}
		});
		P.BOT.register(toolItem, P.BOT.WIDGET_ContentEditComposite_toolbar_btn_delete);
		
		// Setup separator control.
		CustomSeparator separator1 = new CustomSeparator(m_edit_composite, SWT.HORIZONTAL | SWT.SHADOW_IN);
		d = new FormData();
		d.top = new FormAttachment(m_toolbar_edit_mode, 1);
		d.left = new FormAttachment(0, -10);
		d.right = new FormAttachment(100, 0);
		separator1.setLayoutData(d);
		
		// Setup subject control.
		Label label1 = new Label(m_edit_composite, SWT.NONE);
		label1.setText("\u4e3b\u9898: ");
		d = new FormData();
		d.top = new FormAttachment(separator1, 2);
		d.left = new FormAttachment(0, 2);
		// Both labels take the 56 pixels between offsets 2 and 58, which lines up the subject and
		// keyword fields.
		d.right = new FormAttachment(0, 58);
		label1.setLayoutData(d);
		m_text_subject = new Text(m_edit_composite, SWT.BORDER|SWT.SINGLE);
		d = new FormData();
		d.top = new FormAttachment(separator1, 2);
		d.left = new FormAttachment(label1, 0);
		d.right = new FormAttachment(100, -3);
		m_text_subject.setLayoutData(d);
		m_text_subject.addModifyListener(modifyListener);
		m_text_subject.addListener(SWT.KeyDown, ctrlSListener);
		P.BOT.register(m_text_subject, P.BOT.WIDGET_ContentEditComposite_txt_subject);
		
		// Setup keywords control.
		Label label2 = new Label(m_edit_composite, SWT.NONE);
		label2.setText("\u5173\u952e\u5b57:");
		d = new FormData();
		d.top = new FormAttachment(label1, 10, SWT.BOTTOM);
		d.left = new FormAttachment(0, 2);
		d.right = new FormAttachment(0, 58);
		label2.setLayoutData(d);
		m_text_keywords = new Text(m_edit_composite, SWT.BORDER|SWT.SINGLE);
		d = new FormData();
		d.top = new FormAttachment(label1, 10, SWT.BOTTOM);
		d.left = new FormAttachment(label2, 0, SWT.RIGHT);
		// The keyword field stops 90 pixels from the right edge to leave room for the generate
		// button anchored to its right side.
		d.right = new FormAttachment(100, -90);
		m_text_keywords.setLayoutData(d);

		// When the keyword field loses focus while blank, it is filled from the subject through
		// ProcessKeywordsUtil. Keywords that are not blank are left unchanged.
		m_text_keywords.addListener(SWT.FocusOut, new Listener() {
			public void handleEvent(Event event) {
				if(m_text_keywords.getText().trim().length()==0) {
					m_text_keywords.setText(ProcessKeywordsUtil.extractKeywords(m_text_subject.getText()));
				}
			}
		});

		m_text_keywords.addModifyListener(modifyListener);
		m_text_keywords.addListener(SWT.KeyDown, ctrlSListener);
		P.BOT.register(m_text_keywords, P.BOT.WIDGET_ContentEditComposite_txt_keywords);
		
		// Generate keywords button.
		Button button = new Button(m_edit_composite, SWT.NONE);
		d = new FormData();
		d.top = new FormAttachment(label1, 10, SWT.BOTTOM);
		d.left = new FormAttachment(m_text_keywords, 2, SWT.RIGHT);
		d.right = new FormAttachment(100, -3);
		button.setLayoutData(d);
		button.setText("\u751f\u6210\u5173\u952e\u5b57");
		button.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				// Runs the same category matching as the prefilled add path, but on the current
				// subject and editor content.
				String keywords = "";
				Analyzer analyzer = new IKAnalyzer();
				Token token = new Token();
				
		        try {
	                // The tree writes category.txt only on exit, backup and import; saved first so
	                // that categories added since the start are matched too.
	                MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().save();
	                // Extract the keywords from category.txt.
	                ArrayList<String> dbkeywords = new ArrayList<String>();
	                // The category file is read again on each click, so the match list reflects
	                // the file after the tree's save above.
	                File dir = P.DIR.getPKBDataFile("category");
	                if (!dir.exists())
	                    dir.mkdir();
	                File file = new File(dir, "category.txt");
	                if (file.exists()) {
	                    FileInputStream fstream = new FileInputStream(file);
	                    DataInputStream in = new DataInputStream(fstream);
	                    BufferedReader br = new BufferedReader(new InputStreamReader(
	                            in));
	                    String strLine;
	                    while ((strLine = br.readLine()) != null) {
	                        if (strLine.trim().length() > 0) {
	                            int pos = strLine.indexOf('|');
	                            if(pos<0) {
	                                String decodedStr = URLDecoder.decode(strLine
	                                        .trim(), "UTF-8");
	                                dbkeywords.add(decodedStr);
	                            } else {
	                                String keyword = strLine.substring(0, pos).trim();
	                                String decodedKeyword = URLDecoder.decode(keyword, "UTF-8");
	                                dbkeywords.add(decodedKeyword);
	                            }
	                        }
	                    }
	                    fstream.close();
	                    br.close();
	                    in.close();
	                }
		        
    				// analyze title.
    				TokenStream ts = analyzer.tokenStream(null, new StringReader(m_text_subject.getText()));
    				// Matches are appended once for each matching category name, for subject
    				// tokens and then for content tokens, so the result can contain repeated
    				// words.
    				for(token = ts.next(token); token!=null; token = ts.next(token)) {
                        if (dbkeywords.size() > 0) {
                            for (String dbkey : dbkeywords) {
    				    		if(dbkey.equalsIgnoreCase(token.term())) {
    				    			keywords += token.term() + " ";
    				    		}
    				    	}
    				    }
    				}
    				
    				// analyze content.
    				ts = analyzer.tokenStream(null, new StringReader(m_content.getContent()));
    				for(token = ts.next(token); token!=null; token = ts.next(token)) {
                        if (dbkeywords.size() > 0) {
                            for (String dbkey : dbkeywords) {
    				    		if(dbkey.equalsIgnoreCase(token.term())) {
    				    			keywords += token.term() + " ";
    				    		}
    				    	}
    				    }
    				}
				} catch (Exception e) {
				}
				// The field is only replaced when at least one match was found. Any exception
				// above is silently dropped, and the matches collected before it are still used.
				if(keywords.length()>0) {
					keywords = keywords.substring(0, keywords.length()-1);
					m_text_keywords.setText(keywords);
				}
			}
		});
		
		// Setup content control.
		m_label_content = new Label(m_edit_composite, SWT.NONE);
		m_label_content.setText("\u5185\u5bb9:");
		d = new FormData();
		d.top = new FormAttachment(label2, 10);
		d.left = new FormAttachment(0, 2);
		m_label_content.setLayoutData(d);

        boolean wordWrap = true;
        // Only the exact value "true" turns wrapping off; any other value keeps word wrap on.
        if(PreferenceDialog.getProperty(GlobalProperty.no_wrap_edit_knowledge).compareTo("true")==0) {
            wordWrap = false;
        }
		
		d = new FormData();
		d.top = new FormAttachment(m_label_content, 5);
		d.left = new FormAttachment(0, 2);
		d.right = new FormAttachment(100, -3);
		d.bottom = new FormAttachment(100, -2);
		m_content = new ContentEditor(m_edit_composite,SWT.BORDER|SWT.H_SCROLL|SWT.V_SCROLL);
		// Tabs are set to a width of 4 characters in the content editor.
		m_content.getStyledText().setTabs(4);
		m_content.getStyledText().setWordWrap(wordWrap);
		m_content.getStyledText().setLayoutData(d);
		P.BOT.register(m_content.getStyledText(), P.BOT.WIDGET_ContentEditComposite_stxt_content);

		// Setup the font of the content editor, falling back to the OS default.
		try {
			// The font comes from the view_knowledge_font preference. If parsing it or creating
			// the font throws, the operating system's default setting is used instead.
			String fontSettings = PreferenceDialog.getProperty(GlobalProperty.view_knowledge_font);
			FontData monoSpaceFont = PreferenceDialog.getFont(m_parent.getShell(), fontSettings);
			// The previous static font is disposed before being replaced, so repeated setups do
			// not keep old fonts alive.
			if(CONTENT_EDITOR_FONT!=null) CONTENT_EDITOR_FONT.dispose();
			CONTENT_EDITOR_FONT = new Font(m_parent.getShell().getDisplay(), monoSpaceFont);
			m_content.getStyledText().setFont(CONTENT_EDITOR_FONT);
		} catch(Exception ex) {
			ex.printStackTrace();
			try {
				FontData monoSpaceFont = PreferenceDialog.getFont(m_parent.getShell(), PreferenceDialog.getDefaultViewFontSettingForCurrentOS());
				if(CONTENT_EDITOR_FONT!=null) CONTENT_EDITOR_FONT.dispose();
				CONTENT_EDITOR_FONT = new Font(m_parent.getShell().getDisplay(), monoSpaceFont);
				m_content.getStyledText().setFont(CONTENT_EDITOR_FONT);
			} catch(Exception ex1) {
				ex1.printStackTrace();
			}
		}
	}
	/**
	 * Only acts when the button for the current mode is enabled, that is, after a change. Nothing
	 * happens in view mode.
	 */
	public void triggerSaveAction() {
		if(m_mode==ADD_MODE && m_button_add_editNadd_mode.isEnabled()) {
			PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_ADD_INFO, false);
		} else if(m_mode==EDIT_MODE && m_button_save_editNadd_mode.isEnabled()) {
			PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_MODIFY_INFO, false);
		}
	}
	/**
	 * Enables only the button that matches the mode: save in edit mode, add in add mode. View mode
	 * changes nothing.
	 */
	public void onKnowledgeChange() {
		if(m_mode==EDIT_MODE && !m_button_save_editNadd_mode.isEnabled()) {
			m_button_save_editNadd_mode.setEnabled(true);
		}
		if(m_mode==ADD_MODE && !m_button_add_editNadd_mode.isEnabled()) {
			m_button_add_editNadd_mode.setEnabled(true);
		}
	}
	
	//----------------------------------------------------------------------
	// Mode
	//----------------------------------------------------------------------
	private static int VIEW_MODE = 0;
	private static int EDIT_MODE = 1;
	private static int ADD_MODE  = 2;
	/**
	 * Shared by all instances and starts in view mode. The show handler can move it from add to
	 * edit once a stored entry is loaded.
	 */
	private static int m_mode = VIEW_MODE;
	/**
	 * Owned here: it is disposed before each replacement in setupEditComposite.
	 */
	private static Font CONTENT_EDITOR_FONT = null;
	/**
	 * Shown by the search handler when no results were found and the keywords do not form a valid
	 * URL.
	 */
	private static final String CONTENT_NOT_FOUND = "<html><body>"
			+"<p><h3>\u6ca1\u6709\u641c\u7d22\u5230\u76f8\u5339\u914d\u7684\u6587\u6863</h3></p>";

    
    /**
     * Show the view mode composite.
     */
    private void showViewMode() {
        ((StackLayout)m_parent.getLayout()).topControl = m_view_composite;
        // layout() is needed for StackLayout to apply the new topControl.
        m_parent.layout();
        m_mode = VIEW_MODE;
    }
	/**
	 * Show the edit mode composite and disable save/add button.
	 */
	private void showEditMode() {
        ((StackLayout)m_parent.getLayout()).topControl = m_edit_composite;
        m_parent.layout();
        m_mode = EDIT_MODE;
		// Both buttons start disabled, so only a later modify event, or an explicit enable, lets
		// the new mode add or save.
		if(m_button_save_editNadd_mode.isEnabled()) {
			m_button_save_editNadd_mode.setEnabled(false);
		}
		if(m_button_add_editNadd_mode.isEnabled()) {
			m_button_add_editNadd_mode.setEnabled(false);
		}
	}
	/**
	 * Show the add mode composite and disable save/add button.
	 */
	private void showAddMode() {
        ((StackLayout)m_parent.getLayout()).topControl = m_edit_composite;
        // Add mode uses the same composite as edit mode; only m_mode differs, which sends Ctrl+S
        // and the prompt to the add action.
        m_parent.layout();
        m_mode = ADD_MODE;
		if(m_button_save_editNadd_mode.isEnabled()) {
			m_button_save_editNadd_mode.setEnabled(false);
		}
		if(m_button_add_editNadd_mode.isEnabled()) {
			m_button_add_editNadd_mode.setEnabled(false);
		}
	}
	/**
	 * Show knowledge content in browser.
	 * @param knowledge
	 */
	private void showKnowledgeContent(KnowledgeInfo knowledge, String keywords) {
	    // Renders one entry in four ways, checked in this order: null gives an empty page, short
	    // URL content loads as a page, HTML is processed and shown, and anything else is wrapped
	    // into generated HTML with subject, keywords and body.
	    boolean underSWTBOTTest = P.BOT.underTestMode();
	    // In test mode the captured page text and URL are cleared first, so after the call they
	    // hold only what this call set.
	    if(underSWTBOTTest) {
	        P.BOT.DATA_browser_setText = null;
	        P.BOT.DATA_browser_setUrl = null;
	    }
		if(knowledge==null) {
		    if(underSWTBOTTest) P.BOT.DATA_browser_setText = "";
			m_browser.setText("");
			return;
		}

		if(knowledge.getContent()==null) {
			// Content is loaded from the database only when the entry does not have it yet, and it
			// is then kept on that entry for later calls.
			knowledge.setContent(DBHelper.getKnowledgeContent(knowledge.getId()));
		}
		// Check for URL.
		String content = knowledge.getContent().trim(); 
		// Content under 2000 characters that P.STR.isValidURL accepts as a whole, such as a single
		// saved web address, is opened as a page instead of being shown as text.
		if(content.length()<2000 && P.STR.isValidURL(content)) {
			// Show the URL.
            if(underSWTBOTTest) P.BOT.DATA_browser_setUrl = content.trim();
			m_browser.setUrl(content.trim());
		} 
		// Check if default content format is HTML.
		else if(ProcessHTMLContent.isHTML(content)) {
			// Show the original HTML.
			String keywordArr[] = null;
			// Highlighting needs both non-blank search keywords and the highlight_keywords
			// preference set to "true"; otherwise the HTML is processed without highlighting.
			if(keywords.trim().length()>0 && PreferenceDialog.getProperty(GlobalProperty.highlight_keywords).compareTo("true")==0) {
				keywordArr = SearchIndexHelper.extractQueryKeywords(keywords);
			}
			ProcessHTMLContent processHTMLContent = new ProcessHTMLContent();
			processHTMLContent.HIGHTLIGHT_KEYWORDS = keywordArr;
			String processedContext = "";
			try {
				// When processing throws, an empty page is shown instead of the raw HTML.
				processedContext = processHTMLContent.process(content);
			} catch(Exception e) {
				e.printStackTrace();
			}
            if(underSWTBOTTest) P.BOT.DATA_browser_setText = processedContext;
			m_browser.setText(processedContext);
		} else {
			// Generate the HTML pages.
			StringBuffer buf = new StringBuffer();
			buf.append("<html><body>");
			
	        // Two processors: the first renders subject and keywords HTML-escaped without line
	        // breaks, and the second renders the body with links, monospace and escaping, plus
	        // optional no-wrap.
	        ProcessTextContent processTextContent1 = new ProcessTextContent();
	        ProcessTextContent processTextContent2 = new ProcessTextContent();
	        // Both processors get the same highlight array, and only when keywords are non-blank
	        // and the preference is "true".
	        if(keywords.trim().length()>0) {
	            String[] arr = SearchIndexHelper.extractQueryKeywords(keywords);
	            if(PreferenceDialog.getProperty(GlobalProperty.highlight_keywords).compareTo("true")==0) {
	                processTextContent2.HIGHTLIGHT_KEYWORDS = arr;
	                processTextContent1.HIGHTLIGHT_KEYWORDS = arr;
	            }
	        }
	        if(PreferenceDialog.getProperty(GlobalProperty.no_wrap_view_knowledge).compareTo("true")==0) {
	            processTextContent2.IS_NO_WRAP = true;
	        }

	        // Display subject.
	        processTextContent1.IS_HTML_ENCODING_CHAR = true;
	        processTextContent1.IS_NO_BR = true; // No <br>.
	        try {
	            buf.append("<p><h3> \u4e3b\u9898: ")
	                    .append(processTextContent1.process(knowledge.getSubject())).append(
	                            "</h3></p>");
	        } catch (Exception ex) {
	            // If processing throws, the raw subject is inserted without escaping.
	            ex.printStackTrace();
	            buf.append("<p><h3> \u4e3b\u9898: ").append(knowledge.getSubject()).append("</h3></p>");
	        }
	        
	        // Display keywords.
	        try {
	            buf.append("<p><h4> \u5173\u952e\u5b57: ").append(
	                    processTextContent1.process(knowledge.getKeywords())).append(
	                    "</h4></p>");
	        } catch (Exception ex) {
	            ex.printStackTrace();
	            buf.append("<p><h4> \u5173\u952e\u5b57: ").append(knowledge.getKeywords()).append(
	                    "</h4></p>");
	        }

            // Process links, monospace and HTML characters in the content.
            processTextContent2.IS_PROCESS_LINK = true;
            processTextContent2.IS_TRANSFORM_MONOSPACE = true;
            processTextContent2.IS_HTML_ENCODING_CHAR = true;
	        
	        // Display content.
			try {
				String fontName = PreferenceDialog.getFontName();
				String fontSizeInPT = PreferenceDialog.getFontSize();
				// The preferred font size is converted from points to pixels for the inline CSS of
				// the content paragraph.
				String fontSizeInPX = P.FONT.convert(fontSizeInPT, FontUtil.PT_TO_PX);
				String fontStyle = "font-family:" + fontName + ";font-size:" + fontSizeInPX + ";";
				if(fontStyle.trim().length()>0) buf.append("<p style=\"" + fontStyle + "\">");
				// If any font lookup or the processing throws, the body is left out, but the
				// closing tags are still added.
				buf.append(processTextContent2.process(content));
				if(fontStyle.trim().length()>0) buf.append("</p>");
			} catch(Exception ex) {
				ex.printStackTrace();
			}

			buf.append("</body></html>");
			String processedContext = buf.toString();
            if(underSWTBOTTest) P.BOT.DATA_browser_setText = processedContext;
			m_browser.setText(processedContext);
		}
	}

	protected Browser getBrowser() {
	    return m_browser;
	}

	
	//----------------------------------------------------------------------
	// Helper methods
	//----------------------------------------------------------------------
	private KnowledgeInfo getKnowledgeInfo() {
		// Always uses id -1, so callers that save an existing entry must set the id themselves.
		return new KnowledgeInfo(-1, m_text_subject.getText(), 
				m_text_keywords.getText(), m_content.getContent());
	}
	
	/**
	 * Prompt to add or save knowledge if mode is add or edit.
	 */
	public void promptAddSaveIfModified() {
		// Check if should prompt to add/save.
		if(m_button_save_editNadd_mode.getEnabled() || m_button_add_editNadd_mode.getEnabled()) {
			if(m_mode == ADD_MODE) {
				int response = PKBMain.showQuestionDialog("Do you want to add the knowledge?");
				if(response==SWT.YES) {
					PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_ADD_INFO, false);
				}
			} else if(m_mode == EDIT_MODE){
				// The answer is compared only with SWT.YES; any other answer discards nothing and
				// simply continues.
				int response = PKBMain.showQuestionDialog("Do you want to save the knowledge?");
				if(response==SWT.YES) {
					PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_MODIFY_INFO, false);
				}
			}
		}
	}
	
	/**
	 * Show text in browser.
	 * @param txt
	 */
	public void showTextInBrowser(String txt) {
		// Pending edits are offered for saving before the view page replaces the editor.
		promptAddSaveIfModified();
		showViewMode();
		m_browser.setText(txt);
	}
	/**
	 * Show URL in browser.
	 * @param url
	 */
	public void showURLInBrowser(String url) {
		// Same order as showTextInBrowser, but the browser loads a location instead of text.
		promptAddSaveIfModified();
		showViewMode();
		m_browser.setUrl(url);
	}

	/**
	 * True only while the view page is active; both edit and add count as not viewing.
	 */
	public boolean isViewMode() {
		return (m_mode==VIEW_MODE);
	}
	

    /**
     * Refresh this panel if some preferences were changed.
     */
    public void refreshOnPreferenceChanged() {
        // Refresh word wrap for m_content.
        boolean newWrap = (PreferenceDialog.getProperty(GlobalProperty.no_wrap_edit_knowledge).compareTo("true")!=0);
        // Applies a changed no_wrap_edit_knowledge preference to the open editor without
        // rebuilding the page.
        m_content.getStyledText().setWordWrap(newWrap);

        // Refresh the views.
        if(m_mode==VIEW_MODE) {
            // Only view mode is re-rendered, so that wrapping and highlighting changes appear; the
            // edit fields keep their unsaved text.
            PKBEvent.fireEvent(PKBEvent.KN_ContentPanel, PKBEvent.EV_SHOW_INFO, false);
        }

        // Refresh the font of the content editor
        try {
            // Same preference and fallback order as the font setup in setupEditComposite.
            String fontSettings = PreferenceDialog.getProperty(GlobalProperty.view_knowledge_font);
            FontData monoSpaceFont = PreferenceDialog.getFont(m_parent.getShell(), fontSettings);
            m_content.getStyledText().setFont(new Font(m_parent.getShell().getDisplay(), monoSpaceFont)); 
        } catch(Exception ex) {
            ex.printStackTrace();
            try {
                FontData monoSpaceFont = PreferenceDialog.getFont(m_parent.getShell(), PreferenceDialog.getDefaultViewFontSettingForCurrentOS());
                m_content.getStyledText().setFont(new Font(m_parent.getShell().getDisplay(), monoSpaceFont)); 
            } catch(Exception ex1) {
                ex1.printStackTrace();
            }
        }
    }
	
    //----------------------------------------------------------------------
    // Event Processing
    //----------------------------------------------------------------------
	/**
	 * Handle events.
	 */
	private void setupKEvHandler() {
		// Registers the four KN_ContentPanel listeners. They use the widgets created by
		// setupViewComposite and setupEditComposite, so they must be registered after both.
		PKBEvent.addKevListener(PKBEvent.KN_ContentPanel, PKBEvent.EV_SEARCH, new KListener(){
			public String getDesc() {
				return "Show view mode; ";
			}
			public boolean handle(KNode knode, KEvent kev) throws Exception {
			    boolean underSWTBOTTest = P.BOT.underTestMode();
			    if(underSWTBOTTest) {
			        P.BOT.DATA_browser_setText = null;
			        P.BOT.DATA_browser_setUrl = null;
			    }
				String url = "http://"+GlobalData.keywords;
				if(GlobalData.searchResult==null || GlobalData.searchResult.size()==0) {
					if (P.STR.isValidURL(url)) {
	                    if(underSWTBOTTest) P.BOT.DATA_browser_setUrl = url;
						m_browser.setUrl(url);
						return true;
					}
		            if(underSWTBOTTest) P.BOT.DATA_browser_setText = CONTENT_NOT_FOUND;
					m_browser.setText(CONTENT_NOT_FOUND);
				}
				
				return true;
			}
		});
		PKBEvent.addKevListener(PKBEvent.KN_ContentPanel, PKBEvent.EV_SHOW_INFO, new KListener(){
			public String getDesc() {
				return "Show current info in content pannel. Disable add/save buttons.";
			}
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				// View mode renders the entry with the current search keywords; edit and add modes
				// copy it into the fields.
				KnowledgeInfo info = GlobalData.currentInfo;
				if(m_mode==VIEW_MODE) {
					showKnowledgeContent(info, GlobalData.keywords);
				} else { // Else is EDIT/ADD mode.
					if(m_mode==ADD_MODE && info!=null && info.getId()>0) {
						// Reaching here in add mode with a stored info (a positive id) means an
						// existing entry is being loaded, so the mode moves to edit; otherwise the
						// save button would stay tied to the add action for a stored record.
						m_mode = EDIT_MODE; // An existing info is shown, so switch to edit mode.
					}
					// A null entry gives empty subject and keywords; the content is cleared first
					// so it stays empty too.
					m_text_keywords.setText(info==null?"":info.getKeywords());
					m_text_subject.setText(info==null?"":info.getSubject());
					m_content.setContent("");
					if(info != null) {
						// Content missing from the entry is loaded from the database and kept on
						// the entry before being placed in the editor.
						if(info.getContent()==null) {
							info.setContent(DBHelper.getKnowledgeContent(info.getId()));
						}
						m_content.setContent(info.getContent());
					}
					// Setting the field text raises modify events that enable a button, so both
					// buttons are disabled again at the end to show an unchanged entry.
					if(m_button_save_editNadd_mode.isEnabled()) {
						m_button_save_editNadd_mode.setEnabled(false);
					}
					if(m_button_add_editNadd_mode.isEnabled()) {
						m_button_add_editNadd_mode.setEnabled(false);
					}
				}
				return true;
			}
		});
		PKBEvent.addKevListener(PKBEvent.KN_ContentPanel, PKBEvent.EV_ADD_INFO, new KListener() {
			public String getDesc() {
				return "Collect info;Validate info;Add info.\n" +
						"Refresh ListView;Show current info.";
			}
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				// Reads the three edit fields; the new entry keeps id -1 until the database
				// returns one.
				KnowledgeInfo info = getKnowledgeInfo();
				try {
					// Subject, keywords and content must each be non-blank. The first blank one
					// shows an error and returns false before any database call.
					if(info.getSubject().trim().length()==0) {
						PKBMain.showErrorMessage("\u4e3b\u9898\u4e0d\u80fd\u4e3a\u7a7a!");
						return false;
					}
					if(info.getKeywords().trim().length()==0) {
						PKBMain.showErrorMessage("\u5173\u952e\u5b57\u4e0d\u80fd\u4e3a\u7a7a!");
						return false;
					}
					if(info.getContent().trim().length()==0) {
						PKBMain.showErrorMessage("\u5185\u5bb9\u4e0d\u80fd\u4e3a\u7a7a!");
						return false;
					}
					
					int id = DBHelper.addKnowledge(info.getSubject(), info.getKeywords(), info.getContent());
					// -2 from addKnowledge shows an error and returns false. -10 re-runs the
					// search, refreshes the tree and clears the current entry. Any other value is
					// taken as the new id.
					if(id == -2) {
						PKBMain.showErrorMessage("\u91cd\u590d\u7684\u4e3b\u9898, \u8bf7\u641c\u7d22\u672c\u4e3b\u9898!");
						return false;
					} else if (id == -10) {
	                    PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
	                    PKBEvent.fireEvent(PKBEvent.KN_TreeView, PKBEvent.EV_REFRESH, false);
	                    GlobalData.currentInfo = null;
	                    PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
					} else {
	                    PKBEvent.fireEvent(PKBEvent.KN_TreeView, PKBEvent.EV_REFRESH, false);
						info.setId(id);
						List<KnowledgeInfo> results = GlobalData.searchResult;
	                    if(results==null) results = new ArrayList<KnowledgeInfo>();
						// The new entry is put first in the shared result list before the list
						// view is asked to show the results again.
						results.add(0, info);
						PKBEvent.fireEvent(PKBEvent.KN_ListView, PKBEvent.EV_SEARCH, false);
	                    GlobalData.currentInfo = info;
	                    PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
					}
					
					// Refresh the quick keywords.
					MainScreen.Widget.getKnowledgeNavPanel().refreshAutoCompleteKeywords();
					
					// Show the new added knowledge content (from result list).
					showEditMode();
					
					// Even for -10 the page ends in edit mode with both buttons disabled, so a
					// later Ctrl+S saves the new entry instead of adding it again.
					PKBMain.showSuccessMessage("\u589e\u52a0\u6210\u529f!");
				} catch(Exception ex) {
					ex.printStackTrace();
					PKBMain.showErrorMessage("\u65e0\u6cd5\u589e\u52a0\u77e5\u8bc6!\u539f\u56e0:" + ex.getMessage());
				}
				// Returns true when the add succeeds or fails with an exception, and false only on
				// a validation error or a duplicate-subject code.
				return true;
			}
		});
		PKBEvent.addKevListener(PKBEvent.KN_ContentPanel, PKBEvent.EV_MODIFY_INFO, new KListener() {
			public String getDesc() {
				return "Collect info; Save info; Refresh TreeView.";
			}
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				// Collects the edited fields as a new object; the stored entry it replaces is
				// GlobalData.currentInfo.
				KnowledgeInfo newInfo = getKnowledgeInfo();
				try {
				    // Keeps the id of the entry being edited, because getKnowledgeInfo always
				    // returns -1; with no current entry the save fails with a message.
				    newInfo.setId(GlobalData.currentInfo.getId());
				    // The tree and list views are refreshed after every save attempt that returns,
				    // whatever the result code.
				    int result = DBHelper.saveKnowledge(newInfo.getId(), newInfo.getSubject(), newInfo.getKeywords(), newInfo.getContent());
                    PKBEvent.fireEvent(PKBEvent.KN_TreeView, PKBEvent.EV_REFRESH, false);
                    PKBEvent.fireEvent(PKBEvent.KN_ListView, PKBEvent.EV_REFRESH, false);
                    // -10 clears the current entry. Any other result renames the history entry and
                    // makes the newly built object the current entry, so the content it carries is
                    // the text just saved.
                    if (result == -10) {
                        GlobalData.currentInfo = null;
                        PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
                    }
                    else {
                        HelperNavigation.updatePKBItem(newInfo.getId(), newInfo.getSubject());
                        GlobalData.currentInfo = newInfo;
                        PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
                    }
					// The success message is shown for every result code, including -10; only an
					// exception shows the failure message.
					PKBMain.showSuccessMessage("\u4fdd\u5b58\u6210\u529f!");
				} catch(Exception ex) {
					ex.printStackTrace();
					PKBMain.showErrorMessage("\u4fdd\u5b58\u5931\u8d25!");
				}
				return true;
			}
		});
	}
}
