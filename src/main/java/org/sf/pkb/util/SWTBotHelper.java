/*
 * Gathers the names under which widgets are tagged for SWTBot tests and tags widgets through
 * register. It wraps JFace message and input dialogs with English buttons, and marks a JVM-wide
 * test mode through a system property.
 */
package org.sf.pkb.util;

import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Widget;

public class SWTBotHelper {
	// Browser ; set setText or setUrl
	public String DATA_browser_setText = "content of Browser.setText goes here...";
	public String DATA_browser_setUrl = "content of Browser.setUrl goes here...";

	/**
	 * Names handed to register; tests locate each widget by this name.
	 */
	public String WIDGET_NavPanel_txt_search = "NavPanel_txt_search";
	public String WIDGET_NavPanel_tabitem_search = "NavPanel_tabitem_search";
	public String WIDGET_NavPanel_tabitem_content = "NavPanel_tabitem_content";

	public String WIDGET_ListView_list = "ListView_list";
	public String WIDGET_TreeView_tree = "TreeView_tree";
	public String WIDGET_ContentViewComposite_toolbar_btn_add = "ContentViewComposite_toolbar_btn_add";
	public String WIDGET_ContentViewComposite_toolbar_btn_delete = "ContentViewComposite_toolbar_btn_delete";
	public String WIDGET_ContentEditComposite_txt_subject = "ContentEditComposite_txt_subject";
	public String WIDGET_ContentEditComposite_txt_keywords = "ContentEditComposite_txt_keywords";
	public String WIDGET_ContentEditComposite_stxt_content = "ContentEditComposite_stxt_content";

	public String WIDGET_ContentEditComposite_toolbar_btn_view = "ContentEditComposite_toolbar_btn_view";
	public String WIDGET_ContentEditComposite_toolbar_btn_save = "ContentEditComposite_toolbar_btn_save";
		public String WIDGET_ContentEditComposite_toolbar_btn_add = "ContentEditComposite_toolbar_btn_add";
	public String WIDGET_ContentEditComposite_toolbar_btn_delete = "ContentEditComposite_toolbar_btn_delete";

	public String WIDGET_Content_browser = "Content_browser";

	public String MENU_File_import = "File_import";

	public String WIZARDimport_PAGEselectSource_selectSource = "WIZARDimport_PAGEselectSource_selectSource";
	
	public void register(Widget widget, String name) {
		// Stores the name under the key that SWTBot looks up by default when finding widgets by
		// id.
		widget.setData(SWTBOT_WIDGET_KEY, name);
	}
	
	public void showMessageBox(Shell shell, String messageText, String title, int iconStyle) {
		// A single OK button; the dialog result is not returned.
		MessageDialog messagDialog = new MessageDialog(shell, title, null, messageText, iconStyle, 
				new String [] {"OK"}, 0);
		messagDialog.open();
	}
	
	/**
	 * Maps button index 0 to SWT.YES and 1 to SWT.NO so callers can compare results as with an SWT
	 * MessageBox; any other code, such as closing the window, passes through unchanged.
	 */
	public int showDialog(Shell shell, String messageText, String title, int style) {
		MessageDialog messagDialog = new MessageDialog(shell, title, null, messageText,
				style, new String[] { "Yes", "No" }, 0);
		int id = messagDialog.open();
		switch (id) {
			case 0: return SWT.YES;
			case 1: return SWT.NO;
			default: return id;
		}
	}

	public String showInputDialog(Shell shell, String messageText, String title) {
		// Starts empty with no validator; JFace leaves getValue null when the dialog is cancelled.
		InputDialog inputDialog = new InputDialog(shell, title, messageText, "", null);
		inputDialog.open();
		return inputDialog.getValue();
		
	}
	
	private static final String SWTBOT_WIDGET_KEY = "org.eclipse.swtbot.widget.key";

	/**
	 * Read through P.BOT, so the property name of the shared instance is the one used.
	 */
	private String JVM_SWTBOT_FLAG = "SWTBOT_TEST_MODE";
	
	public void setTestMode() {
		System.setProperty(P.BOT.JVM_SWTBOT_FLAG, "true");
	}
	
	public boolean underTestMode() {
		// Only presence is tested: any value, even "false", counts as test mode.
		return (System.getProperty(P.BOT.JVM_SWTBOT_FLAG) != null);
	}
}
