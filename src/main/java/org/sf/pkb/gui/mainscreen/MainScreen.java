/*
 * Builds the main screen as a horizontal sash split, with the navigation panel on the left and the
 * content panel on the right; the widgets and panels live in static fields shared by every caller.
 * setup must run once before show, the width getters, Action or Widget are used, since all of them
 * read those fields. setup also sizes the split from saved preferences and opens the content tab
 * when the saved tab list starts with it. It registers an EV_SEARCH handler that queries the
 * database and an EV_SHOW_INFO handler that navigates to the current item.
 */
package org.sf.pkb.gui.mainscreen;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.CustomSeparator;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.PreferenceDialog;
import org.sf.pkb.gui.PreferenceDialog.GlobalProperty;
import org.sf.pkb.gui.mainscreen.nav_buttons.HelperNavigation;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class MainScreen {


	// ---------------------------------------------------------------------
	// GUI elements

	private static Composite m_composite = null;

	/**
	 * The parent whose StackLayout decides which screen is showing; show puts m_composite on top
	 * of it.
	 */
	private static Composite m_parent = null;

	private static Composite m_leftNavBarComposite = null;
	private static Composite m_contentComposite = null;

	/**
	 * Both are inner-class instances created in setup from throwaway MainScreen objects;
	 * MainScreen has no instance fields, so they only reach static state.
	 */
	public static ScreenAction Action = null;
	public static ScreenWidget Widget = null;

	private static KnowledgeContentPanel knowledgeContentPanel = null;
	private static KnowledgeNavPanel knowledgeNavPanel = null;

	
	// Public methods
	public class ScreenAction {

		/**
		 * Deletes GlobalData.currentInfo after a yes/no confirmation. The record is removed from
		 * the database by id, the first matching entry is dropped from the cached search results,
		 * and the tree and list views are told through events; finally the current item is cleared
		 * and EV_SHOW_INFO is fired. An exception at any step is printed and reported in an error
		 * dialog, and the later steps do not run.
		 */
		public void performDeleteKnowledge() {
			try {
				if (GlobalData.currentInfo==null) {
					PKBMain.showErrorMessage("请选择要删除的内容!");
					return;
				}

				int buttonID = PKBMain.showWarningDialog("您确认要删除改内容吗？\n\"" + GlobalData.currentInfo.getSubject() + "\"?");
				// Any answer other than SWT.YES leaves everything unchanged.
				if (buttonID==SWT.YES) {
					//Logic layer - delete record from DB.
					int idToDelete = GlobalData.currentInfo.getId();
					DBHelper.deleteKnowledge(idToDelete);

					//search results - remove item from the result
					List<KnowledgeInfo> results = GlobalData.searchResult;
					if (results != null) {
						Iterator<KnowledgeInfo> itr = results.iterator();
						while (itr.hasNext()) {
							KnowledgeInfo tmp = itr.next();
							// Only the first entry with this id is removed, and removing through
							// the iterator avoids a ConcurrentModificationException.
							if (tmp.getId()==idToDelete) {
								itr.remove();
								break;
							}
						}
					}

					//UI layer - delete node from Tree, or remove item from List
					PKBEvent.fireEvent(PKBEvent.KN_TreeView, PKBEvent.EV_DELETE_INFO, false);
					PKBEvent.fireEvent(PKBEvent.KN_ListView, PKBEvent.EV_SEARCH, false);	//force refresh
					//Screen layer - clear current Info
					GlobalData.currentInfo = null;
					PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
				}
			} catch (Exception ex) {
				ex.printStackTrace();
				PKBMain.showErrorMessage("不能删除该知识项!");
			}
		}
	}

	public class ScreenWidget {
		public KnowledgeContentPanel getKnowledgeContentPanel() {
			return knowledgeContentPanel;
		}
		public KnowledgeNavPanel getKnowledgeNavPanel() {
			return knowledgeNavPanel;
		}
	}
	

	// Public methods
	public static void show() {
		((StackLayout)m_parent.getLayout()).topControl = m_composite;
		// The parent's layout must be a StackLayout for the cast above to succeed; laying out the
		// shell is what makes the new top control appear.
		m_parent.getShell().layout();
	}


	public static void setup(Composite parent, String[] args) {
		knowledgeContentPanel = new KnowledgeContentPanel();
		knowledgeNavPanel = new KnowledgeNavPanel();

		Action = (new MainScreen()).new ScreenAction();
		Widget = (new MainScreen()).new ScreenWidget();

		m_parent = parent;


		FormData d = null;



		// ---------------------------------------------------------------------
		// Composite: m_composite
		m_composite = new Composite(parent, SWT.NONE);
		// One FormLayout instance is set on m_composite and on both side composites, each of which
		// places its children by their FormData.
		FormLayout layout = new FormLayout();
		m_composite.setLayout(layout);

		// ---------------------------------------------------------------------
		//CustomSeparator: separator2
		CustomSeparator separator2 = new CustomSeparator(m_composite, SWT.HORIZONTAL | SWT.SHADOW_IN);
		d = new FormData();
		d.top = new FormAttachment(0, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		separator2.setLayoutData(d);

		// ---------------------------------------------------------------------
		// SashForm: sashForm
		final SashForm sashForm = new SashForm(m_composite, SWT.HORIZONTAL);
		d = new FormData();
		d.top = new FormAttachment(separator2, 0);
		d.bottom = new FormAttachment(100, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		sashForm.setLayoutData(d);


		// ---------------------------------------------------------------------
		// Composite: m_leftNavBarComposite
		m_leftNavBarComposite = new Composite(sashForm, SWT.NONE);
		m_leftNavBarComposite.setLayout(layout);
		d = new FormData();
		d.top = new FormAttachment(0, 0);
		d.bottom = new FormAttachment(100, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		m_leftNavBarComposite.setLayoutData(d);

		//create components inside that panel.
		knowledgeNavPanel.setup(m_leftNavBarComposite);

		// ---------------------------------------------------------------------
		// Composite: m_contentComposite
		m_contentComposite = new Composite(sashForm, SWT.NONE);
		m_contentComposite.setLayout(layout);
		d = new FormData();
		d.top = new FormAttachment(0, 1);
		d.bottom = new FormAttachment(100, 0);
		d.left = new FormAttachment(0, 0);
		d.right = new FormAttachment(100, 0);
		m_contentComposite.setLayoutData(d);

		//create components inside that panel.
		knowledgeContentPanel.setup(m_contentComposite, args);


		// The sash weights are relative. A missing or non-numeric value makes Integer.parseInt
		// throw, which keeps the default; saved values of 300 and 900, for example, give the left
		// side a quarter of the width.
		String leftPanelWidthFromConfig = PreferenceDialog.getProperty(GlobalProperty.retain_left_panel_width);
		int leftPanelWidth = GlobalProperty.DEFAULT_retain_left_panel_width;
		try {
			leftPanelWidth = Integer.parseInt(leftPanelWidthFromConfig);
		} catch (Exception ex) {
		}


		String rightPanelWidthFromConfig = PreferenceDialog.getProperty(GlobalProperty.retain_right_panel_width);
		int rightWidth = GlobalProperty.DEFAULT_retain_right_panel_width;
		try {
			rightWidth = Integer.parseInt(rightPanelWidthFromConfig);
		} catch (Exception ex) {
		}

		sashForm.setSashWidth(2);

		// setWeights needs exactly one value per child, here the two composites created above.
		sashForm.setWeights (new int [] {leftPanelWidth, rightWidth});


		//Switch to content tab
		if (PreferenceDialog.getProperty(GlobalProperty.nav_panel_tabs_at_startup).startsWith("内容")) {
			// By now the navigation panel's setup has rewritten this preference to its current tab
			// titles in order, so the content tab is selected only when it is first in the folder.
			knowledgeNavPanel.selectTab("内容");
		}
		
		// ---------------------------------------------------------------------
		setupKEvHandler();
		setupKEvHandler_for_navigation();
	}


	/**
	 * These are current pixel widths; because sash weights are relative, the numbers can be stored
	 * and later passed back to setWeights.
	 */
	public static int getLeftPanelWidth() {
		return m_leftNavBarComposite.getBounds().width;
	}
	public static int getRightPanelWidth() {
		return m_contentComposite.getBounds().width;
	}

	// ---------------------------------------------------------------------
	// Events Setup 
	private static void setupKEvHandler() {
		//EV_SEARCH
		PKBEvent.addKevListener(PKBEvent.KN_MainScreen, PKBEvent.EV_SEARCH, new KListener() {

			public String getDesc() {
				return "Search by Set GlobalData.keywords.\n"
						+ "Set GlobalData.searchResult.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev)
					throws Exception {
				// A null from DBHelper.search becomes an empty list, so readers of
				// GlobalData.searchResult can call size() after a search without a null check.
				String key = GlobalData.keywords;
				List<KnowledgeInfo> results = DBHelper.search(key);
				GlobalData.searchResult = (results==null) ? new ArrayList<KnowledgeInfo>() : results;
				return true;
			}
		});
	}

	private static void setupKEvHandler_for_navigation() {
		//EV_SHOW_INFO
		PKBEvent.addKevListener(PKBEvent.KN_Navigation, PKBEvent.EV_SHOW_INFO, new KListener() {

			public String getDesc() {
				return "Navigate to current info.";
			}

			@Override
			public boolean handle(KNode knode, KEvent kev)
					throws Exception {
				// A null current item, as after a delete, leads to no navigation.
				KnowledgeInfo info = GlobalData.currentInfo;
				if (info!=null) {
					HelperNavigation.navToPKBItem(info.getId(), info.getSubject());
				}
				return true;
			}
		});
	}
}
