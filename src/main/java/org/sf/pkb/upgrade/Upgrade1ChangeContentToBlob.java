/*
 * Migrates the pkb_knowledge table so that its content column becomes a BLOB. It reads every row
 * into memory, drops and recreates the table, and writes the rows back under their old ids.
 * needToUpgrade decides whether the migration is due. The two upgrade entry points ask the user,
 * optionally run backupBeforeUpgrade, then register a new instance with a ProgressBarDialog, which
 * drives process as the worker. An optional action and item let a pending save or add be merged
 * into the rewrite, and the success flag is read by the caller once pb.open() returns.
 */
package org.sf.pkb.upgrade;

import java.io.File;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Calendar;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.MessageBox;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.BackupThread;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.ProcessThread;
import org.sf.pkb.gui.ProgressBarDialog;
import org.sf.pkb.gui.mainscreen.MainScreen;

public class Upgrade1ChangeContentToBlob extends ProcessThread {

	/**
	 * Compared case-insensitively in process against "save" and "add"; null or any other value
	 * means no pending item is merged.
	 */
	private String m_current_action = "";

	/**
	 * The pending item: for "save" it replaces the row with the same id, for "add" it is appended
	 * under the next free id.
	 */
	private KnowledgeInfo m_current_process_info = null;

	/** Set once the rebuilt table is committed. */
	private boolean m_succeeded = false;

	/**
	 * max and dialog go to ProcessThread; action and currentProcessInfo may both be null.
	 */
	public Upgrade1ChangeContentToBlob(int max, ProgressBarDialog dialog,
			String action, KnowledgeInfo currentProcessInfo) {
		super(max, dialog);

		this.m_current_action = action;
		this.m_current_process_info = currentProcessInfo;
	}

	/**
	 * The UPDATE targets id -1 and is only prepared, never executed; just the declared type of the
	 * content parameter is inspected, and anything other than BLOB means the old schema is still
	 * in place. The connection is closed in finally even when preparing throws.
	 */
	public static boolean needToUpgrade() throws Exception {

		try {
			Connection conn = DBHelper.getConnection();
			String sql = "UPDATE pkb_knowledge SET content = ? WHERE id = -1";
			PreparedStatement stat = conn.prepareStatement(sql);
			if (stat.getParameterMetaData().getParameterType(1) != Types.BLOB)
				return true;
			else
				return false;
		} finally {
			DBHelper.closeConnection();
		}
	}

