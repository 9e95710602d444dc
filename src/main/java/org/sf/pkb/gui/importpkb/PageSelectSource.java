/*
 * Drives the first page of the import wizard. The user picks a source kind and a location, and
 * pressing Next turns that choice into a database directory stored in the shared WizardData. A
 * backup zip is unpacked into a fresh folder under the system temp directory, while a directory is
 * matched against three known layouts. The page then runs GetListFromPKBThread behind a progress
 * dialog to load the importable items, records the subjects already in the current knowledge base,
 * and fills the next page's table. Any failure shows a message and returns null, which keeps the
 * wizard on this page.
 */
package org.sf.pkb.gui.importpkb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.BackupThread;
import org.sf.pkb.gui.Hyperlink;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.ProgressBarDialog;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;
import org.sf.pkb.util.io.FileUtil;

public class PageSelectSource extends WizardPage {
	public final static String PAGE_NAME = "选择导入源";
	
	public PageSelectSource() {
		super(PAGE_NAME);
		setTitle(PAGE_NAME);
		setImageDescriptor(ImageDescriptor.createFromImage(Resources.IMAGE_IMPORT_WIZ));
	}
	
	/**
	 * The order matters here: the combo gets a blank first item, so these two land at indices 1
	 * and 2, which must equal WizardData.IMPORT_SRC_PKB_ZIP and IMPORT_SRC_PKB_DIR.
	 */
	private static String[] IMPORT_SOURCE = {"PKB backup file", "PKB directory"};
	private Combo m_selectSource;
	private Text m_locationTxt;
	/**
	 * Empty area below the warning row; the progress dialogs for loading and for backup use it as
	 * their cover control.
	 */
	private Composite m_dlg_zone;

	/**
	 * Works together with canFlipToNextPage below: Next is always enabled, and the checks run in
	 * getNextPage instead, which returns null to keep the user on this page.
	 */
	@Override
	public boolean isPageComplete() {
		return (false);
	}
	
	@Override
	public boolean canFlipToNextPage() {
		return (true);
	}
	
	/**
	 * Compares canonical paths, so ".", ".." and links are resolved before the check. The
	 * separator on the prefix keeps a sibling from matching: with base /tmp/pkb_temp1/data, the
	 * target /tmp/pkb_temp1/data/db/seg0 passes, but /tmp/pkb_temp1/database fails even though it
	 * shares the raw prefix.
	 */
	private static boolean isInsideDir(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}
	
	/**
	 * True only when parent is a directory holding a direct child with exactly this name
	 * (case-sensitive comparison, no recursion); null, empty or non-directory input gives false.
	 */
	private boolean hasFileOrDir(File parent, String sub) throws Exception {
		if(parent==null || sub==null || sub.length()==0)
			return false;
		if(!parent.isDirectory())
			return false;
		File[] list = parent.listFiles();
		for(int i=0;i<list.length;i++) {
			File file = list[i];
			if(file.getName().compareTo(sub)==0)
				return true;
		}
		return false;
	}
	
