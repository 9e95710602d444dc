package org.sf.pkb.util;

import java.net.URL;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 * String helpers, reached through P.STR.
 */
public class PKBStringUtil {
	/**
	 * Replaces every occurrence of find in text. With all false only the first occurrence is
	 * replaced.
	 */
	public String replace(String text, String find, String replacement, boolean all) {
		// An empty find would match at every position, and the loop would never end.
		if (text == null || find == null || find.length() == 0)
			return text;
		StringBuffer buf = new StringBuffer();
		int start = 0;
		int pos = text.indexOf(find);
		while (pos >= 0) {
			buf.append(text, start, pos).append(replacement);
			// The search resumes after the replaced text, so matches never overlap: replacing "a"
			// by "aa" in "aa" gives "aaaa".
			start = pos + find.length();
			if (!all)
				break;
			pos = text.indexOf(find, start);
		}
		buf.append(text.substring(start));
		return buf.toString();
	}

	/**
	 * True for one http or https URL, without spaces, whose host is a dotted host name such as
	 * www.example.com; "http://java" is not one.
	 */
	public boolean isValidURL(String text) {
		if (text == null)
			return false;
		text = text.trim();
		if (text.length() == 0 || text.indexOf(' ') >= 0 || text.indexOf('\n') >= 0)
			return false;
		try {
			URL url = new URL(text);
			String protocol = url.getProtocol().toLowerCase();
			if (!protocol.equals("http") && !protocol.equals("https"))
				return false;
			return url.getHost().matches("([a-zA-Z0-9]([a-zA-Z0-9-]*[a-zA-Z0-9])?\\.)+[a-zA-Z]{2,}");
		} catch (Exception ex) {
			return false;
		}
	}

	/**
	 * The words of text, split at whitespace.
	 */
	public String[] split(String text) {
		ArrayList<String> words = new ArrayList<String>();
		if (text != null) {
			// Splits at space, tab, newline, carriage return and form feed. Runs of these give no
			// empty words, and null gives an empty array.
			StringTokenizer st = new StringTokenizer(text);
			while (st.hasMoreTokens())
				words.add(st.nextToken());
		}
		return words.toArray(new String[words.size()]);
	}
}
