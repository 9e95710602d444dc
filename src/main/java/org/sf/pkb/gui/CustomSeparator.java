/*
 * A Canvas that paints a two-pixel etched line, a shadow row above a highlight row, across its
 * full width.
 */
package org.sf.pkb.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * 水平的蚀刻分隔线: 一条阴影线下面一条高亮线, 高两个像素.
 */
public class CustomSeparator extends Canvas {

	public CustomSeparator(Composite parent, int style) {
		// The style argument is ignored, and the canvas is always created with SWT.NONE.
		super(parent, SWT.NONE);
		addPaintListener(new PaintListener() {
			public void paintControl(PaintEvent e) {
				Rectangle area = getClientArea();
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW));
				e.gc.drawLine(0, 0, area.width, 0);
				e.gc.setForeground(getDisplay().getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW));
				e.gc.drawLine(0, 1, area.width, 1);
			}
		});
	}

	public Point computeSize(int wHint, int hHint, boolean changed) {
		// The height is always 2, one row per drawn line. Without a width hint the width is 1 and
		// the layout sets the real width.
		return new Point(wHint == SWT.DEFAULT ? 1 : wHint, 2);
	}
}