	public IWizardPage getNextPage() {
		int index = m_selectSource.getSelectionIndex();
		// 0 - not selected
		if(index <1) {
			PKBMain.showErrorMessage( "请选择一个导入源." );
			return null;
		}
		if(m_locationTxt.getText().length()==0) {
			PKBMain.showErrorMessage( "请选择位置." );
			return null;
		}
		WizardImport wizard = (WizardImport)getWizard();
		// The combo index is stored directly as the source type, which relies on the alignment
		// described at IMPORT_SOURCE.
		wizard.data.setDataSourceType(index);
		// Everything derived from an earlier attempt is cleared, so going Back and Next again does
		// not reuse an old DB location, list or ID map. The null list also lets the emptiness
		// check further down catch a failed load.
		wizard.data.setDBLocation("");
		wizard.data.setDataSourceLocation(m_locationTxt.getText());
		wizard.data.setList(null);
		wizard.data.resetOldNewIDMap();
		
		if(index==WizardData.IMPORT_SRC_PKB_ZIP) {
			String zipFilePath = wizard.data.getDataSourceLocation();
			File tempDir = null;
			ZipFile zf = null;
			try {
				zf = new ZipFile(zipFilePath);
				String sysTempPath = System.getProperty("java.io.tmpdir");
				sysTempPath = FileUtil.normalizePath(sysTempPath, true);
				// Builds <temp>pkb_temp<millis>/data/. WizardImport.cleanup later finds the db
				// folder inside it by walking up through data to a name starting with pkb_temp, so
				// this shape must stay.
				String tempDirStr = sysTempPath + "pkb_temp" +
					Long.toString(System.currentTimeMillis()) + File.separator + "data" + File.separator;
				tempDir = new File(tempDirStr);
				// mkdirs returns false when the folder already exists as well as when creation
				// fails, so a second run within the same millisecond also stops here.
				if (!tempDir.mkdirs()) {
					throw new Exception(
							"不能创建一个临时路径: " + tempDir.getAbsolutePath());
				}
				Enumeration<?> zipEnum = zf.entries();
				byte[] buffer = new byte[4096];
				while (zipEnum.hasMoreElements()) {
					ZipEntry item = (ZipEntry) zipEnum.nextElement();
					if (item.isDirectory()) {
						File newdir = new File(tempDirStr+FileUtil.normalizePath(item.getName()));
						// Each entry name is checked against the temp folder before anything is
						// created; an entry such as ../x resolves outside it and aborts the whole
						// extraction.
						if (!isInsideDir(tempDir, newdir)) {
							throw new Exception("无效的压缩条目: " + item.getName());
						}
						newdir.mkdirs();
					} else {
						// 检查是否存在这样的文件夹
						String newfile = tempDirStr+FileUtil.normalizePath(item.getName());
						if (!isInsideDir(tempDir, new File(newfile))) {
							throw new Exception("无效的压缩条目: " + item.getName());
						}
						// Creates the file's parent folders first, since a zip may list files
						// without separate directory entries for their folders.
						int pos = newfile.lastIndexOf(File.separator);
						if(pos>=0) {
							String newfileDir = newfile.substring(0, pos);
							if(newfileDir.length()>=0) {
								File newdir = new File(newfileDir);
								if(!newdir.exists())
									newdir.mkdirs();
							}
						}
						// 是文件
						InputStream is = zf.getInputStream(item);
						// 复制
						FileOutputStream fos = new FileOutputStream(newfile);
						int byteCount = 0;
						// 缓冲区保存
						while ((byteCount = is.read(buffer)) >= 0) {
							fos.write(buffer, 0, byteCount);
						}
						// 关闭流
						is.close();
						fos.flush();
						fos.close();
					}
				}
				zf.close();
				// The DB location becomes the canonical temp path plus db, with a separator added
				// only when the path does not already end in one.
				tempDirStr = tempDir.getCanonicalPath();
				if(tempDirStr.endsWith("/") || tempDirStr.endsWith("\\"))
					wizard.data.setDBLocation(tempDirStr+"db");
				else
					wizard.data.setDBLocation(tempDirStr+File.separator+"db");
			} catch (Exception ex) {
				ex.printStackTrace();
				// Also closes the entry stream being read.
				try {
					if (zf != null) zf.close();
				} catch (Exception ex1) {
				}
				PKBMain.showErrorMessage("处理文件错误 "+zipFilePath);
				return null;
			}
		} else if(index==WizardData.IMPORT_SRC_PKB_DIR) {
			String location = wizard.data.getDataSourceLocation();
			try {
				File locationDir = new File(location);
				// Three layouts are tried in order and the first match wins. A path ending in db
				// that holds seg0 is used as is; one ending in data that holds db gets db
				// appended; any folder holding pkb.jar gets data/db appended, so /home/u/pkb
				// becomes /home/u/pkb/data/db. The endsWith tests are plain string suffix checks.
				if(location.endsWith("db") && hasFileOrDir(locationDir, "seg0")) {
					// is a db
					wizard.data.setDBLocation(location);
				} else if(location.endsWith("data") && hasFileOrDir(locationDir, "db")) {
					// is a data dir
					if(location.endsWith("/") || location.endsWith("\\"))
						wizard.data.setDBLocation(location+"db");
					else
						wizard.data.setDBLocation(location+File.separator+"db");
				} else if(hasFileOrDir( locationDir,"pkb.jar")) {
					// has pkb jar
					if(location.endsWith("/") || location.endsWith("\\"))
						wizard.data.setDBLocation(location + "data"+File.separator + "db");
					else
						wizard.data.setDBLocation(location+ File.separator + "data"+File.separator + "db");
				} else {
					PKBMain.showErrorMessage("目录不包含EKB数据库.");
					return null;
				} 
			} catch (Exception ex) {
				ex.printStackTrace();
				PKBMain.showErrorMessage("目录不包含任何EKB数据库.");
				return null;
			}
		}
		
		// Get list from the data base
		try {
			// The dialog runs the loader thread, which fills the list in the shared data.
			// Exceptions are only printed; a failed load still shows up in the check below because
			// the list was reset to null earlier.
			ProgressBarDialog pb = new ProgressBarDialog(getShell());
			pb.setCoverControl(m_dlg_zone);
			pb.registerProcessThread(new GetListFromPKBThread(100, pb, wizard.data));
			pb.open();
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		
		if(wizard.data.getList() == null || wizard.data.getList().size() == 0) {
			PKBMain.showErrorMessage( "没有导入.");
			return null;
		}

		// record current PKB
		if(wizard.data.getCurrentPKB() == null) {
			ArrayList<KnowledgeInfo> list = DBHelper.search("");
			HashMap<String, KnowledgeInfo> map = new HashMap<String, KnowledgeInfo>();
			for(int i=0;i<list.size();i++) {
				KnowledgeInfo info = list.get( i );
				map.put( info.getSubject(), info );
			}
			wizard.data.setCurrentPKB(map);
		}
		
		// In WizardImport's page order the next page is the item selection page, whose table is
		// refilled from the list just loaded.
		IWizardPage nextPage = super.getNextPage();
		if(nextPage instanceof PageSelectItem){
			((PageSelectItem)nextPage).fillTable();
		}
		return nextPage;
	}

	/**
	 * Builds a FormLayout from top to bottom, each row attached to the widget above it: source
	 * combo, location field with browse button, backup warning and link, then the empty progress
	 * area.
	 */
	@Override
	public void createControl(final Composite parent) {
		final Composite composite = new Composite(parent, SWT.NONE);

		FormData d = null;

		composite.setLayout(new FormLayout());

		int rowDistance = 5;
		int colDistance = 10;
		
		d = new FormData();
		d.top = new FormAttachment(0, rowDistance);
		d.left = new FormAttachment(0, colDistance);
		Label label1 = new Label(composite, SWT.LEFT);
		label1.setText("选择导入路径:");
		label1.setLayoutData(d);

		d = new FormData();
		d.top = new FormAttachment(0, rowDistance);
		d.left = new FormAttachment(label1, colDistance);
		m_selectSource = new Combo(composite, SWT.DROP_DOWN|SWT.READ_ONLY);
		// This blank entry at index 0 means nothing is chosen; both getNextPage and the browse
		// button treat any index below 1 as unselected.
		m_selectSource.add( "" );
		for(int i=0;i<IMPORT_SOURCE.length;i++)
			m_selectSource.add( IMPORT_SOURCE[i] );
		m_selectSource.setLayoutData(d);

		d = new FormData();
		d.top = new FormAttachment(m_selectSource, rowDistance);
		d.left = new FormAttachment(0, colDistance);
		Label label2 = new Label(composite, SWT.LEFT);
		label2.setText("位置:");
		label2.setLayoutData(d);
		
		d = new FormData();
		d.top = new FormAttachment(m_selectSource, rowDistance);
		d.left = new FormAttachment(label1, colDistance);
		d.right = new FormAttachment(100, -70);
		m_locationTxt = new Text(composite, SWT.SINGLE|SWT.BORDER );
		m_locationTxt.setLayoutData( d );
		
		d = new FormData();
		d.top = new FormAttachment(m_selectSource, rowDistance-1);
		d.left = new FormAttachment(m_locationTxt, colDistance);
		final Button browseBtn = new Button(composite, SWT.PUSH );
		browseBtn.setText( " 浏览 ");
		browseBtn.setLayoutData(d);

		// select file listener
		browseBtn.addSelectionListener( new SelectionAdapter() {
			@Override
			public void widgetSelected( SelectionEvent e ) {
				// Opens the chooser that fits the chosen source and copies a non-blank result into
				// the location field; a cancelled dialog leaves the field unchanged.
				int index = m_selectSource.getSelectionIndex();
				if(index<1) {
					PKBMain.showErrorMessage( "请选择一个导入源." );
					return;
				}
				switch(index) {
					case WizardData.IMPORT_SRC_PKB_ZIP:{
						// In test mode, an input dialog from P.BOT supplies the path instead of
						// the native file dialog.
						if (P.BOT.underTestMode())
			            {
			            	String fileName = P.BOT.showInputDialog(composite.getShell(), "", "");
			    			if(fileName!=null && fileName.trim().length()>0)
			    				m_locationTxt.setText( fileName );
			            }
			            else {
							FileDialog fileDlg = new FileDialog( composite.getShell(),SWT.OPEN);
							fileDlg.setText("请选择EKB备份文件");
							fileDlg.setFilterNames(new String[] { "Zip Files", "All Files (*.*)"});
							fileDlg.setFilterExtensions(new String[] { "*.zip", "*.*" });

							String fileName = fileDlg.open();
							if(fileName!=null && fileName.trim().length()>0)
								m_locationTxt.setText( fileName );
			            }
					}
					break;
					case WizardData.IMPORT_SRC_PKB_DIR:{
						DirectoryDialog dirDlg = new DirectoryDialog( composite.getShell(), SWT.OPEN);
						dirDlg.setMessage("请选择EKB目录.");
						// Starts the directory dialog at whatever the location field currently
						// holds.
						dirDlg.setFilterPath( m_locationTxt.getText() );
						String dirName = dirDlg.open();
						if(dirName!=null && dirName.trim().length()>0)
							m_locationTxt.setText( dirName );
					}
					break;
					default: break;
				}// end of switch
				
			}});

		// combox event: any selection change will select file.
		m_selectSource.addSelectionListener( new SelectionListener(){

			public void widgetDefaultSelected( SelectionEvent e ) {
				// Forwarding a synthetic Selection event to the browse button means that picking a
				// source opens the matching chooser straight away. Picking the blank entry only
				// shows the error message.
				Event event = new Event();
				event.type = SWT.Selection;
				event.widget = browseBtn;
				browseBtn.notifyListeners(SWT.Selection, event);
				e.doit = false;
			}

			public void widgetSelected( SelectionEvent e ) {
				Event event = new Event();
				event.type = SWT.Selection;
				event.widget = browseBtn;
				browseBtn.notifyListeners(SWT.Selection, event);
				e.doit = false;
			}});
		
		// protect your knowledge base
		Label labelWarningImg = new Label(composite, SWT.LEFT);
		labelWarningImg.setImage( Resources.IMAGE_WARNING );
		d = new FormData();
		d.top = new FormAttachment(m_locationTxt, rowDistance*2-2);
		d.left = new FormAttachment(0, colDistance);
		labelWarningImg.setLayoutData(d);

		Label labelWarningTxt1 = new Label(composite, SWT.LEFT);
		labelWarningTxt1.setText("保护您的知识库" );
		d = new FormData();
		d.top = new FormAttachment(m_locationTxt, rowDistance*2);
		d.left = new FormAttachment(labelWarningImg, colDistance/2);
		labelWarningTxt1.setLayoutData(d);

		// Hyper link
		final Hyperlink link = new Hyperlink(composite, SWT.NO_FOCUS);
		link.setText("请在导入前点击这里备份"); 
		link.addListener(SWT.Selection, new Listener(){public void handleEvent(Event event){
			// Asks for a target zip, confirms before overwriting an existing file, saves the
			// knowledge tree, and then runs BackupThread behind a progress dialog.
			FileDialog dialog = new FileDialog(composite.getShell(), SWT.SAVE);
			Calendar cal = Calendar.getInstance();
			int year = cal.get(Calendar.YEAR);
			// Calendar.MONTH is zero-based, hence the +1. Month and day are padded to two digits,
			// so month 3 and day 7 put 0307 after the year in the file name.
			int month = cal.get(Calendar.MONTH)+1;
			int day = cal.get(Calendar.DAY_OF_MONTH);
			dialog.setFileName("backup_pkb_before_import_"+year+(month<10?("0"+month):(""+month))+(day<10?("0"+day):(""+day))+".zip");
			dialog.setFilterNames(new String[] { "Zip Files", "All Files (*.*)"});
			dialog.setFilterExtensions(new String[] { "*.zip", "*.*" });
			String fileName = dialog.open();
			if(fileName!=null && fileName.trim().length()>0) {
				File file = new File(fileName);
				if(file.exists()) {
					MessageBox messageBox = new MessageBox( composite.getShell(), SWT.ICON_QUESTION|SWT.YES|SWT.NO);
					messageBox.setMessage( "文件已经存在，您想替换吗?" );
					messageBox.setText( "备份" );
					int response = messageBox.open();
					if ( response != SWT.YES ) {
						return;
					}
				}
				// save all changes first
				MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().save();
				
				// The tree is saved just above, so its unsaved edits are written before the backup
				// thread starts.
				try {
					ProgressBarDialog pb = new ProgressBarDialog(composite.getShell());
					pb.setCoverControl(m_dlg_zone);
					pb.registerProcessThread(new BackupThread(100, pb, fileName));
					pb.open();
				} catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}});
		d = new FormData();
		d.top = new FormAttachment(m_locationTxt, rowDistance*2);
		d.left = new FormAttachment(labelWarningTxt1, 2);
		link.setLayoutData(d);
		
		// Created after the listeners above, which read m_dlg_zone only when they fire; by then it
		// has been set.
		m_dlg_zone = new Composite( composite, SWT.NONE);
		d = new FormData();
		d.top = new FormAttachment(labelWarningImg, rowDistance);
		d.left = new FormAttachment( 0, colDistance );
		d.right = new FormAttachment( 100, -colDistance );
		d.height = 180;
		m_dlg_zone.setLayoutData(d);
		
		// set helper
		P.BOT.register( m_selectSource, P.BOT.WIZARDimport_PAGEselectSource_selectSource );
		setControl(composite);
	}
}
