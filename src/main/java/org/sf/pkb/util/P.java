/*
 * Holds shared instances of the utility classes as static fields, reached as P.DIR, P.STR, P.BOT
 * and P.FONT.
 */
package org.sf.pkb.util;

public class P {
	public static PKBDirUtil DIR = new PKBDirUtil();

	public static PKBStringUtil STR = new PKBStringUtil();
	
	public static SWTBotHelper BOT = new SWTBotHelper();
	
	public static FontUtil FONT = new FontUtil();
}
