/*
 * Base for background work shown in a ProgressBarDialog: run calls process, which subclasses
 * override, and process reports through update. update runs on the dialog's UI thread via
 * syncExec, so the worker blocks until the label and bar are set. Reaching max, or a dialog
 * flagged closed, triggers a 1.5 second pause and closes the shell, setting shouldStop if the user
 * closed it.
 */
package org.sf.pkb.gui;

/**
 * 后台执行的线程.
 */
public class ProcessThread extends Thread
{
	private int max = 0;
	/**
	 * Set on the UI thread inside update and read by the worker, hence volatile.
	 */
	private volatile boolean shouldStop = false;
	private ProgressBarDialog dialog;
	
	public ProcessThread()
	{
		max = 100;
	}
	
	public ProcessThread(int max, ProgressBarDialog dialog)
	{
		this.max = max;
		this.dialog = dialog;
	}
	
	public void update(final String message, final int progress)
	{
		// Once the display is disposed no further updates are posted.
		if(dialog.display.isDisposed())	
			return;
		
		dialog.display.syncExec(new Runnable()
		{
			public void run()
			{
				if(dialog.progressBar.isDisposed())
					return;
				dialog.processMessageLabel.setText(message);
				dialog.progressBar.setSelection(progress);
				if(progress == max || dialog.isClosed)
				{
					try
					{
						// This pause runs on the UI thread, so the dialog stays frozen while the
						// final message is visible.
						Thread.sleep(1500);
					}
					catch(Exception ex)
					{
						ex.printStackTrace();
					}
					if(dialog.isClosed)
						shouldStop = true;
					dialog.shell.close();
				}
			}
		});
	}
	
	public void process()
	{
		for(int i = 1; i <= max; i++)
		{
			try
			{
				//just for test
				Thread.sleep((long) (Math.random() * 100));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			update("step " + i, i);
			if(shouldStop) //exit when the user cancel the progress
				break;
		}
	}
	
	public void run()
	{
		process();
	}
}
