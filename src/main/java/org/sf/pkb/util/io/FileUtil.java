package org.sf.pkb.util.io;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers: path normalization and copying.
 */
public class FileUtil {
	/**
	 * Both '/' and '\' become the separator of this system.
	 */
	public static String normalizePath(String path) {
		if (path == null)
			return null;
		// On Windows "a/b" becomes "a\b"; elsewhere "a\b" becomes "a/b".
		return path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
	}

	/**
	 * As normalizePath; with endWithSeparator true the result ends with the separator.
	 */
	public static String normalizePath(String path, boolean endWithSeparator) {
		String result = normalizePath(path);
		if (result != null && endWithSeparator && !result.endsWith(File.separator))
			result += File.separator;
		return result;
	}

	/**
	 * Copies src to dest, creating the parent folders of dest. An existing dest is kept unless
	 * overwrite is true.
	 */
	public static void copyFile(File src, File dest, boolean overwrite) throws IOException {
		// With overwrite false, an existing dest returns before src is opened, so src need not
		// exist.
		if (dest.exists() && !overwrite)
			return;
		File parent = dest.getParentFile();
		// A bare file name has no parent, and the file is written to the working folder.
		if (parent != null && !parent.exists())
			parent.mkdirs();
		InputStream in = new FileInputStream(src);
		try {
			// Opened inside the outer try, so in is closed even if dest cannot be opened. An
			// existing dest is truncated.
			OutputStream out = new FileOutputStream(dest);
			try {
				byte[] buffer = new byte[8192];
				int count;
				// read returns -1 only at the end of the file.
				while ((count = in.read(buffer)) >= 0)
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
