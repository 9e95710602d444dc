package org.sf.pkb.db;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.lucene.index.IndexReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.index.TermEnum;

/**
 * Reads the search index for the search box and for highlighting.
 */
public class SearchIndexHelper {
	/**
	 * One part of a query: an optional + - or ! mark, an optional field prefix, then a quoted
	 * phrase or a word.
	 */
	private static final Pattern QUERY_PART = Pattern.compile("([+\\-!]?)(\\w+:)?(\"[^\"]*\"|[^\\s\"]+)");

	/**
	 * The distinct terms of the keywords field; none when the index cannot be read.
	 */
	public static String[] getTerms() {
		ArrayList<String> terms = new ArrayList<String>();
		try {
			IndexReader reader = IndexReader.open(DBHelper.getIndexDirectory(), true);
			try {
				// terms(Term) starts at the first term at or after the one given, so this lands on
				// the first keywords term.
				TermEnum termEnum = reader.terms(new Term("keywords", ""));
				// A do-while is used because the enumeration is already positioned on its first
				// term. It runs on into later fields, so the field test ends the loop.
				do {
					Term term = termEnum.term();
					if (term == null || !term.field().equals("keywords"))
						break;
					terms.add(term.text());
				} while (termEnum.next());
				termEnum.close();
			} finally {
				reader.close();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return terms.toArray(new String[terms.size()]);
	}

	/**
	 * The words and quoted phrases of a search, without operators, field prefixes, grouping and
	 * excluded words. A phrase keeps its quotes.
	 */
	public static String[] extractQueryKeywords(String query) {
		ArrayList<String> keywords = new ArrayList<String>();
		if (query == null)
			return new String[0];
		boolean excludeNext = false;
		// Parentheses become spaces, so "(a OR b)" yields a and b.
		Matcher m = QUERY_PART.matcher(query.replace('(', ' ').replace(')', ' '));
		while (m.find()) {
			String word = m.group(3);
			// Operators are dropped only without a field prefix. A part like "subject:AND" is
			// kept.
			if (m.group(2) == null && (word.equals("AND") || word.equals("OR") || word.equals("&&") || word.equals("||")))
				continue;
			// NOT excludes only the part right after it.
			if (m.group(2) == null && word.equals("NOT")) {
				excludeNext = true;
				continue;
			}
			boolean excluded = excludeNext || m.group(1).equals("-") || m.group(1).equals("!");
			excludeNext = false;
			// A quoted empty phrase gives no keyword.
			if (!excluded && word.length() > 0 && !word.equals("\"\""))
				keywords.add(word);
		}
		return keywords.toArray(new String[keywords.size()]);
	}
}
