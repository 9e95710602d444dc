package org.sf.pkb.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.sql.CallableStatement;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.sf.pkb.db.DBHelper;
import org.sf.pkb.util.P;

/**
 * 备份的线程: 把数据目录写入 zip 文件. The database goes in as a copy made by Derby's online
 * backup, so it is consistent while the program runs.
 */
public class BackupThread extends ProcessThread {
	private String m_zip_file_name;

	public BackupThread(int max, ProgressBarDialog dialog, String zipFileName) {
		super(max, dialog);
		m_zip_file_name = zipFileName;
	}

	public void process() {
		File tempDir = null;
		try {
			update("备份数据库...", 0);
			// Derby's backup goes to this temporary folder, which the finally block deletes on
			// success or failure.
			tempDir = Files.createTempDirectory("pkb_backup").toFile();
			// Derby writes the copy into a subfolder named after the database, here "db", while
			// the database stays in use.
			CallableStatement cs = DBHelper.getConnection().prepareCall("CALL SYSCS_UTIL.SYSCS_BACKUP_DATABASE(?)");
			cs.setString(1, tempDir.getAbsolutePath());
			cs.execute();
			cs.close();

			// Entry names are relative to the data folder: the live db folder is replaced by the
			// backup copy.
			File dataDir = P.DIR.getPKBDataDir();
			File zipFile = new File(m_zip_file_name).getAbsoluteFile();
			ArrayList<File> files = new ArrayList<File>();
			ArrayList<String> names = new ArrayList<String>();
			// The backup copy is stored under "db/" in the zip.
			collect(new File(tempDir, "db"), "db/", files, names, zipFile);
			File[] children = dataDir.listFiles();
			if (children != null) {
				for (File child : children) {
					// The live db folder is skipped because its files can change while the program
					// runs.
					if (!child.getName().equals("db"))
						collect(child, child.getName(), files, names, zipFile);
				}
			}
			update("写入备份文件...", 10);

			ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(zipFile));
			try {
				byte[] buffer = new byte[8192];
				for (int i = 0; i < files.size(); i++) {
					zos.putNextEntry(new ZipEntry(names.get(i)));
					InputStream in = new FileInputStream(files.get(i));
					int count;
					// read returns -1 at end of file.
					while ((count = in.read(buffer)) >= 0)
						zos.write(buffer, 0, count);
					in.close();
					zos.closeEntry();
					// Progress spreads 10 to 99 over the files. For example, file 3 of 4 gives 10
					// + round(66.75) = 77. With no files the loop never runs.
					update("写入备份文件: " + names.get(i), 10 + (int) Math.round((i + 1) * 89.0 / files.size()));
				}
			} finally {
				zos.close();
			}
			update("备份完成!", 100);
		} catch (Exception ex) {
			ex.printStackTrace();
			update("备份时发生错误!", 100);
		} finally {
			if (tempDir != null)
				RestoreThread.deleteDirectory(tempDir);
		}
	}

	/**
	 * Adds the file, or every file under the folder, with entry names under name; the zip being
	 * written is left out.
	 */
	private static void collect(File file, String name, ArrayList<File> files, ArrayList<String> names, File zipFile) {
		if (file.isDirectory()) {
			// The slash is added only once, so "db/" does not become "db//".
			String prefix = name.endsWith("/") ? name : name + "/";
			File[] children = file.listFiles();
			if (children != null) {
				for (File child : children)
					collect(child, prefix + child.getName(), files, names, zipFile);
			}
		} else if (!file.getAbsoluteFile().equals(zipFile)) {
			files.add(file);
			names.add(name);
		}
	}
}
