package org.sf.pkb.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TextFormatConvert {
	public static int UNIX_FORMAT = 1;

	public static int WINDOW_FORMAT = 2;

	public static final char EOF = (char) 0x001A; // x'1A' for DOS; ^z

	public static final char CR = (char) 0x000D; // \r

	public static final char LF = (char) 0x000A; // \n

	/**
	 * 
	 * x'0D 0A' line separators in Windows and some network files x'0A' line
	 * separators in unix and linux x'0D' line separators in certain network
	 * systems x'1A' end-of-file markers in DOS This class will unify the
	 * line-separators in a text file based on the expecting format.
	 */

	public static byte[] convert(File src, int destType) throws Exception {
		// Reads the whole file into memory and returns the converted bytes. An empty file gives
		// null.
		FileInputStream srcIS = null;
		byte[] srcBytes = null;
		byte[] destBytes = null;
		int srcBytesLength = 0;
		int destBytesLength = 0;
		int countLF = 0;
	
		if (src.length() > Integer.MAX_VALUE)
			throw new Exception("Source file is too large to convert.");
		srcBytesLength = (int)src.length();
		srcBytes = new byte[srcBytesLength];
		int offset = 0;
		int numRead = 0;
		srcIS = new FileInputStream(src);
		// A read may return fewer bytes than asked. The loop runs until the buffer is full or the
		// stream ends, and a short total is an error.
		while (offset < srcBytes.length
				&& (numRead = srcIS.read(srcBytes, offset, srcBytes.length
						- offset)) >= 0) {
			offset += numRead;
		}
		srcIS.close();
		srcIS = null;
		if (offset < srcBytes.length) {
			throw new IOException("Could not completely read file "
					+ src.getName());
		}
	
		// check the text file
		for (int i = 0; i < srcBytesLength; i++) {
			// Any 0x1A byte anywhere rejects the file. LFs are counted to size the output buffer.
			int ch = srcBytes[i];
			if (ch == LF) {
				++countLF;
			}
			if (ch == EOF) {
				throw new Exception("Srouce file is not a text file.");
			}
		}
	
		// the converted content must still fit into an array
		if (srcBytesLength + countLF > Integer.MAX_VALUE)
			throw new Exception("File is too large");
	
		// The buffer is sized for the case where every LF gains a CR. For example, 100 bytes with
		// 10 LFs give 110. It is trimmed to the length actually written below.
		destBytesLength = srcBytesLength + countLF;
		destBytes = new byte[destBytesLength];
	
		// actually convert one format to the other
		int index = 0;
		for (int i = 0; i < srcBytesLength; i++) {
			// \r\n ==> \n
			if (destType == UNIX_FORMAT && srcBytes[i] == CR
					&& i < srcBytesLength - 1 && srcBytes[i + 1] == LF) {
				// CR followed by LF becomes a single LF. A lone CR is kept.
				destBytes[index++] = (byte) LF;
				++i;
			} else
			// \n ==> \r\n
			if (destType == WINDOW_FORMAT && srcBytes[i] == LF
					&& (i == 0 || srcBytes[i - 1] != CR)) {
				// A LF without a CR before it is written as CR LF; an existing CR LF is kept.
				destBytes[index++] = (byte) CR;
				destBytes[index++] = (byte) LF;
			} else
				destBytes[index++] = srcBytes[i];
		}
		int actualDestBytesLength = index;
	
		if (destBytes == null || actualDestBytesLength <= 0)
			return null;
	
		byte[] newBytes = new byte[actualDestBytesLength];
		System.arraycopy(destBytes, 0, newBytes, 0, actualDestBytesLength);
		return newBytes;
	}
	
	/**
	 * Arguments are the format, the source and an optional destination; with only two, the source
	 * is overwritten. The default format follows os.name. Unix or linux in the format wins over
	 * windows or dos. Fewer than two arguments does nothing.
	 */
	public static void main(String[] args) throws Exception {
		if (args == null || args.length < 2)
			return;
	
		String srcFileName = null;
		String destFileName = null;
		String destFormat = args[0].toLowerCase();
		int destType = WINDOW_FORMAT;
		if (System.getProperty("os.name").toLowerCase().indexOf("windows") < 0)
			destType = UNIX_FORMAT;
			
		if (destFormat.indexOf("windows") >= 0 || destFormat.indexOf("dos") >= 0)
			destType = WINDOW_FORMAT;
		if (destFormat.indexOf("unix") >= 0 || destFormat.indexOf("linux") >= 0)
			destType = UNIX_FORMAT;
		if (args.length == 2) {
			srcFileName = args[1];
			destFileName = args[1];
		} else {
			srcFileName = args[1];
			destFileName = args[2];
		}
	
		File src = null;
		File dest = null;
		src = new File(srcFileName);
		dest = new File(destFileName);
	
		byte[] bytes = convert(src, destType);
		// An IOException reaches the caller, which learns that nothing was written.
		if (bytes != null) {
			FileOutputStream fos = new FileOutputStream(dest);
			fos.write(bytes);
			fos.close();
		}
	}
}
