/*
 * Turns text into its terms as produced by Lucene's StandardAnalyzer, which splits words,
 * lowercases them and drops common English stop words, joined by single spaces with a trailing
 * space. If analysis throws, the input text is returned unchanged.
 */
package org.sf.pkb.util;

import java.io.StringReader;

import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.standard.StandardAnalyzer;

public class ProcessKeywordsUtil {
	public static String extractKeywords(String text) {
		StringBuffer buf = new StringBuffer();
		try {
			StandardAnalyzer analyzer = new StandardAnalyzer();
			StringReader in = new StringReader(text);
			TokenStream tokenStream = analyzer.tokenStream(null, in);
			// The same Token instance is passed back into next() for reuse; null marks the end of
			// the stream.
			Token token = new Token();

			token = tokenStream.next(token);
			while (token != null) {
				buf.append(token.term()).append(" ");
				token = tokenStream.next(token);
			}
		} catch (Exception ex) {
			return text;
		}
		return buf.toString();
	}
	
	public static void main(String[] args) {
		String text = "Read text from a character-input stream, buffering characters so as to provide for the efficient reading of characters, arrays, and lines.";
		String result = ProcessKeywordsUtil.extractKeywords(text); 
		System.out.println(result);
	}
}
