/*
 * Loads the plug-in's SWT images from files in the same package as this class and frees them
 * again. The public static fields are global state shared by the rest of the program: create fills
 * each one from a classpath resource bound to the given Display, and dispose releases each one
 * that is set and puts it back to null. The fields stay null until create runs, so create must be
 * called before any field is read, and dispose once the images are no longer shown.
 */
package org.sf.pkb.resources;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

/**
 * Image resources of PKB plug-in.
 * 
 *         
 */
public class Resources {
	/**
	 * Holds null before create runs and after dispose, so code that reads it outside that window
	 * gets null.
	 */
	public static Image IMAGE_ADD = null;
	public static Image IMAGE_CATEGORY_CLOSED = null;
	public static Image IMAGE_CATEGORY_OPEN = null;
	
	public static Image IMAGE_DELETE = null;
	public static Image IMAGE_EDIT = null;
	public static Image IMAGE_HELP = null;
	public static Image IMAGE_IMPORT_WIZ = null;
	public static Image IMAGE_KNOWLEDGE_ITEM = null;
	public static Image IMAGE_NAV_BACKWARD = null;
	public static Image IMAGE_NAV_FORWARD = null;
	public static Image IMAGE_PKB = null;
	
	public static Image IMAGE_PKB_24 = null;
	public static Image IMAGE_PKB_16 = null;
	
	public static Image IMAGE_RETURN = null;
	public static Image IMAGE_RUN = null;

	public static Image IMAGE_SAVE = null;
	public static Image IMAGE_THIN_DOWN_ARROW = null;	
	public static Image IMAGE_WARNING = null;
	
	/**
	 * Loads all the resources of PKB.
	 * 
	 * @param display
	 */
	public static void create(Display display) {
		// Relative names resolve against the package of Resources, so each image file must sit
		// beside this class on the classpath. If one stream cannot be opened, the constructor
		// throws: the fields assigned above it already hold images and those below keep their old
		// values.
		IMAGE_ADD = new Image(display, Resources.class.getResourceAsStream("add.gif"));
		IMAGE_CATEGORY_CLOSED = new Image(display, Resources.class.getResourceAsStream("category_closed.gif"));
		IMAGE_CATEGORY_OPEN = new Image(display, Resources.class.getResourceAsStream("category_open.gif"));
		
		IMAGE_DELETE = new Image(display, Resources.class.getResourceAsStream("delete.gif"));
		IMAGE_EDIT = new Image(display, Resources.class.getResourceAsStream("edit.gif"));
		IMAGE_HELP = new Image(display, Resources.class.getResourceAsStream("help.gif"));
		IMAGE_IMPORT_WIZ = new Image(display, Resources.class.getResourceAsStream("import_wiz.png"));
		IMAGE_KNOWLEDGE_ITEM = new Image(display, Resources.class.getResourceAsStream("item.gif"));
		IMAGE_NAV_BACKWARD = new Image(display, Resources.class.getResourceAsStream("nav_backward.gif"));
		IMAGE_NAV_FORWARD = new Image(display, Resources.class.getResourceAsStream("nav_forward.gif"));
		IMAGE_PKB = new Image(display, Resources.class.getResourceAsStream("pkb.gif"));
		
		// Calling create again overwrites each field without disposing the image it held, so
		// dispose should run between two calls to create.
		IMAGE_PKB_24 = new Image(display, Resources.class.getResourceAsStream("pkb24.gif"));
		IMAGE_PKB_16 = new Image(display, Resources.class.getResourceAsStream("pkb16.gif"));
		
		IMAGE_RETURN = new Image(display, Resources.class.getResourceAsStream("return.gif"));
		IMAGE_RUN = new Image(display, Resources.class.getResourceAsStream("run.gif"));
		IMAGE_SAVE = new Image(display, Resources.class.getResourceAsStream("save.gif"));
		IMAGE_THIN_DOWN_ARROW = new Image(display, Resources.class.getResourceAsStream("thin_down_arrow.gif"));
		IMAGE_WARNING = new Image(display, Resources.class.getResourceAsStream("warning.gif"));
	}

	/**
	 * Releases all the resources of PKB.
	 * 
	 */
	public static void dispose() {
		// SWT images hold operating-system resources that the garbage collector does not free,
		// hence the explicit dispose. The null check lets this method run before create, after a
		// create that stopped part way, or twice in a row. Resetting the field to null makes a
		// later call skip the image it already freed.
		if (IMAGE_ADD != null) {
			IMAGE_ADD.dispose();
			IMAGE_ADD = null;
		} 
		
		if (IMAGE_CATEGORY_CLOSED != null) {
			IMAGE_CATEGORY_CLOSED.dispose();
			IMAGE_CATEGORY_CLOSED = null;
		} 
		if (IMAGE_CATEGORY_OPEN != null) {
			IMAGE_CATEGORY_OPEN.dispose();
			IMAGE_CATEGORY_OPEN = null;
		} 
		
		if (IMAGE_DELETE != null) {
			IMAGE_DELETE.dispose();
			IMAGE_DELETE = null;
		} 
		if (IMAGE_EDIT != null) {
			IMAGE_EDIT.dispose();
			IMAGE_EDIT = null;
		} 
		if (IMAGE_HELP != null) {
			IMAGE_HELP.dispose();
			IMAGE_HELP = null;
		} 
		if (IMAGE_IMPORT_WIZ != null) {
			IMAGE_IMPORT_WIZ.dispose();
			IMAGE_IMPORT_WIZ = null;
		} 
		if (IMAGE_KNOWLEDGE_ITEM != null) {
			IMAGE_KNOWLEDGE_ITEM.dispose();
			IMAGE_KNOWLEDGE_ITEM = null;
		} 
		if (IMAGE_NAV_BACKWARD != null) {
			IMAGE_NAV_BACKWARD.dispose();
			IMAGE_NAV_BACKWARD = null;
		} 
		if (IMAGE_NAV_FORWARD != null) {
			IMAGE_NAV_FORWARD.dispose();
			IMAGE_NAV_FORWARD = null;
		} 
		
		if (IMAGE_PKB != null) {
			IMAGE_PKB.dispose();
			IMAGE_PKB = null;
		} 
		
		if (IMAGE_PKB_24 != null) {
			IMAGE_PKB_24.dispose();
			IMAGE_PKB_24 = null;
		} 
		if (IMAGE_PKB_16 != null) {
			IMAGE_PKB_16.dispose();
			IMAGE_PKB_16 = null;
		} 
		
		if (IMAGE_RETURN != null) {
			IMAGE_RETURN.dispose();
			IMAGE_RETURN = null;
		} 
		if (IMAGE_RUN != null) {
			IMAGE_RUN.dispose();
			IMAGE_RUN = null;
		} 
		if (IMAGE_SAVE != null) {
			IMAGE_SAVE.dispose();
			IMAGE_SAVE = null;
		} 
		if (IMAGE_THIN_DOWN_ARROW != null) {
			IMAGE_THIN_DOWN_ARROW.dispose();
			IMAGE_THIN_DOWN_ARROW = null;
		} 
		// The images do not depend on one another, so the order in which they are released does
		// not matter.
		if (IMAGE_WARNING != null) {
			IMAGE_WARNING.dispose();
			IMAGE_WARNING = null;
		} 
	}
}
