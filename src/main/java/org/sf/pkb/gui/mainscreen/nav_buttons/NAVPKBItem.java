/*
 * Holds a knowledge item's id, fixed once built, and its subject, which setSubject can change so a
 * history entry follows a rename.
 */
package org.sf.pkb.gui.mainscreen.nav_buttons;

/**
 * A knowledge item in the navigation history.
 */
public class NAVPKBItem extends NAVItem {
	private int id;
	private String subject;

	public NAVPKBItem(int id, String subject) {
		this.id = id;
		this.subject = subject;
	}

	public int getId() {
		return id;
	}

	public String getSubject() {
		return subject;
	}

	public void setSubject(String subject) {
		this.subject = subject;
	}
}
