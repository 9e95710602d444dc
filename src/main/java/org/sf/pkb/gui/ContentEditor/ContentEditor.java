/*
 * Wraps the SWT StyledText that holds a knowledge item's content and ties it to the rest of the
 * screen. Each edit is reported to the knowledge content panel. Ctrl+S goes to that panel's save
 * action, and Ctrl+F runs the in-text search. A context menu opens PKBLinkDialog, which is handed
 * this editor.
 */
package org.sf.pkb.gui.ContentEditor;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.util.P;

/**
 * 知识内容的编辑器.
 */
public class ContentEditor {
	private StyledText m_styled_text = null;

	public ContentEditor(Composite parent, int style) {
		m_styled_text = new StyledText(parent, style);

		// Every change marks the item as modified, which enables Save or Add.
		m_styled_text.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent event) {
				MainScreen.Widget.getKnowledgeContentPanel().onKnowledgeChange();
			}
		});

		// Ctrl+S saves, Ctrl+F searches in the content.
		m_styled_text.addListener(SWT.KeyDown, new Listener() {
			public void handleEvent(Event event) {
				// Only the Ctrl bit is tested, so Ctrl combined with Shift or Alt still reaches
				// the checks below.
				if ((event.stateMask & SWT.CTRL) == 0)
					return;
				if (event.keyCode == 's' || event.keyCode == 'S') {
					MainScreen.Widget.getKnowledgeContentPanel().triggerSaveAction();
				} else if (event.keyCode == 'f' || event.keyCode == 'F') {
					triggerSearchAction();
				}
			}
		});

		Menu menu = new Menu(m_styled_text);
		MenuItem item = new MenuItem(menu, SWT.PUSH);
		item.setText("插入pkb链接");
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The dialog gets this editor, not just the text widget, so it can reach the
				// editor's public methods.
				new PKBLinkDialog(m_styled_text.getShell(), ContentEditor.this).open();
			}
		});
		m_styled_text.setMenu(menu);
	}

	public StyledText getStyledText() {
		return m_styled_text;
	}

	public String getContent() {
		return m_styled_text.getText();
	}

	public void setContent(String content) {
		// Null becomes empty text, because StyledText.setText does not accept null.
		m_styled_text.setText(content == null ? "" : content);
	}

	/**
	 * Asks for a text and selects its next occurrence after the caret, or the first one from the
	 * top when none follows.
	 */
	public void triggerSearchAction() {
		String find = P.BOT.showInputDialog(m_styled_text.getShell(), "查找:", "查找");
		if (find == null || find.length() == 0)
			return;
		String text = m_styled_text.getText();
		// The search is case-sensitive and starts at the caret, with a wrap to the top. For
		// "abcabc" with the caret at 2, "abc" is found at 3. With the caret at 4 nothing follows,
		// so the second indexOf gives 0.
		int pos = text.indexOf(find, m_styled_text.getCaretOffset());
		if (pos < 0)
			pos = text.indexOf(find);
		if (pos < 0) {
			PKBMain.showErrorMessage("找不到: " + find);
			return;
		}
		// The end offset is exclusive, so the selection covers exactly the found text.
		m_styled_text.setSelection(pos, pos + find.length());
		m_styled_text.setFocus();
	}

	public void triggerPKBLinkDialogClose() {
		m_styled_text.setFocus();
	}
}
