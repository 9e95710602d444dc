/*
 * Turns a keyword array into content proposals: getProposals takes the text left of the cursor and
 * keeps, in array order, each keyword that starts with it, ignoring case; setProposals replaces
 * the array.
 */
package org.sf.pkb.gui.mainscreen.autocompletekeywords;

import java.util.ArrayList;

import org.eclipse.jface.fieldassist.ContentProposal;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.jface.fieldassist.IContentProposalProvider;

/**
 * Proposes the keywords that start with the typed text, case ignored.
 */
public class AutocompleteContentProposalProvider implements IContentProposalProvider {

    private String[] proposals;

    /**
     * A null array means no proposals yet.
     */
    public AutocompleteContentProposalProvider(String[] proposals) {
        setProposals(proposals);
    }

    public void setProposals(String[] proposals) {
        this.proposals = (proposals == null) ? new String[0] : proposals;
    }

    public IContentProposal[] getProposals(String contents, int position) {
        // The position is capped at the text length; for "SWx" at 2 the prefix is "sw", so
        // "Swordfish" matches, and an empty prefix matches every keyword.
        String typed = contents.substring(0, Math.min(position, contents.length())).toLowerCase();
        ArrayList<IContentProposal> result = new ArrayList<IContentProposal>();
        for (String proposal : proposals) {
            if (proposal.toLowerCase().startsWith(typed)) {
                result.add(new ContentProposal(proposal));
            }
        }
        return result.toArray(new IContentProposal[result.size()]);
    }
}
