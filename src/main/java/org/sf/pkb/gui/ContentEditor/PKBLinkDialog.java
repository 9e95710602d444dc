/*
 * Shows a blocking SWT dialog that lists knowledge entries and inserts links to the chosen ones
 * into the content editor's styled text. open builds the widgets, fills the list from a database
 * search, then runs an event loop until the shell is disposed, and finally notifies the editor.
 * The list's data object always holds the entries currently shown, in row order. Both the
 * Enter-key filter and insertLink rely on it, so a selected row index maps straight to an entry.
 */
package org.sf.pkb.gui.ContentEditor;

import java.util.ArrayList;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.List;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.contentprocess.ProcessHTMLContent;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.PKBMain;

public class PKBLinkDialog extends Dialog {

	private Shell		m_dlgShell;
	private ContentEditor m_content_editor;
	private org.eclipse.swt.widgets.List m_list;
	/**
	 * Full result of the initial search; every filter narrows from this rather than from the last
	 * filtered list, so a broader query widens the list again.
	 */
	private ArrayList<KnowledgeInfo> m_results;

	public PKBLinkDialog(Shell shell,ContentEditor contentEditor) {
		super(shell, SWT.DIALOG_TRIM);
		this.m_content_editor = contentEditor;
	}

	public void open() {

		m_dlgShell = new Shell(getParent(), getStyle());
		m_dlgShell.setText("插入pkb链接"); 

		createContents(m_dlgShell); 
		populateList();

		m_dlgShell.layout();
		m_dlgShell.pack();
		m_dlgShell.open();

		// The nested loop keeps open from returning until the shell is disposed by Close, Insert,
		// double-click or the window trim; only then is the editor told the dialog closed.
		Display display = getParent().getDisplay();
		while (!m_dlgShell.isDisposed()) 
		{
			if (!display.readAndDispatch()) 
				display.sleep();
		}
		m_content_editor.triggerPKBLinkDialogClose();
	}

	private void populateList() 
	{
		m_list.removeAll();
		// A null search result becomes an empty list so the filter loop and the list data never
		// see null.
		m_results = DBHelper.search(null);
		if (m_results == null)
			m_results = new ArrayList<KnowledgeInfo>();

		for (int i = 0; i < m_results.size(); i++) 
		{
			KnowledgeInfo tmp = m_results.get(i);
			m_list.add(tmp.getSubject());
		}
		// Rows and this array stay parallel; insertLink resolves selection index i to element i.
		m_list.setData(m_results);
	}



	public void forceActive()
	{
		m_dlgShell.forceActive();
	}


