/*
 * STAND-IN: not the IK Analyzer library. KnowledgeContentPanel calls
 * new org.wltea.analyzer.lucene.IKAnalyzer() to split subjects and contents into words, but the
 * Maven registry serves no IK Analyzer for the Lucene 2.x API that this program uses (the served
 * releases need Lucene 4 or newer). This class keeps the name the program calls and hands the
 * real segmentation on to lucene-smartcn's SentenceTokenizer and WordTokenFilter, without the
 * stemmer of its SmartChineseAnalyzer, so that words stay whole for the category matching.
 */
package org.wltea.analyzer.lucene;

import java.io.IOException;
import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.Token;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SentenceTokenizer;
import org.apache.lucene.analysis.cn.smart.WordTokenFilter;
import org.apache.lucene.analysis.tokenattributes.TermAttribute;

public class IKAnalyzer extends Analyzer {
	/**
	 * The words come through the old next(Token) call, which the program also makes with a null
	 * token once a stream has ended; a new token is used then.
	 */
	public TokenStream tokenStream(String fieldName, Reader reader) {
		final TokenStream words = new WordTokenFilter(new SentenceTokenizer(reader));
		final TermAttribute term = (TermAttribute) words.addAttribute(TermAttribute.class);
		return new TokenStream() {
			public Token next(Token reusableToken) throws IOException {
				if (!words.incrementToken())
					return null;
				Token token = (reusableToken == null) ? new Token() : reusableToken;
				token.clear();
				token.setTermBuffer(term.termBuffer(), 0, term.termLength());
				return token;
			}
		};
	}
}
