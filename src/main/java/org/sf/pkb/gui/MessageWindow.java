/*
 * Shows a small 400 by 100 child shell centred on the display, with an icon label at the top left
 * and the message label to its right, stretching to 10 pixels from the right edge. Callers
 * construct it, call open to show it, and call close, which also disposes the shell, so open must
 * not be called again afterwards.
 */
package org.sf.pkb.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.sf.pkb.resources.Resources;

/**
 * 自定义的信息框.
 */
public class MessageWindow {
	private Shell m_child = null;
	private Label m_icon = null;
	private Label m_message = null;

	MessageWindow(Shell parent, Image icon, String message) {
		m_child = new Shell(parent);
		m_child.setText("Knife EKB");
		int width = 400;
		int height = 100;
		m_child.setSize(width, height);

		// Centre of the display's client area; on a 1920 by 1080 area the shell is placed at 760,
		// 490.
		int x = parent.getDisplay().getClientArea().width / 2;
		int y = parent.getDisplay().getClientArea().height / 2;
		m_child.setLocation(x - width / 2, y - height / 2);
		
		FormData data = null;
		m_child.setLayout(new FormLayout());
		m_icon = new Label(m_child, SWT.NONE);
		// A null icon falls back to the application's default image.
		if (icon != null)
			m_icon.setImage(icon);
		else
			m_icon.setImage(Resources.IMAGE_PKB);
		data = new FormData();
		data.top = new FormAttachment(0, 15);
		data.left = new FormAttachment(0, 20);
		m_icon.setLayoutData(data);

		m_message = new Label(m_child, SWT.NONE);
		m_message.setText(message);
		data = new FormData();
		data.top = new FormAttachment(0, 15);
		data.left = new FormAttachment(m_icon, 15);
		data.right = new FormAttachment(100, -10);
		m_message.setLayoutData(data);
	}

	public void open() {
		m_child.open();
	}

	public void close() {
		m_child.close();
		m_child.dispose();
	}
}
