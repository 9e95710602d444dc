/*
 * Last page of the import wizard: it shows how many items were added and overwritten, keeps Finish
 * enabled and Next disabled. Going Back to item selection after an import reloads the current PKB
 * into the wizard data and clears the id map and finished flag. It then refills the selection
 * table, but only when the dialog has flagged a real Back press.
 */
package org.sf.pkb.gui.importpkb;

import java.util.ArrayList;
import java.util.HashMap;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.resources.Resources;

public class PageFinishImport extends WizardPage
{
	public static final String PAGE_NAME = "Finish import";

	private Label m_label;

	/** Set by the dialog while Back is pressed on this page. */
	boolean m_going_back = false;

	public PageFinishImport()
	{
		super(PAGE_NAME);
		this.setTitle(PAGE_NAME);
		this.setImageDescriptor(ImageDescriptor.createFromImage(Resources.IMAGE_IMPORT_WIZ));
		this.setDescription(PAGE_NAME);
	}

	public boolean isPageComplete()
	{
		return true;
	}

	public boolean canFlipToNextPage()
	{
		return false;
	}

	/**
	 * Going back to item selection reloads the current PKB and clears the import results, so a
	 * second import matches subjects against the updated contents. The dialog also asks for the
	 * previous page to enable Back; that leaves the results alone.
	 */
	public IWizardPage getPreviousPage()
	{
		IWizardPage prevPage = super.getPreviousPage();
		if (prevPage instanceof PageSelectItem && m_going_back)
		{
			m_going_back = false;
			WizardImport wizard = (WizardImport) getWizard();
			// re-load current PKB
			ArrayList<KnowledgeInfo> list = DBHelper.search("");
			HashMap<String, KnowledgeInfo> map = new HashMap<String, KnowledgeInfo>();
			for (int i=0; i<list.size(); ++i)
			{
				KnowledgeInfo info = list.get(i);
				map.put(info.getSubject(), info);
			}
			wizard.data.setCurrentPKB(map);
			wizard.data.resetOldNewIDMap();
			wizard.data.setFinished(false);
			// re-fill table
			((PageSelectItem) prevPage).fillTable();
		}
		return prevPage;
	}

	public void createControl(Composite parent)
	{
		Composite composite = new Composite(parent, SWT.NONE);
		FormData d = null;
		composite.setLayout(new FormLayout());
		int rowDistance = 5;
		int colDistance = 10;
		d = new FormData();
		// The label is pinned 5 pixels from the top and 10 from both sides, so it stretches with
		// the page width.
		d.top = new FormAttachment(0, rowDistance);
		d.left = new FormAttachment(0, colDistance);
		d.right = new FormAttachment(100, -colDistance);
		m_label = new Label(composite, SWT.LEFT);
		m_label.setText("Success.");
		m_label.setLayoutData(d);
		setControl(composite);
	}

	/**
	 * Builds the text from the counts the import saved, adding the plural s only for counts above
	 * 1. For example, 1 added and 3 overwritten give "You have successfully imported 1 new item
	 * and overwritten 3 existing items."
	 */
	public void updateSuccessMessage()
	{
		WizardImport wizard = (WizardImport) getWizard();
		String msg = "You have successfully ";
		if (wizard.data.getFinalCountAdded() > 0)
		{
			msg += "imported " + wizard.data.getFinalCountAdded() + " new item";
			if (wizard.data.getFinalCountAdded() > 1)
				msg += 's';
		}
		if (wizard.data.getFinalCountOverwrite() > 0)
		{
			if (wizard.data.getFinalCountAdded() > 0)
			{
				msg += " and ";
			}
			msg += "overwritten " + wizard.data.getFinalCountOverwrite() + " existing item";
			if (wizard.data.getFinalCountOverwrite() > 1)
				msg += 's';
		}
		msg += ".";
		m_label.setText(msg);
	}
}