	public static void backupBeforeUpgrade() {
		FileDialog dialog = new FileDialog(PKBMain.shell, SWT.SAVE);
		Calendar cal = Calendar.getInstance();
		int year = cal.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so one is added to get the calendar month.
		int month = cal.get(Calendar.MONTH) + 1;
		int day = cal.get(Calendar.DATE);
		// Month and day are padded to two digits, e.g. month 3 becomes "03" while day 12 stays
		// "12", giving backup_pkb_ + year + "03" + "12" + ".zip".
		dialog.setFileName("backup_pkb_" + year
				+ (month < 10 ? "0" + month : "" + month)
				+ (day < 10 ? "0" + day : "" + day) + ".zip");
		dialog.setFilterNames(new String[] { "Zip Files", "All Files (*.*)" });
		dialog.setFilterExtensions(new String[] { "*.zip", "*.*" }); //$NON-NLS-1$

		String fileName = dialog.open();
		// open() returns null when the user cancels, which skips the backup entirely.
		if (fileName != null && fileName.trim().length() > 0) {

			File file = new File(fileName);
			// An existing file must be confirmed; any answer but YES abandons the backup.
			if (file.exists()) {
				MessageBox messageBox = new MessageBox(PKBMain.shell,
						SWT.ICON_QUESTION | SWT.YES | SWT.NO);
				messageBox.setMessage("\u6587\u4ef6\u5df2\u7ecf\u5b58\u5728,\u60a8\u60f3\u66ff\u6362\u5417?");
				messageBox.setText("\u5907\u4efd");
				int response = messageBox.open();
				if (response != SWT.YES)
					return;
			}

			// The knowledge tree is saved before BackupThread starts.
			MainScreen.Widget.getKnowledgeNavPanel()
					.getKnowledgeTreeComponent().save();
			try {
				ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);
				pb.registerProcessThread(new BackupThread(100, pb, fileName));
				pb.open();
			} catch (Exception ex) {
				ex.printStackTrace();
			}
			PKBMain.showSuccessMessage("\u6570\u636e\u5e93\u5df2\u7ecf\u6210\u529f\u7684\u5907\u4efd!");
		}

	}

	/**
	 * Variant with a single OK prompt: the user cannot decline, no backup is offered, no pending
	 * action is passed, and the thread's success flag is not read.
	 */
	public static void upgrade() throws Exception {
		if (!needToUpgrade())
			return;

		MessageBox messageBox = new MessageBox(PKBMain.shell, SWT.ICON_QUESTION
				| SWT.OK);
		messageBox.setMessage("\u4f60\u7684\u6570\u636e\u5e93\u5df2\u7ecf\u8fc7\u65f6.\u5f53\u524d\u77e5\u8bc6\u5e93\u5185\u5bb9\u5927\u5c0f\u4e0d\u80fd\u8d85\u8fc732K.\u8981\u5220\u9664\u9650\u5236,\u60a8\u9700\u8981\u5904\u7406\u4ee5\u4e0b\u7684\u5347\u7ea7.");
		messageBox.setText("\u5347\u7ea7");
		messageBox.open();

		try {
			ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);
			pb.registerProcessThread(new Upgrade1ChangeContentToBlob(100, pb,
					null, null));
			pb.open();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Declining the first prompt returns without upgrading or throwing; the second prompt only
	 * decides whether a backup runs first.
	 */
	public static void upgrade(String action, KnowledgeInfo currentProcessInfo)
			throws Exception {
		if (!needToUpgrade())
			return;

		MessageBox messageBox = new MessageBox(PKBMain.shell,
				 SWT.ICON_QUESTION
						| SWT.YES | SWT.NO);
		messageBox.setMessage("\u4f60\u7684\u6570\u636e\u5e93\u5df2\u7ecf\u8fc7\u65f6.\u5f53\u524d\u77e5\u8bc6\u5e93\u5185\u5bb9\u5927\u5c0f\u4e0d\u80fd\u8d85\u8fc732K.\u8981\u5220\u9664\u9650\u5236,\u60a8\u9700\u8981\u5904\u7406\u4ee5\u4e0b\u7684\u5347\u7ea7.\n\u7ee7\u7eed\u5417?");
		messageBox.setText("\u5347\u7ea7");
		int response = messageBox.open();

		if (response != SWT.YES)
			return;

		messageBox = new MessageBox(PKBMain.shell, SWT.ICON_QUESTION
				| SWT.YES | SWT.NO);
		messageBox.setMessage("\u6211\u4eec\u5f3a\u70c8\u5efa\u8bae\u60a8\u5728\u5347\u7ea7\u524d\u5750\u4e0b\u5907\u4efd.");
		messageBox.setText("\u5907\u4efd");

		response = messageBox.open();

		if (response == SWT.YES)
			backupBeforeUpgrade();

		// Declared outside the try so its success flag can still be read after the dialog has
		// closed.
		Upgrade1ChangeContentToBlob thread = null;
		try {
			ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);
			thread = new Upgrade1ChangeContentToBlob(100, pb, action, currentProcessInfo);
			pb.registerProcessThread(thread);
			pb.open();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// A failed upgrade was rolled back; the caller reports it instead of the pending item
		// as stored.
		if (thread == null || !thread.m_succeeded)
			throw new Exception("\u5728\u5347\u7ea7\u4e2d\u53d1\u751f\u9519\u8bef!");

		PKBMain.showSuccessMessage("\u6570\u636e\u5e93\u5df2\u7ecf\u5347\u7ea7\u6210\u529f!");
	}

	@Override
	public void process() {
		try {
			Connection conn = DBHelper.getConnection();
			// The DROP, the new table and every INSERT form one transaction, committed only when
			// all rows are back; any failure rolls it back to the old table.
			conn.setAutoCommit(false);
			Statement s = conn.createStatement();
			String sql = "select count(*) from pkb_knowledge";
			System.out.println("SQL:" + sql);
			ResultSet rs = s.executeQuery(sql);
			int count = 0;
			// With an empty table count stays 0; the read and write loops then never run, so the
			// progress divisions by count are never reached.
			if (rs.next())
				count = rs.getInt(1);
			rs.close();
			rs = null;
			s.close();
			s = null;

			// Progress runs 3 before reading, up to about 43 while reading, 46 after the drop, 50
			// after the create, up to 95 while writing, then 100. E.g. with count 200, after 100
			// rows read: 3 + 100/200*40 = 23.
			int cursor = 3;
			update("\u5904\u7406\u77e5\u8bc6\u5e93...", cursor);

			s = conn.createStatement();
			sql = "SELECT id, subject, keywords, content from pkb_knowledge";
			System.out.println("SQL:" + sql);
			rs = s.executeQuery(sql);

			// All rows are held in memory because the table is dropped before any of them are
			// written back.
			ArrayList<KnowledgeInfo> list = new ArrayList<KnowledgeInfo>();
			int index = 0;
			// The old content column is read as text; addKnowledge converts it to bytes for the
			// new column.
			while (rs.next()) {
				KnowledgeInfo info = new KnowledgeInfo(rs.getInt(1), rs
						.getString(2), rs.getString(3), rs.getString(4));
				list.add(info);
				index++;
				update("\u5904\u7406\u77e5\u8bc6\u5e93, \u8bfb\u53d6\u9879\u76ee: " + info.getSubject(),
						(int) (cursor + index * 1.0F / (count * 1.0) * 40.0));
			}

			rs.close();
			rs = null;

			s.close();
			s = null;

			System.out.println("===== drop table");
			s = conn.createStatement();
			sql = "DROP table pkb_knowledge";
			System.out.println("SQL:" + sql);
			s.execute(sql);
			s.close();
			s = null;

			cursor = 46;
			update("\u5347\u7ea7\u6570\u636e\u8868", cursor);

			System.out.println("===== recreate table");
			s = conn.createStatement();
			// The old ids are written back, so links to items by id stay valid: the identity takes
			// given values until all rows are in, then generates ids after the highest again.
			sql = "CREATE TABLE pkb_knowledge(id INT generated always as identity, subject VARCHAR(128), keywords VARCHAR(128), content BLOB)";
			System.out.println("SQL:" + sql);
			s.execute(sql);
			s.execute("ALTER TABLE pkb_knowledge ALTER COLUMN id SET GENERATED BY DEFAULT");
			s.close();
			s = null;

			cursor = 50;
			update("\u5347\u7ea7\u6570\u636e\u8868", cursor);

			System.out.println("===== populate table with data");
			int maxId = 0;
			for (int i = 0; i < list.size(); i++) {
				KnowledgeInfo info = list.get(i);

				// For "save", the row whose id matches the pending item takes its subject,
				// keywords and content, so the edit is written in the same pass.
				if (this.m_current_action != null
						&& this.m_current_action.compareToIgnoreCase("save") == 0) {
					if (this.m_current_process_info != null) {
						if (this.m_current_process_info.getId() == info.getId()) {
							info.setSubject(this.m_current_process_info
									.getSubject());
							info.setKeywords(this.m_current_process_info
									.getKeywords());
							info.setContent(this.m_current_process_info
									.getContent());
						}
					}
				}

				addKnowledge(conn, info.getId(), info.getSubject(), info.getKeywords(), info
						.getContent());
				// Highest id written so far, used for the "add" item and the identity restart;
				// e.g. ids 1, 4, 9 give 9, an added item gets 10 and the identity restarts at 11.
				maxId = Math.max(maxId, info.getId());

				// Writing progress is 50 + (i+1)/count*45, so the last row reaches 95.
				update("\u5904\u7406\u77e5\u8bc6\u5e93,\u5199\u5165\u9879\u76ee: "
						+ info.getSubject(), (int) (cursor + (i + 1) * 1.0F / (count * 1.0) * 45.0));
			}

			// The added item takes ++maxId; on an empty table that is id 1.
			if (this.m_current_action != null
					&& this.m_current_action.compareToIgnoreCase("add") == 0) {
				if (this.m_current_process_info != null) {
					addKnowledge(conn, ++maxId, this.m_current_process_info.getSubject(),
							this.m_current_process_info.getKeywords(),
							this.m_current_process_info.getContent());

					update("\u5904\u7406\u6570\u636e\u5e93,\u5199\u5165\u9879\u76ee: "
							+ this.m_current_process_info.getSubject(),
							cursor + 45);
				}
			}

			s = conn.createStatement();
			// Runs after all inserts so the restart value is above every id written; GENERATED
			// ALWAYS then makes the database choose ids for later inserts again.
			s.execute("ALTER TABLE pkb_knowledge ALTER COLUMN id RESTART WITH " + (maxId + 1));
			s.execute("ALTER TABLE pkb_knowledge ALTER COLUMN id SET GENERATED ALWAYS");
			s.close();
			s = null;
			// Commits the transaction.
			conn.setAutoCommit(true);
			m_succeeded = true;

			// Runs after the commit: if it throws, the catch has nothing left to roll back and
			// m_succeeded stays true.
			DBHelper.rebuildIndex();
			update("\u91cd\u5efa\u7d22\u5f15.", 100);

			update("\u5347\u7ea7\u5b8c\u6210!", 100);
		} catch (Exception ex) {
			ex.printStackTrace();
			try {
				DBHelper.getConnection().rollback();
			} catch (Exception ex1) {
				ex1.printStackTrace();
			}
			update("\u5728\u5347\u7ea7\u4e2d\u53d1\u751f\u9519\u8bef!", 100);
		} finally {
			// Closes the connection on every path, after a commit or after a rollback.
			DBHelper.closeConnection();
		}
	}

	/**
	 * Content is stored as UTF-8 bytes in the BLOB column; a null content stays null.
	 */
	private static void addKnowledge(Connection conn, int id, String subject, String keywords,
			String content) throws Exception {
		PreparedStatement stat = null;
		try {
			
			String sql = "INSERT INTO pkb_knowledge(id,subject,keywords,content) VALUES (?, ?, ?, ?)";

			stat = conn.prepareStatement(sql);
			// An explicit id is accepted only while the column is GENERATED BY DEFAULT, so this is
			// called only between the two ALTERs in process.
			stat.setInt(1, id);
			stat.setString(2, subject);
			stat.setString(3, keywords);
			stat.setBytes(4, content == null ? null : content.getBytes("UTF-8"));
			stat.executeUpdate();
		} finally {
			if (stat != null)
				stat.close();
		}
	}

}