	protected void createContents(final Shell shell) {
		shell.setLayout(new FormLayout());

		FormData data = null;
		Label label1 = null;

		Control prev = null;

		label1 = new Label(shell,SWT.LEFT);
		label1.setText("查找:");
		data = new FormData();
		data.top = new FormAttachment(0,5);
		data.left = new FormAttachment(0,5);
		label1.setLayoutData(data);

		prev = label1;

		final Text findText = new Text(shell,SWT.SINGLE | SWT.BORDER);
		data = new FormData();
		data.left = new FormAttachment(prev,5);
		data.top = new FormAttachment(0,5);
		data.right = new FormAttachment(100,-5);
		findText.setLayoutData(data);
		prev = findText;

		findText.addKeyListener(new KeyListener(){

			public void keyPressed(KeyEvent e) {

			}

			public void keyReleased(KeyEvent e) {
				// Only Enter re-filters. Matching is a case-insensitive substring test on the
				// subject, so "Java" matches a subject "learn java basics".
				if (e.keyCode != SWT.CR) return;
				m_list.removeAll();
				ArrayList<KnowledgeInfo> filteredArray = new ArrayList<KnowledgeInfo>();  

				for (int i = 0; i < m_results.size(); i++) 
				{
					KnowledgeInfo tmp = m_results.get(i);
					if (tmp.getSubject().toLowerCase().indexOf(findText.getText().toLowerCase()) >= 0)
					{
						filteredArray.add(tmp);
						m_list.add(tmp.getSubject());
					}
				}
				// The filtered array replaces the list data so selection indices keep matching the
				// rows now shown.
				m_list.setData(filteredArray);
			}});

		m_list = new org.eclipse.swt.widgets.List(shell, SWT.MULTI
				| SWT.H_SCROLL | SWT.V_SCROLL | SWT.BORDER);
		data = new FormData();
		data.left = new FormAttachment(0,5);
		data.top = new FormAttachment(prev,5);
		data.right = new FormAttachment(100,-5);
		data.height = 200;
		data.width = 250;
		m_list.setLayoutData(data);
		prev = m_list;


		m_list.addMouseListener(new MouseAdapter(){
			// The dialog closes after a double-click even if insertLink returned early with an
			// error.
			public void mouseDoubleClick(MouseEvent e) 
			{
				insertLink();			
				shell.close();
			}
		});


		Button close = new Button(shell, SWT.PUSH);

		data = new FormData();
		data.top = new FormAttachment(prev,5);
		data.right = new FormAttachment(100,-5);
		data.bottom = new FormAttachment(100,-5);

		close.setLayoutData(data); 

		close.setText("关闭"); 

		close.addSelectionListener(new SelectionAdapter() 
		{
			public void widgetSelected(SelectionEvent event) 
			{
				shell.close();
			}
		});

		Button insertBtn = new Button(shell, SWT.PUSH);

		data = new FormData();
		data.top = new FormAttachment(prev,5);
		// The right edge is tied to the Close button, placing Insert just to its left.
		data.right = new FormAttachment(close,-5);
		data.bottom = new FormAttachment(100,-5);
		insertBtn.setLayoutData(data); 
		insertBtn.setText("插入"); 

		insertBtn.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) 
			{
				insertLink();
				shell.close();
			}});
	}



	private void insertLink() 
	{
		try
		{
			// With nothing selected, nothing is inserted; callers still close the dialog
			// afterwards.
			if (m_list.getSelectionCount()==0) {
				PKBMain.showErrorMessage("请选择一个项目!");
				return;
			}
			// The document's format picks the link form: an HTML anchor or a bare pkb URI.
			boolean isHTML = ProcessHTMLContent.isHTML(m_content_editor.getContent());
			// The characters after the insertion point; the caret is put in front of them after
			// each insert, since insert leaves it before the new text.
			Point sel = m_content_editor.getStyledText().getSelectionRange();
			// Example: 10 characters with selection x=4, length 2 gives tail 4; inserting 20
			// characters replaces the selection, leaving 28, and the caret goes to 28-4=24, just
			// after the new text.
			int tail = m_content_editor.getStyledText().getCharCount() - sel.x - sel.y;
			for (int i = 0;i< m_list.getSelectionCount();i++)
			{
				int index = m_list.getSelectionIndices()[i];
				ArrayList<KnowledgeInfo> filteredArray = (ArrayList<KnowledgeInfo>)m_list.getData();
				KnowledgeInfo info = filteredArray.get(index);
				if (isHTML)
				{
					// A separator goes before every link but the first, so links are joined by
					// line breaks (plus <br/> in HTML) with none trailing.
					if (i!=0) {
						m_content_editor.getStyledText().insert(System.getProperty("line.separator")+"<br/>");
						m_content_editor.getStyledText().setCaretOffset(m_content_editor.getStyledText().getCharCount() - tail);
					}

					m_content_editor.getStyledText().insert("<a href=\"pkb://knowledge/get?id=" + info.getId() + "\">" + info.getSubject() + "</a>");
				}
				else
				{
					if (i!=0) {
						m_content_editor.getStyledText().insert(System.getProperty("line.separator"));
						m_content_editor.getStyledText().setCaretOffset(m_content_editor.getStyledText().getCharCount() - tail);
					}

					m_content_editor.getStyledText().insert("pkb://knowledge/get?id=" + info.getId());
				}
				// Moving the caret past the new link makes the next insert append after it instead
				// of landing in front.
				m_content_editor.getStyledText().setCaretOffset(m_content_editor.getStyledText().getCharCount() - tail);
			}

		}
		catch (Exception ex) {
			// Any failure is logged and reported, but links inserted before it stay in the text.
			ex.printStackTrace();
			PKBMain.showErrorMessage("插入链接失败!");
		}
	}


}
