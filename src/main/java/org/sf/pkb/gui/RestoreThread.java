package org.sf.pkb.gui;

import java.io.File;

/**
 * 恢复用的帮助方法.
 */
public class RestoreThread {
	/**
	 * Deletes the folder and everything in it; a plain file is deleted as well.
	 */
	public static void deleteDirectory(File dir) {
		// Null for a plain file or a folder that cannot be listed; then only dir itself is
		// deleted.
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children)
				deleteDirectory(child);
		}
		// Children go first, because File.delete fails on a folder that is not empty.
		dir.delete();
	}
}
