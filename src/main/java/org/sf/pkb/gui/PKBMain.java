/*
 * Starts the application. It fixes the data folder, loads preferences and builds the main shell
 * from the saved bounds, menu bar and MainScreen. It then runs the SWT event loop, and when the
 * shell is disposed it closes the database connection and shuts Derby down. The static shell field
 * is the parent of every message box below. When P.BOT.underTestMode() is true, the message and
 * question helpers call P.BOT instead of opening SWT boxes.
 */
package org.sf.pkb.gui;

import java.sql.DriverManager;
import java.sql.SQLException;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TrayItem;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.importpkb.ImportWizardDialog;
import org.sf.pkb.gui.importpkb.WizardImport;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.gui.PreferenceDialog.GlobalProperty;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.upgrade.Upgrade1ChangeContentToBlob;
import org.sf.pkb.util.P;

/**
 * 程序的入口: 主窗口, 菜单和消息框.
 */
public class PKBMain {
	public static Shell shell = null;

	private static TrayItem m_tray_item = null;

	/**
	 * Two arguments, the URL-encoded title and content, open the add mode with them.
	 */
	public static void main(String[] args) {
		// The data path is set here only when the system property is absent; otherwise it is left
		// untouched.
		if (System.getProperty("derby.system.home") == null)
			P.DIR.setPKBDataPath(P.DIR.getPKBBaseFile("data").getAbsolutePath());
		// The folder is created before preferences load; mkdirs does nothing when it already
		// exists.
		P.DIR.getPKBDataDir().mkdirs();
		// Preferences must be loaded before the shell is built, because the title and bounds come
		// from them.
		PreferenceDialog.loadProperties();

		final Display display = new Display();
		// Resources are created before the shell uses its images.
		Resources.create(display);

		shell = new Shell(display);
		shell.setText(PreferenceDialog.getProperty(PreferenceDialog.PKBProperty.rebrand_application_title));
		shell.setImages(new Image[] { Resources.IMAGE_PKB_16, Resources.IMAGE_PKB_24 });
		// A stored value that is not a number, such as "", falls back to the matching default.
		shell.setBounds(getIntProperty(GlobalProperty.retain_window_x, GlobalProperty.DEFAULT_retain_window_x),
				getIntProperty(GlobalProperty.retain_window_y, GlobalProperty.DEFAULT_retain_window_y),
				getIntProperty(GlobalProperty.retain_window_width, GlobalProperty.DEFAULT_retain_window_width),
				getIntProperty(GlobalProperty.retain_window_height, GlobalProperty.DEFAULT_retain_window_height));
		String maximized = PreferenceDialog.getProperty(GlobalProperty.retain_window_maximized);
		// An empty value means the default. Otherwise any text other than "true"
		// (case-insensitive) gives false.
		shell.setMaximized(maximized.length() == 0 ? GlobalProperty.DEFAULT_retain_window_maximized : Boolean.parseBoolean(maximized));
		shell.setLayout(new FillLayout());

		Composite composite = new Composite(shell, SWT.NONE);
		composite.setLayout(new StackLayout());
		// The menu bar is set before MainScreen builds its panels. The program arguments go on to
		// MainScreen.setup.
		setupMenu();
		MainScreen.setup(composite, args);
		MainScreen.show();

		shell.addListener(SWT.Iconify, new Listener() {
			public void handleEvent(Event event) {
				// Hiding in the tray happens only when the preference is exactly "true" and the
				// platform has a tray; otherwise the window just minimizes.
				if (PreferenceDialog.getProperty(GlobalProperty.minnimize_to_systray).compareTo("true") == 0
						&& display.getSystemTray() != null)
					minimizeToSystray(display);
			}
		});
		shell.addListener(SWT.Close, new Listener() {
			public void handleEvent(Event event) {
				// Every close passes through here, including the Exit menu item, which calls
				// shell.close.
				saveOnClose();
			}
		});

		shell.open();
		// The panels are laid out once the shell has its size on screen.
		shell.layout(true, true);
		try {
			// Upgrade failures are printed, and startup goes on into the event loop.
			Upgrade1ChangeContentToBlob.upgrade();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		while (!shell.isDisposed()) {
			if (!display.readAndDispatch())
				display.sleep();
		}

		// The shared connection is closed before the engine-wide shutdown URL is called.
		DBHelper.closeConnection();
		try {
			DriverManager.getConnection("jdbc:derby:;shutdown=true");
		} catch (SQLException ex) {
			// Derby reports a completed shutdown with this exception.
		}
		// Resources are disposed before the display they were created on.
		Resources.dispose();
		display.dispose();
	}

	/**
	 * A missing property also returns the default, since Integer.parseInt(null) throws
	 * NumberFormatException.
	 */
	private static int getIntProperty(String key, int defaultValue) {
		try {
			return Integer.parseInt(PreferenceDialog.getProperty(key));
		} catch (NumberFormatException ex) {
			return defaultValue;
		}
	}

	private static void setupMenu() {
		Menu menuBar = new Menu(shell, SWT.BAR);
		shell.setMenuBar(menuBar);
		MenuItem fileItem = new MenuItem(menuBar, SWT.CASCADE);
		fileItem.setText("文件");
		Menu fileMenu = new Menu(shell, SWT.DROP_DOWN);
		fileItem.setMenu(fileMenu);

		MenuItem item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText("导入...");
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new ImportWizardDialog(shell, new WizardImport()).open();
			}
		});
		P.BOT.register(item, P.BOT.MENU_File_import);

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText("导出...");
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				DirectoryDialog dialog = new DirectoryDialog(shell);
				dialog.setMessage("请选择导出目录.");
				String dir = dialog.open();
				if (dir != null) {
					ProgressBarDialog pb = new ProgressBarDialog(shell);
					// The export thread and the dialog share one ProgressBarDialog. open blocks
					// until the dialog is closed and the thread has ended.
					pb.registerProcessThread(new ExportThread(100, pb, dir));
					pb.open();
				}
			}
		});

		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText("备份...");
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// The Backup item goes through Upgrade1ChangeContentToBlob.backupBeforeUpgrade,
				// not BackupThread.
				Upgrade1ChangeContentToBlob.backupBeforeUpgrade();
			}
		});

		new MenuItem(fileMenu, SWT.SEPARATOR);
		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText("首选项...");
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				new PreferenceDialog(shell).open();
			}
		});

		new MenuItem(fileMenu, SWT.SEPARATOR);
		item = new MenuItem(fileMenu, SWT.PUSH);
		item.setText("退出");
		item.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Closing the shell fires the SWT.Close listener, so leaving by menu also saves
				// the window state.
				shell.close();
			}
		});
	}

	/**
	 * Hides the window behind a tray icon; clicking the icon brings the window back.
	 */
	private static void minimizeToSystray(Display display) {
		// The tray item is made on the first minimize and reused afterwards, so only one icon ever
		// exists.
		if (m_tray_item == null) {
			m_tray_item = new TrayItem(display.getSystemTray(), SWT.NONE);
			m_tray_item.setImage(Resources.IMAGE_PKB_16);
			m_tray_item.setToolTipText(shell.getText());
			Listener restore = new Listener() {
				public void handleEvent(Event event) {
					m_tray_item.setVisible(false);
					shell.setVisible(true);
					shell.setMinimized(false);
					// forceActive brings the restored window to the front, not just back on
					// screen.
					shell.forceActive();
				}
			};
			m_tray_item.addListener(SWT.Selection, restore);
			// Both events restore the window, so a single or a double click on the icon works.
			m_tray_item.addListener(SWT.DefaultSelection, restore);
		}
		shell.setVisible(false);
		m_tray_item.setVisible(true);
	}

	/**
	 * Keeps the window and panel sizes for the next start, the preferences and the category tree.
	 */
	private static void saveOnClose() {
		boolean maximized = shell.getMaximized();
		// The bounds are saved only in the normal state, so a maximized or minimized size never
		// overwrites the last normal one. The maximized flag is always saved.
		if (!maximized && !shell.getMinimized()) {
			Rectangle bounds = shell.getBounds();
			PreferenceDialog.setProperty(GlobalProperty.retain_window_x, Integer.toString(bounds.x));
			PreferenceDialog.setProperty(GlobalProperty.retain_window_y, Integer.toString(bounds.y));
			PreferenceDialog.setProperty(GlobalProperty.retain_window_width, Integer.toString(bounds.width));
			PreferenceDialog.setProperty(GlobalProperty.retain_window_height, Integer.toString(bounds.height));
		}
		PreferenceDialog.setProperty(GlobalProperty.retain_window_maximized, Boolean.toString(maximized));
		PreferenceDialog.setProperty(GlobalProperty.retain_left_panel_width, Integer.toString(MainScreen.getLeftPanelWidth()));
		PreferenceDialog.setProperty(GlobalProperty.retain_right_panel_width, Integer.toString(MainScreen.getRightPanelWidth()));
		// Preferences are written before the category tree saves itself.
		PreferenceDialog.saveProperties();
		MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().save();
	}

	public static void showErrorMessage(String message) {
		if (P.BOT.underTestMode()) {
			P.BOT.showMessageBox(shell, message, "错误", MessageDialog.ERROR);
			return;
		}
		MessageBox box = new MessageBox(shell, SWT.ICON_ERROR | SWT.OK);
		box.setText("错误");
		box.setMessage(message);
		box.open();
	}

	/**
	 * Shows the message in a small window that closes itself after a moment.
	 */
	public static void showSuccessMessage(String message) {
		if (P.BOT.underTestMode()) {
			P.BOT.showMessageBox(shell, message, "成功", MessageDialog.INFORMATION);
			return;
		}
		final MessageWindow window = new MessageWindow(shell, null, message);
		window.open();
		// The timer runs on the UI thread and closes the window after 1500 ms.
		shell.getDisplay().timerExec(1500, new Runnable() {
			public void run() {
				window.close();
			}
		});
	}

	/**
	 * Returns SWT.YES or SWT.NO.
	 */
	public static int showQuestionDialog(String message) {
		return showYesNo(message, "问题", SWT.ICON_QUESTION, MessageDialog.QUESTION);
	}

	/**
	 * Returns SWT.YES or SWT.NO.
	 */
	public static int showWarningDialog(String message) {
		return showYesNo(message, "警告", SWT.ICON_WARNING, MessageDialog.WARNING);
	}

	/**
	 * Outside test mode, the result is whatever MessageBox.open returns for the YES and NO
	 * buttons. In test mode it is P.BOT.showDialog's result.
	 */
	private static int showYesNo(String message, String title, int icon, int dialogKind) {
		if (P.BOT.underTestMode())
			return P.BOT.showDialog(shell, message, title, dialogKind);
		MessageBox box = new MessageBox(shell, icon | SWT.YES | SWT.NO);
		box.setText(title);
		box.setMessage(message);
		return box.open();
	}
}
