/*
 * Import wizard dialog that opens without blocking in test mode and blocking otherwise, and keeps
 * Enter from triggering a wizard button.
 */
package org.sf.pkb.gui.importpkb;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.sf.pkb.util.P;

public class ImportWizardDialog extends WizardDialog
{
	private Button m_fake_default_btn = null;

	public ImportWizardDialog(Shell parentShell, IWizard newWizard)
	{
		super(parentShell, newWizard);
		if (P.BOT.underTestMode())
		{
			setShellStyle(SWT.DIALOG_TRIM);
			setBlockOnOpen(false);
		}
		else
		{
			setBlockOnOpen(true);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent)
	{
		super.createButtonsForButtonBar(parent);
		// fake &default button
		m_fake_default_btn = new Button(parent, SWT.NONE);
		m_fake_default_btn.setVisible(false);
		m_fake_default_btn.setSize(0, 0);
	}

	@Override
	protected void backPressed()
	{
		// The flag is set before super.backPressed asks the page for its previous page, so
		// PageFinishImport can tell a real Back press apart.
		if (getCurrentPage() instanceof PageFinishImport)
			((PageFinishImport) getCurrentPage()).m_going_back = true;
		super.backPressed();
	}

	@Override
	public void updateButtons()
	{
		// super.updateButtons can make Next or Finish the default again, so the hidden button is
		// restored after it.
		super.updateButtons();
		getShell().setDefaultButton(m_fake_default_btn);
	}
}
