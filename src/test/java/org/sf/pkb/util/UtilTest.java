/*
 * Checks string, font, path and line-end helpers and keyword highlighting with fixed inputs and
 * expected outputs. The line-end test writes bytes to temporary files and runs the converter's
 * command-line entry point on them.
 */
package org.sf.pkb.util;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Test;
import org.sf.pkb.contentprocess.ProcessHTMLContent;
import org.sf.pkb.contentprocess.ProcessTextContent;
import org.sf.pkb.util.io.FileUtil;

public class UtilTest {

	@Test
	public void urlsNeedADottedHostName() {
		assertTrue(P.STR.isValidURL("http://www.example.com"));
		// Spaces around a URL are tolerated.
		assertTrue(P.STR.isValidURL(" https://example.org/a?b=c "));
		// A host without a dot is rejected.
		assertFalse(P.STR.isValidURL("http://java"));
		assertFalse(P.STR.isValidURL("plain text"));
		// Trailing text after the URL makes the whole string invalid.
		assertFalse(P.STR.isValidURL("http://www.example.com and more"));
		assertFalse(P.STR.isValidURL("ftp://www.example.com"));
	}

	@Test
	public void stringHelpers() {
		// With the last argument false only the first occurrence is replaced, and with true every
		// occurrence is replaced.
		assertEquals("/data/x/${pkb.base}", P.STR.replace("${pkb.base}/x/${pkb.base}", "${pkb.base}", "/data", false));
		assertEquals("/data/x//data", P.STR.replace("${pkb.base}/x/${pkb.base}", "${pkb.base}", "/data", true));
		// Runs of spaces and tabs count as one separator, and leading and trailing blanks yield no
		// empty items.
		assertArrayEquals(new String[] { "java", "swing" }, P.STR.split("  java \t swing "));
		assertEquals("13px", P.FONT.convert("10pt", 1));
	}

	@Test
	public void lineEndsAreConvertedFromTheFirstByteOnWithoutDoubling() throws Exception {
		File in = File.createTempFile("pkb_text", ".txt"), out = File.createTempFile("pkb_text", ".txt");
		// The input starts with a bare LF and also holds a CRLF, an LF and a lone CR.
		Files.write(in.toPath(), "\nA\r\nB\nC\rD".getBytes("ISO-8859-1"));
		TextFormatConvert.main(new String[] { "windows", in.getPath(), out.getPath() });
		// The leading LF is converted, the existing CRLF is not turned into CRCRLF, and the lone
		// CR is left alone.
		assertEquals("\r\nA\r\nB\r\nC\rD", new String(Files.readAllBytes(out.toPath()), "ISO-8859-1"));
		// With a single path the file is converted in place.
		TextFormatConvert.main(new String[] { "unix", out.getPath() });
		assertEquals("\nA\nB\nC\rD", new String(Files.readAllBytes(out.toPath()), "ISO-8859-1"));
		try {
			// The destination's parent directory does not exist, so writing fails with an
			// IOException.
			TextFormatConvert.main(new String[] { "unix", in.getPath(), new File(out.getPath() + "_missing", "x.txt").getPath() });
			fail("a destination that cannot be written");
		} catch (IOException expected) {
		}
	}

	@Test
	public void pathsUseTheSystemSeparator() {
		String s = File.separator;
		// Both forward and back slashes become the system separator.
		assertEquals("a" + s + "b" + s + "c", FileUtil.normalizePath("a/b\\c"));
		assertEquals("a" + s, FileUtil.normalizePath("a", true));
		// A path that already ends in a slash gets no second separator.
		assertEquals("a" + s, FileUtil.normalizePath("a/", true));
	}

	@Test
	public void oneCharacterKeywordsAreHighlightedInTextAndHTML() throws Exception {
		String span = "<SPAN STYLE=\"background-color: #ffff66\">x</SPAN>";
		ProcessTextContent text = new ProcessTextContent();
		text.HIGHTLIGHT_KEYWORDS = new String[] { "x" };
		// Plain text gets a <br/> at its end as well as the highlight.
		assertEquals(span + " marks<br/>", text.process("x marks"));
		ProcessHTMLContent html = new ProcessHTMLContent();
		html.HIGHTLIGHT_KEYWORDS = new String[] { "x" };
		// The HTML tags are kept and only the body text is highlighted.
		assertEquals("<html><body>" + span + " marks</body></html>", html.process("<html><body>x marks</body></html>"));
	}
}
