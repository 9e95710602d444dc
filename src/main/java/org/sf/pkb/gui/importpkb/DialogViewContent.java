/*
 * Shows a subject and its text in a modal, resizable window: a read-only, wrapping text area above
 * a close button. open builds the shell and then runs its own event loop, so the call returns only
 * once the window is closed and disposed.
 */
package org.sf.pkb.gui.importpkb;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * 查看内容: 只读显示一个导入项的内容.
 */
public class DialogViewContent extends Dialog {

	public DialogViewContent(Shell parent) {
		super(parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL | SWT.RESIZE);
	}

	public void open(Composite parent, String subject, String content) {
		final Shell shell = new Shell(getParent(), getStyle());
		shell.setText(subject);
		shell.setLayout(new FormLayout());

		Button close = new Button(shell, SWT.PUSH);
		close.setText("关闭");
		FormData d = new FormData();
		d.right = new FormAttachment(100, -5);
		d.bottom = new FormAttachment(100, -5);
		close.setLayoutData(d);
		close.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent event) {
				shell.close();
			}
		});

		// The text is attached to the top, left and right edges and to the top of the close
		// button, so resizing grows the text while the button stays in the bottom right corner.
		Text text = new Text(shell, SWT.MULTI | SWT.READ_ONLY | SWT.BORDER | SWT.WRAP | SWT.V_SCROLL);
		// A null content shows an empty area.
		text.setText(content == null ? "" : content);
		d = new FormData();
		d.top = new FormAttachment(0, 5);
		d.left = new FormAttachment(0, 5);
		d.right = new FormAttachment(100, -5);
		d.bottom = new FormAttachment(close, -5);
		text.setLayoutData(d);

		shell.setSize(500, 400);
		shell.setLocation(parent.toDisplay(20, 20));
		shell.open();
		Display display = shell.getDisplay();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
	}
}
