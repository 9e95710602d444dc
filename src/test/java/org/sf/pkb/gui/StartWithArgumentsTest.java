/*
 * Opens the main screen with a URL-encoded subject and content plus a keywords string, checks that
 * the fields come up filled in, and checks that Ctrl+S stores the edited item. The class setup
 * points the database at a temporary data directory before the screen opens, and the teardown
 * closes the screen once all tests have run.
 */
package org.sf.pkb.gui;

import static org.junit.Assert.*;

import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StyledText;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Text;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.db.DBHelperTest;
import org.sf.pkb.util.P;

/**
 * Builds the main screen as PKBMain does when started with a URL-encoded title and content; runs
 * in a JVM of its own, since the screen's event handlers are static.
 */
public class StartWithArgumentsTest {

	@BeforeClass
	public static void setUp() throws Exception {
		// The data directory has to be switched before the screen opens, so that the screen's
		// database calls use the temporary store.
		DBHelperTest.useTempDataDir();
		// The subject must read "Lucene notes", so %20 is decoded to a space, and the keywords
		// come out as "java" without the trailing newline.
		MainScreenTest.open(new String[] { "Lucene%20notes", "Notes+on+java" }, "java\n");
	}

	@AfterClass
	public static void tearDown() {
		MainScreenTest.tearDown();
	}

	@Test
	public void editedPrefilledItemIsAddedByCtrlS() throws Exception {
		Text subject = (Text) MainScreenTest.byName(P.BOT.WIDGET_ContentEditComposite_txt_subject);
		assertEquals("Lucene notes", subject.getText());
		assertEquals("java", ((Text) MainScreenTest.byName(P.BOT.WIDGET_ContentEditComposite_txt_keywords)).getText());
		((StyledText) MainScreenTest.byName(P.BOT.WIDGET_ContentEditComposite_stxt_content)).append(" and lucene");
		Event ctrlS = new Event();
		ctrlS.keyCode = 's';
		ctrlS.stateMask = SWT.CTRL;
		// The save runs before notifyListeners returns, because the search on the next line finds
		// the stored item.
		subject.notifyListeners(SWT.KeyDown, ctrlS);

		List<KnowledgeInfo> hits = DBHelper.search("lucene");
		// Exactly one hit shows that the item was stored once.
		assertEquals(1, hits.size());
		assertTrue(hits.get(0).getId() > 0);
		assertTrue(DBHelper.getKnowledgeContent(hits.get(0).getId()).endsWith(" and lucene"));
	}
}
