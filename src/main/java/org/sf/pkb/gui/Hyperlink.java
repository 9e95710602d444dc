/*
 * A Canvas that paints its text in blue, underlined, with a hand cursor. A mouse release is turned
 * into an SWT.Selection event for the listeners.
 */
package org.sf.pkb.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * 超链接: 蓝色带下划线的文字, 点击时通知 SWT.Selection 的监听器.
 */
public class Hyperlink extends Canvas {
	private String m_text = "";

	public Hyperlink(Composite parent, int style) {
		super(parent, style);
		setCursor(getDisplay().getSystemCursor(SWT.CURSOR_HAND));
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_BLUE));
				// Drawing with transparency leaves the canvas background unpainted behind the
				// text.
				e.gc.drawText(m_text, 0, 0, true);
				Point size = e.gc.textExtent(m_text);
				// The underline sits on the last pixel row of the text's extent and spans its
				// width.
				e.gc.drawLine(0, size.y - 1, size.x, size.y - 1);
			}
		});
		addListener(SWT.MouseUp, new Listener() {
			public void handleEvent(Event event) {
				// A release of any mouse button fires Selection, with a fresh Event that carries
				// no mouse data.
				notifyListeners(SWT.Selection, new Event());
			}
		});
	}

	public void setText(String text) {
		m_text = text;
		redraw();
	}

	/**
	 * Both hints are ignored, and the size is the current text's extent. The temporary GC is
	 * disposed because it holds a native handle.
	 */
	public Point computeSize(int wHint, int hHint, boolean changed) {
		GC gc = new GC(this);
		Point size = gc.textExtent(m_text);
		gc.dispose();
		return size;
	}
}
