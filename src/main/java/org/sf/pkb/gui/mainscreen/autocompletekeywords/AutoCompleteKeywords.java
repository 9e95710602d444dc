/*
 * Attaches keyword autocompletion to an SWT Text field, with proposals taken from
 * SearchIndexHelper.getTerms(). The constructor creates the provider, loads the terms into it,
 * then wraps the field in a ContentProposalAdapter. The popup opens on Ctrl+Space or when a
 * letter, digit, space or backspace is typed. resetProposals reloads the terms later, and
 * setEnabled turns the popup on or off. With a null Text the constructor returns at once and
 * provider and adapter stay null.
 */
package org.sf.pkb.gui.mainscreen.autocompletekeywords;

import org.eclipse.jface.bindings.keys.KeyStroke;
import org.eclipse.jface.fieldassist.ContentProposalAdapter;
import org.eclipse.jface.fieldassist.TextContentAdapter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.db.SearchIndexHelper;

public class AutoCompleteKeywords  {

    protected Text text = null;
    
    protected AutocompleteContentProposalProvider provider = null;

    protected ContentProposalAdapter adapter = null;

    protected char[] getAutoactivationChars()
    {
        String lowercaseLetters = "abcdefghijklmnopqrstuvwxyz"; //$NON-NLS-1$
        String uppercaseLetters = lowercaseLetters.toUpperCase();
        String numbers = "0123456789"; //$NON-NLS-1$
        String space = " "; //$NON-NLS-1$
        // Backspace too, so erasing a character also reopens the proposal popup.
        String delete = new String(new char[] { SWT.BS });

        String allChars = lowercaseLetters + uppercaseLetters + numbers + delete + space;
        return allChars.toCharArray();
    }

    protected KeyStroke getActivationKeystroke()
    {
        return KeyStroke.getInstance(SWT.CTRL, ' ');
    }
    
    protected AutocompleteContentProposalProvider getContentProposalProvider(String[] proposals)
    {
        // Subclasses can override this to supply another provider; it gets null here because
        // resetProposals fills in the terms right after.
        return new AutocompleteInputContentProposalProvider(proposals);
    }
    
    public void resetProposals()
    {
        provider.setProposals(SearchIndexHelper.getTerms());
    }
    
    public void setEnabled(boolean bool)
    {
        adapter.setEnabled(bool);
    }
    
    public AutoCompleteKeywords(Text text)
    {
        if(text == null)
            return;
        this.text = text;
        
        provider = this.getContentProposalProvider(null);
        // The provider must exist and hold terms before the adapter below is built around it.
        resetProposals();
        
        adapter = new ContentProposalAdapter(text, new TextContentAdapter(), provider, getActivationKeystroke(), getAutoactivationChars());
        // Popup size in pixels: 200 wide, 270 high.
        adapter.setPopupSize(new Point(200, 270));
        
        // An accepted proposal replaces the whole field content rather than being inserted at the
        // caret.
        adapter.setProposalAcceptanceStyle(ContentProposalAdapter.PROPOSAL_REPLACE);
    }

}
