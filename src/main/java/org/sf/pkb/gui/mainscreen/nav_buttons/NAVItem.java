package org.sf.pkb.gui.mainscreen.nav_buttons;

/**
 * 	PKB item
 * 	URL
 */

public abstract class NAVItem {
	
}
