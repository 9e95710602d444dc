/*
 * Concrete provider that hands its proposals to AutocompleteContentProposalProvider and adds
 * nothing of its own.
 */
package org.sf.pkb.gui.mainscreen.autocompletekeywords;

public class AutocompleteInputContentProposalProvider extends
        AutocompleteContentProposalProvider {

    public AutocompleteInputContentProposalProvider(String[] proposals) {
        super(proposals);
    }

}
