/*
 * Rebuilds the knowledge table as it was when content was a VARCHAR, with one id deleted and one
 * row whose content is NULL. It then runs the content-to-BLOB upgrade inside a progress dialog
 * twice. The first run fails on a pending item whose subject is too long. The second run succeeds,
 * and the test checks that ids, the empty row, the pending item and the identity counter carry
 * over.
 */
package org.sf.pkb.upgrade;

import static org.junit.Assert.*;

import java.sql.Statement;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.junit.Test;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.db.DBHelperTest;
import org.sf.pkb.gui.ProgressBarDialog;

public class UpgradeTest {

	/**
	 * Each call builds a fresh dialog on a new shell, and the upgrade thread is registered before
	 * open.
	 */
	private static void run(Display display, KnowledgeInfo pending) {
		ProgressBarDialog pb = new ProgressBarDialog(new Shell(display));
		pb.registerProcessThread(new Upgrade1ChangeContentToBlob(100, pb, "add", pending));
		pb.open();
	}

	@Test
	public void upgradeKeepsIdsAndItemsWithoutContent() throws Exception {
		DBHelperTest.useTempDataDir();
		// The table as it was before content became a BLOB, with a gap in its ids.
		Statement s = DBHelper.getConnection().createStatement();
		s.execute("DROP TABLE pkb_knowledge");
		s.execute("CREATE TABLE pkb_knowledge(id INT generated always as identity, subject VARCHAR(128), keywords VARCHAR(128), content VARCHAR(32672))");
		s.execute("INSERT INTO pkb_knowledge(subject,keywords,content) VALUES ('First','a','one'), ('Gone','b','two'), ('Empty','c',NULL)");
		// Deleting the second row leaves ids 1 and 3, so the upgrade has to keep ids rather than
		// renumber them.
		s.execute("DELETE FROM pkb_knowledge WHERE subject = 'Gone'");
		s.close();
		assertTrue(Upgrade1ChangeContentToBlob.needToUpgrade());

		Display display = new Display();
		// A pending subject too long for its column fails the upgrade, which leaves the old table.
		run(display, new KnowledgeInfo(-1, new String(new char[200]).replace('\0', 'x'), "d", "added"));
		assertTrue(Upgrade1ChangeContentToBlob.needToUpgrade());
		// After the failed run the content is still readable from the old table.
		assertEquals("one", DBHelper.getKnowledgeContent(1));

		run(display, new KnowledgeInfo(-1, "Pending", "d", "added"));
		display.dispose();

		assertFalse(Upgrade1ChangeContentToBlob.needToUpgrade());
		assertEquals("one", DBHelper.getKnowledgeContent(1));
		// The row with NULL content survives the upgrade under its old id.
		assertEquals("Empty", DBHelper.getKnowledgeByID(3).getSubject());
		// The pending item is stored with id 4, after the highest kept id.
		assertEquals("added", DBHelper.getKnowledgeContent(4));
		// The identity counter goes on from 5, past the copied rows.
		assertEquals(5, DBHelper.addKnowledge("Next", "e", "f"));
		assertEquals(1, DBHelper.search("added").size());
	}
}
