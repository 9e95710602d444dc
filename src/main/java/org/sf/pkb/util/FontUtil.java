package org.sf.pkb.util;

/**
 * Font size conversions, reached through P.FONT.
 */
public class FontUtil {
	public static final int PT_TO_PX = 1;

	/**
	 * Mode PT_TO_PX turns a point size such as "10pt" into the CSS pixel size "13px" (96 pixels to
	 * 72 points). Any other mode, or a size that is not a number, is returned as it is.
	 */
	public String convert(String size, int mode) {
		if (size == null || mode != PT_TO_PX)
			return size;
		String number = size.trim().toLowerCase();
		if (number.endsWith("pt"))
			number = number.substring(0, number.length() - 2).trim();
		try {
			// Math.round gives a whole number: 10pt is 13.33, so 13px; 12pt gives 16px. A bare
			// "10" is read as points too.
			return Math.round(Double.parseDouble(number) * 96 / 72) + "px";
		} catch (NumberFormatException ex) {
			return size;
		}
	}
}
