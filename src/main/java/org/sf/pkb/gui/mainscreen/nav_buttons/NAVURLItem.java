package org.sf.pkb.gui.mainscreen.nav_buttons;

/**
 * A web page in the navigation history.
 */
public class NAVURLItem extends NAVItem {
	private String url;

	/**
	 * The address is stored as given; nothing here checks it.
	 */
	public NAVURLItem(String url) {
		this.url = url;
	}

	public String getURL() {
		return url;
	}
}
