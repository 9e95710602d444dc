/*
 * Runs DBHelper and SearchIndexHelper against a database in a temporary data folder that all test
 * methods share, so each test searches for words no other test here stores. The tests cover
 * adding, saving, deleting, paging, query syntax, HTML content and rebuilding a missing index.
 */
package org.sf.pkb.db;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.gui.RestoreThread;
import org.sf.pkb.util.P;

public class DBHelperTest {

	/** Points the data folder at a new temporary folder unless an earlier test class did. */
	public static void useTempDataDir() throws Exception {
		if (System.getProperty("derby.system.home") == null)
			P.DIR.setPKBDataPath(Files.createTempDirectory("pkb_test").toString());
	}

	@BeforeClass
	public static void setUp() throws Exception {
		useTempDataDir();
	}

	/**
	 * Keeps result order, so whole hit lists compare with one assertEquals.
	 */
	private static List<String> subjects(List<KnowledgeInfo> list) {
		List<String> result = new ArrayList<String>();
		for (KnowledgeInfo info : list)
			result.add(info.getSubject());
		return result;
	}

	@Test
	public void addSearchSaveDeleteAndReopen() throws Exception {
		int id = DBHelper.addKnowledge("Walrus handbook", "tusk ivory", "Walruses like cold water.");
		assertTrue(id > 0);
		assertEquals(Arrays.asList("Walrus handbook"), subjects(DBHelper.search("walrus")));
		assertEquals(Arrays.asList("Walrus handbook"), subjects(DBHelper.search("ivory")));
		assertEquals(Arrays.asList("Walrus handbook"), subjects(DBHelper.search("cold")));
		// Hits carry no content; it is read through getKnowledgeContent.
		assertNull(DBHelper.search("walrus").get(0).getContent());
		// A second item with an existing subject is expected to be refused with -2.
		assertEquals(-2, DBHelper.addKnowledge("Walrus handbook", "x", "y"));

		assertEquals(id, DBHelper.saveKnowledge(id, "Walrus guide", "tusk", "Now about narwhals."));
		// Reading after closing the connection checks that the saved values were stored, and the
		// old word "cold" must be gone from the index.
		DBHelper.closeConnection();
		assertEquals("Now about narwhals.", DBHelper.getKnowledgeContent(id));
		assertEquals("Walrus guide", DBHelper.getKnowledgeByID(id).getSubject());
		assertTrue(DBHelper.search("cold").isEmpty());
		assertEquals(1, DBHelper.search("narwhals").size());

		DBHelper.deleteKnowledge(id);
		assertNull(DBHelper.getKnowledgeByID(id));
		assertTrue(DBHelper.search("narwhals").isEmpty());
	}

	@Test
	public void searchPagesEndWithMoreEntry() throws Exception {
		for (int i = 0; i < 60; i++)
			DBHelper.addKnowledge("Page item " + i, "pagination", "pagination body " + i);
		ArrayList<KnowledgeInfo> first = DBHelper.search("pagination");
		// Of 60 hits, the first page holds 50 items plus a 51st entry with id -1 for the rest;
		// searchMore swaps that entry for the other ten.
		assertEquals(51, first.size());
		assertEquals(-1, first.get(50).getId());

		List<KnowledgeInfo> all = DBHelper.searchMore(first);
		assertEquals(60, all.size());
		for (KnowledgeInfo info : all)
			assertTrue(info.getId() > 0);
	}

	@Test
	public void blankAndUnparsableQueries() throws Exception {
		DBHelper.addKnowledge("C++ templates", "cpp", "Templates in c++ code.");
		// An empty or null query lists every item, and "c++", whose plus signs are query
		// operators, must still match.
		List<String> all = subjects(DBHelper.search(""));
		assertTrue(all.contains("C++ templates"));
		assertEquals(all, subjects(DBHelper.search(null)));
		assertTrue(subjects(DBHelper.search("c++")).contains("C++ templates"));
	}

	@Test
	public void categoryQueryNeedsEveryKeyword() throws Exception {
		DBHelper.addKnowledge("Both keywords", "java swing", "a");
		DBHelper.addKnowledge("Only java", "java", "b");
		// Each +"word" is required, so only the item with both keywords matches, while +"java"
		// alone finds both.
		List<String> found = subjects(DBHelper.searchField("keywords", " +\"java\" +\"swing\"", 999));
		assertEquals(Arrays.asList("Both keywords"), found);
		assertEquals(2, DBHelper.searchField("keywords", " +\"java\"", 999).size());
	}

	@Test
	public void htmlAfterAPrologueIsIndexedWithoutItsTags() throws Exception {
		// Content opening with an XML declaration or a DOCTYPE, followed directly or after CRLF,
		// is indexed as text: the body word matches and "doctype" does not.
		DBHelper.addKnowledge("Prologue one", "prologue", "<?xml version=\"1.0\"?><!DOCTYPE html><html><body>alpaca</body></html>");
		DBHelper.addKnowledge("Prologue two", "prologue", "<!DOCTYPE html>\r\n<html><body>alpaca</body></html>");
		assertEquals(2, DBHelper.search("alpaca").size());
		assertTrue(DBHelper.search("doctype").isEmpty());
	}

	@Test
	public void missingIndexIsRebuiltFromTheDatabase() throws Exception {
		DBHelper.addKnowledge("Okapi facts", "okapi", "striped legs");
		// Without the index folder, the next search must rebuild it from the database, with terms
		// such as okapi.
		RestoreThread.deleteDirectory(new File(P.DIR.getPKBDataDir(), "index"));
		assertEquals(Arrays.asList("Okapi facts"), subjects(DBHelper.search("striped")));
		assertTrue(Arrays.asList(SearchIndexHelper.getTerms()).contains("okapi"));
	}

	@Test
	public void queryKeywordsLeaveOutOperatorsAndExcludedWords() {
		// Operators, parentheses, field prefixes and AND/NOT are dropped, quoted phrases stay
		// whole, and a word after minus or NOT is left out.
		String[] words = SearchIndexHelper.extractQueryKeywords("+java -swing \"hello world\" subject:foo AND bar NOT baz (qux)");
		assertEquals(Arrays.asList("java", "\"hello world\"", "foo", "bar", "qux"), Arrays.asList(words));
	}
}
