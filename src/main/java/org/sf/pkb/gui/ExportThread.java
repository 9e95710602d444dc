/*
 * Writes each knowledge entry returned by DBHelper.getAll into the target directory as its own
 * file, then writes an index.html that links to all of them, reporting progress through the
 * inherited update method. The first 10 points of progress cover loading and the other 90 are
 * spread over the entries. Each entry's content field is overwritten with its file name in the
 * first loop, and the index loop reads it back as the link target, so the two loops must run in
 * this order. Any exception ends the export with an error message at progress 100.
 */
package org.sf.pkb.gui;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;

/**
 * 导出知识的线程.
 */
public class ExportThread extends ProcessThread
{
	private String dirName;
	
	public ExportThread(int max, ProgressBarDialog dialog)
	{
		super(max, dialog);
	}
	
	public ExportThread(int max, ProgressBarDialog dialog, String dirName)
	{
		super(max, dialog);
		// Ensures a trailing separator so that dirName + fileName forms a path inside the
		// directory.
		if(dirName.endsWith(File.separator))
			this.dirName = dirName;
		else
			this.dirName = dirName + File.separator;
	}
	
	public void process()
	{
		try
		{
			update("\u5bfc\u51fa\u77e5\u8bc6\u5e93...", 0);
			List<KnowledgeInfo> all = DBHelper.getAll();

			update("\u5bfc\u51fa\u77e5\u8bc6\u5e93...", 10);
			//write content to file
			for(int i = 0; i < all.size(); i++)
			{
				// Progress grows with i; with 4 entries, i = 0 gives round(22.5) = 23, so 33 is
				// shown, and the last entry gives 90, so 100.
				KnowledgeInfo info = all.get(i);
				//update progress
				int percentage = (int) Math.round((i + 1) * 90.0 / all.size());
				
				String content = DBHelper.getKnowledgeContent(info.getId());
				String fileName = "";
				// Content starting with an html tag gets an h_ .html name and anything else a t_
				// .txt name; the id keeps names distinct per entry.
				if(content.startsWith("<html") || content.startsWith("<HTML"))
					fileName = "h_" + info.getId() + ".html";
				else
					fileName = "t_" + info.getId() + ".txt";
				File file = new File(dirName + fileName);
				// The writer below opens in append mode, so deleting first makes the write replace
				// an old export instead of extending it.
				if(file.exists())
					file.delete();
				FileWriter fw = new FileWriter(dirName + fileName, true);
				try {
					fw.write(content);
				} finally {
					fw.close();
				}
				
				// Stores the file name where the index loop expects the link target.
				info.setContent(fileName);
				update("\u5bfc\u51fa\u77e5\u8bc6\u5e93 ...", 10 + percentage);
			}
			
			//write index.html
			File file = new File(dirName + "index.html");
			if(file.exists())
				file.delete();
			StringBuffer buf = new StringBuffer();
			buf.append("<html><body>");
			for(int i = 0; i < all.size(); i++)
			{
				KnowledgeInfo info = all.get(i);
				buf.append("<A HREF='").append(info.getContent()).append("' TARGET='_BLANK'>").append(info.getSubject()).append("</A><BR/>");
			}
			buf.append("</body></html>");
			FileWriter fw = new FileWriter(dirName + "index.html", true);
			try {
				fw.write(buf.toString());
			} finally {
				fw.close();
			}
			
			update("\u5bfc\u51fa\u77e5\u8bc6\u5e93\u5b8c\u6210!", 100);
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			update("\u5728\u5bfc\u51fa\u65f6\u53d1\u4e0a\u9519\u8bef!", 100);
		}
	}
}
