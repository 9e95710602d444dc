package org.sf.pkb.gui;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

/**
 * 进度条对话框: 运行注册的后台线程, 由线程的 update 显示进度.
 */
public class ProgressBarDialog {
	public Display display;
	public Shell shell;
	public ProgressBar progressBar;
	public Label processMessageLabel;
	/**
	 * Set when the user closes the dialog by hand; the thread stops at its next update.
	 */
	public volatile boolean isClosed = false;

	private Shell m_parent;
	private Control m_cover_control = null;
	private ProcessThread m_thread = null;

	public ProgressBarDialog(Shell parent) {
		m_parent = parent;
		display = parent.getDisplay();
	}

	/**
	 * The dialog is placed over this control.
	 */
	public void setCoverControl(Control control) {
		m_cover_control = control;
	}

	public void registerProcessThread(ProcessThread thread) {
		m_thread = thread;
	}

	/**
	 * Shows the dialog, starts the thread and returns once the dialog is closed and the thread
	 * has ended.
	 */
	public void open() {
		// APPLICATION_MODAL blocks input to the other windows while the work runs.
		shell = new Shell(m_parent, SWT.DIALOG_TRIM | SWT.APPLICATION_MODAL);
		shell.setText("进度");
		shell.setLayout(new FormLayout());

		processMessageLabel = new Label(shell, SWT.NONE);
		FormData d = new FormData();
		d.top = new FormAttachment(0, 10);
		d.left = new FormAttachment(0, 10);
		d.right = new FormAttachment(100, -10);
		processMessageLabel.setLayoutData(d);

		progressBar = new ProgressBar(shell, SWT.HORIZONTAL | SWT.SMOOTH);
		progressBar.setMinimum(0);
		// The range 0 to 100 matches the percentages threads pass to update.
		progressBar.setMaximum(100);
		d = new FormData();
		d.top = new FormAttachment(processMessageLabel, 10);
		d.left = new FormAttachment(0, 10);
		d.right = new FormAttachment(100, -10);
		progressBar.setLayoutData(d);

		// Closing by hand while the thread works only marks the dialog; ProcessThread.update then
		// stops the thread and closes the shell itself.
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// This cancels only while the thread runs and the bar is not full. Otherwise the
				// close goes through.
				if (!isClosed && m_thread != null && m_thread.isAlive()
						&& progressBar.getSelection() < progressBar.getMaximum()) {
					isClosed = true;
					processMessageLabel.setText("正在取消...");
					// doit = false keeps the shell open until the thread sees isClosed.
					event.doit = false;
				}
			}
		});

		if (m_cover_control != null) {
			// Control bounds are relative to the parent, and map turns them into the display
			// coordinates the shell uses.
			shell.setBounds(display.map(m_cover_control.getParent(), null, m_cover_control.getBounds()));
		} else {
			Rectangle parentBounds = m_parent.getBounds();
			// Centres a 400x120 dialog on the parent. For example, a parent at x=100 with width
			// 800 puts the dialog at x=300.
			shell.setBounds(parentBounds.x + (parentBounds.width - 400) / 2,
					parentBounds.y + (parentBounds.height - 120) / 2, 400, 120);
		}
		shell.open();

		// The thread starts only after the widgets exist, so its first update finds them.
		if (m_thread != null)
			m_thread.start();
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}
		// The thread may still be finishing after its last update closed the shell; its
		// syncExec calls need this loop to run.
		while (m_thread != null && m_thread.isAlive()) {
			if (!display.readAndDispatch()) {
				try {
					// This waits at most 20 ms instead of calling display.sleep, which would not
					// wake when the thread ends without posting an event.
					m_thread.join(20);
				} catch (InterruptedException ex) {
					// An interrupt stops the wait and returns.
					break;
				}
			}
		}
	}
}
