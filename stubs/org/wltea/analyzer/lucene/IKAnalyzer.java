/*
 * STAND-IN: not the IK Analyzer library. KnowledgeContentPanel calls
 * new org.wltea.analyzer.lucene.IKAnalyzer() to split subjects and contents into words, but the
 * Maven registry serves no IK Analyzer for the Lucene 2.x API that this program uses (the served
 * releases need Lucene 4 or newer). This class keeps the name the program calls and hands the
 * real segmentation on to lucene-smartcn's SmartChineseAnalyzer.
 */
package org.wltea.analyzer.lucene;

import java.io.Reader;

import org.apache.lucene.analysis.Analyzer;
import org.apache.lucene.analysis.TokenStream;
import org.apache.lucene.analysis.cn.smart.SmartChineseAnalyzer;

public class IKAnalyzer extends Analyzer {
	private final SmartChineseAnalyzer m_analyzer = new SmartChineseAnalyzer();

	public TokenStream tokenStream(String fieldName, Reader reader) {
		return m_analyzer.tokenStream(fieldName, reader);
	}
}
