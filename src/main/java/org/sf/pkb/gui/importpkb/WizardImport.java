/*
 * Runs the import as a three-page wizard around one shared WizardData. On finish, or on a
 * confirmed cancel, it removes any folder extracted from a backup zip. If anything was added or
 * overwritten, it also refreshes the keyword completion, the search results and the knowledge
 * tree.
 */
package org.sf.pkb.gui.importpkb;

import java.io.File;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.swt.SWT;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.RestoreThread;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.kevent.PKBEvent;

public class WizardImport extends Wizard {
	public WizardData data = new WizardData();

	public WizardImport() {
		super();
		setWindowTitle("导入向导");
		addPage( new PageSelectSource() );
		PageSelectItem pageSelectItem = new PageSelectItem();
		addPage( pageSelectItem );
		PageFinishImport pageFinishImport = new PageFinishImport();
		addPage( pageFinishImport );
	}

	/**
	 * Acts only for zip sources and only when the DB location ends in db. It deletes that folder,
	 * then also the enclosing folder when the parent is named data and the grandparent starts with
	 * pkb_temp, which matches the path PageSelectSource builds.
	 */
	private void cleanup() {
		if(data.getDataSourceType()==WizardData.IMPORT_SRC_PKB_ZIP) {
			String tmpDir = data.getDBLocation();
			try {
				if(tmpDir.trim().length()>0 && tmpDir.endsWith("db")) {
					File file = new File(tmpDir);
					RestoreThread.deleteDirectory(file);
					File dataDir = file.getParentFile();
					if(dataDir.getName().endsWith("data")) {
						File pkbTempDir = dataDir.getParentFile();
						if(pkbTempDir.getName().startsWith("pkb_temp"))
							RestoreThread.deleteDirectory(pkbTempDir);
					}
				}
			} catch(Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	@Override
	public boolean performFinish() {
		cleanup();
		// refresh
		if(data.isRefreshNeeded()) {
			MainScreen.Widget.getKnowledgeNavPanel().refreshAutoCompleteKeywords();
			PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
			PKBEvent.fireEvent(PKBEvent.KN_TreeView,PKBEvent.EV_REFRESH,false);
		}
		
		return true;
	}
	
	@Override
	public boolean performCancel() {
		// Any answer other than Yes returns false, which keeps the wizard open with nothing
		// cleaned up.
		int response = PKBMain.showQuestionDialog("您确定要取消?");
		if ( response != SWT.YES )
			return false;

		cleanup();
		// refresh
		if(data.isRefreshNeeded()) {
			MainScreen.Widget.getKnowledgeNavPanel().refreshAutoCompleteKeywords();
			PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
			PKBEvent.fireEvent(PKBEvent.KN_TreeView,PKBEvent.EV_REFRESH,false);
		}
		
		return true;
	}
	
	@Override
	public boolean canFinish() {
		// Finish is enabled only after the shared data has been marked finished.
		if(data.isFinished()) return true;
		else return false;
	}
}
