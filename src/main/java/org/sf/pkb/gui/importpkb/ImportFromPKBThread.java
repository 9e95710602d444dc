/*
 * Copies the items selected in the wizard from another PKB database into the current one, then
 * post-processes the links in the copied content. For each item, the content is read by its old
 * id. It is saved under the existing id when the current PKB already has that subject, or added as
 * new otherwise, and the old-to-new id pair is recorded in the shared map. Items with knowledge
 * links or image and file links are gathered into two lists, and these are handled after the loop.
 * Progress runs 0-5 for startup, 5-75 for the import, 76-95 for links, then shutdown.
 */
package org.sf.pkb.gui.importpkb;

import java.io.File;
import java.io.FileInputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.contentprocess.ProcessHTMLContent;
import org.sf.pkb.contentprocess.forimport.ProcessHTMLContentForImportPKBFile;
import org.sf.pkb.contentprocess.forimport.ProcessTextContentForImportPKBFile;
import org.sf.pkb.contentprocess.forimport.ProcessTextHTMLContentForImportPKBLink;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.gui.PreferenceDialog;
import org.sf.pkb.gui.ProgressBarDialog;
import org.sf.pkb.util.P;
import org.sf.pkb.util.io.FileUtil;

public class ImportFromPKBThread extends GetListFromPKBThread
{
	public ImportFromPKBThread(int max, ProgressBarDialog dialog)
	{
		super(max, dialog);
	}

	public ImportFromPKBThread(int max, ProgressBarDialog dialog, WizardData data)
	{
		super(max, dialog, data);
	}

	public void process()
	{
		try
		{
			// 0 - 5
			update("Starting database ...", 0);
			m_db_helper.startDB();
			update("Import selected items ...", 5);
			// Each element is cast to KnowledgeInfo, and only its id, subject and keywords are
			// used, since the content is read from the source database below.
			ArrayList<?> listToImport = m_data.getSelectedList();
			ArrayList<KnowledgeInfo> listToPKBLink = new ArrayList<KnowledgeInfo>(); // post-processing
			ArrayList<KnowledgeInfo> listToFileLink = new ArrayList<KnowledgeInfo>(); // post-processing
			int totalToImport = listToImport.size();
			ResultSet rs = null;
			String sql = "SELECT content FROM pkb_knowledge WHERE id = ?";
			HashMap<Integer, Integer> oldNewIDMap = m_data.getOldNewIDMap();
			// Subjects are the match key: an imported item whose subject is already in currentPKB
			// overwrites that item instead of adding a copy.
			HashMap<String, KnowledgeInfo> currentPKB = m_data.getCurrentPKB();
			int countAdded = 0;
			int countOverwrite = 0;
			try
			{
				for (int i=0; i<listToImport.size(); ++i)
				{
					PreparedStatement stat = m_db_helper.getConnection().prepareStatement(sql);
					KnowledgeInfo info = (KnowledgeInfo) listToImport.get(i);
					stat.setInt(1, info.getId());
					rs = stat.executeQuery();
					String content = "";
					if (rs.next())
					{
						if (rs.getMetaData().getColumnType(1) == Types.BLOB)
						{
							byte[] bytes = rs.getBytes(1);
							content = bytes == null ? "" : new String(bytes, "UTF-8");
						}
						else
						{
							content = rs.getString(1);
						}
					}
					stat.close();
					rs.close();
					boolean needToProcessPKBLink = false;
					boolean needToProcessFileLink = false;
					if (content.indexOf("pkb://knowledge/get?id=") >= 0 || content.indexOf("res://pkb/knowledge/get?id=") >= 0)
					{
						needToProcessPKBLink = true;
					}
					if (content.indexOf("pkb://img/") >= 0 || content.indexOf("res://pkb/img/") >= 0 || content.indexOf("pkb://file/") >= 0 || content.indexOf("res://pkb/file/") >= 0)
					{
						needToProcessFileLink = true;
					}
					int newID = -1;
					// Example: importing old id 12 whose subject is already stored as id 40 saves
					// the content over id 40 and maps 12 to 40. An unknown subject gets the id
					// that addKnowledge returns.
					if (currentPKB.keySet().contains(info.getSubject()))
					{
						KnowledgeInfo existInfo = currentPKB.get(info.getSubject());
						newID = existInfo.getId();
						DBHelper.saveKnowledge(newID, info.getSubject(), info.getKeywords(), content);
						oldNewIDMap.put(new Integer(info.getId()), new Integer(newID));
						countOverwrite++;
						// The counts are written to WizardData after every item, so the finish
						// page reports what was saved even if a later item stops the loop.
						m_data.setFinalCountOverwrite(countOverwrite);
					}
					else
					{
						newID = DBHelper.addKnowledge(info.getSubject(), info.getKeywords(), content);
						oldNewIDMap.put(new Integer(info.getId()), new Integer(newID));
						countAdded++;
						m_data.setFinalCountAdded(countAdded);
					}
					if (needToProcessPKBLink)
					{
						KnowledgeInfo newInfo = new KnowledgeInfo(newID, info.getSubject(), info.getKeywords(), content);
						listToPKBLink.add(newInfo);
					}
					if (needToProcessFileLink)
					{
						KnowledgeInfo newInfo = new KnowledgeInfo(newID, info.getSubject(), info.getKeywords(), content);
						listToFileLink.add(newInfo);
					}
					// Example: with 4 items, the first gives round(5 + 70*1/4) = 23 and the last
					// gives 75.
					update("Import selected items ...", Math.round(5 + 70f * (i + 1) / totalToImport));
				}
			}
			catch (Exception ex)
			{
				// An exception ends the loop at that item. Items already saved stay saved, and
				// their collected links are still processed below.
				ex.printStackTrace();
			}
			finally
			{
				m_db_helper.closeConnection();
			}
			// Knowledge links are handled last, so the id map holds every imported pair by the
			// time it is handed to that processor.
			processFileLink(listToFileLink, 76, 85);
			processPKBLink(listToPKBLink, 86, 95, oldNewIDMap);
			update("Shutdown database ...", 96);
			m_db_helper.shutdownDB();
			update("Finished", 100);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			update("错误在导入时发生!", 100);
		}
	}

	/**
	 * Rewrites each collected item's content with a processor given the old-to-new id map, then
	 * saves the result under the item's new id; a failing item is printed and skipped. An empty
	 * list only moves the bar to end.
	 */
	private void processPKBLink(ArrayList<KnowledgeInfo> list, int start, int end, HashMap<Integer, Integer> map)
	{
		if (list == null || list.size() == 0)
		{
			update("处理ekb链接结束.", end);
			return;
		}
		ProcessTextHTMLContentForImportPKBLink processor = new ProcessTextHTMLContentForImportPKBLink();
		processor.OLD_NEW_ID_MAP = map;
		for (int i=0; i<list.size(); ++i)
		{
			KnowledgeInfo info = list.get(i);
			String content = info.getContent();
			try
			{
				String newContent = processor.process(content);
				DBHelper.saveKnowledge(info.getId(), info.getSubject(), info.getKeywords(), newContent);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Takes the source resource directory from the imported database's location and the
	 * destination from P.DIR, creating the destination if it is absent. If either cannot be used,
	 * it moves the bar to end and returns. Each item goes to the HTML or text processor according
	 * to ProcessHTMLContent.isHTML. Their return values are not used, so stored content is not
	 * changed here.
	 */
	private void processFileLink(ArrayList<KnowledgeInfo> list, int start, int end)
	{
		update("正在处理链接文件 ...", start);
		if (list == null || list.size() == 0)
		{
			update("处理链接文件结束.", end);
			return;
		}
		// src directory&destination directory
		File srcResDir = getPKBResourceDir(m_data.getDBLocation());
		if (srcResDir == null)
		{
			update("处理链接文件结束.", end);
			return;
		}
		File destResDir = P.DIR.getPKBResourceDir();
		if (destResDir == null)
		{
			update("处理链接文件结束.", end);
			return;
		}
		if (destResDir.exists() && !destResDir.isDirectory())
		{
			update("处理链接文件结束.", end);
			return;
		}
		if (!destResDir.exists())
		{
			destResDir.mkdirs();
		}
		// processors
		ProcessTextContentForImportPKBFile textProcessor = new ProcessTextContentForImportPKBFile();
		textProcessor.IS_PROCESS_LINK    = true;
		textProcessor.IMPORT_SRC_DIR     = srcResDir;
		textProcessor.IMPORT_DEST_DIR    = destResDir;
		ProcessHTMLContentForImportPKBFile htmlProcessor = new ProcessHTMLContentForImportPKBFile();
		htmlProcessor.IMPORT_SRC_DIR     = srcResDir;
		htmlProcessor.IMPORT_DEST_DIR    = destResDir;
		// processing
		for (int i=0; i<list.size(); ++i)
		{
			KnowledgeInfo info = list.get(i);
			String content = info.getContent();
			try
			{
				if (ProcessHTMLContent.isHTML(content))
				{
					htmlProcessor.process(content);
				}
				else
				{
					textProcessor.process(content);
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Finds the external resource directory for the database at dbPath, assuming that dbPath is
	 * the database directory, its parent is the data directory and the grandparent is the PKB
	 * base. The setting is read from pkb_data.config in the data directory, or else from
	 * pkb.config in the base. A failed check, a blank setting or an exception gives null.
	 */
	private File getPKBResourceDir(String dbPath)
	{
		try
		{
			File dbDir = new File(dbPath);
			if (!dbDir.exists())
			{
				return null;
			}
			if (!dbDir.isDirectory())
			{
				return null;
			}
			File dataDir = dbDir.getParentFile();
			if (!dataDir.exists())
			{
				return null;
			}
			if (!dataDir.isDirectory())
			{
				return null;
			}
			File pkbBase = dataDir.getParentFile();
			File pkbDataConfig = new File(dataDir, "pkb_data.config");
			String pkbExtResDir = "";
			if (pkbDataConfig.exists())
			{
				Properties propFromFile = new Properties();
				try (FileInputStream in = new FileInputStream(pkbDataConfig)) {
					propFromFile.load(in);
				}
				pkbExtResDir = propFromFile.getProperty(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir);
			}
			else
			{
				if (!pkbBase.isDirectory())
				{
					return null;
				}
				File pkbConfig = new File(pkbBase, "pkb.config");
				if (!pkbConfig.exists())
				{
					return null;
				}
				Properties propFromFile = new Properties();
				try (FileInputStream in = new FileInputStream(pkbConfig)) {
					propFromFile.load(in);
				}
				pkbExtResDir = propFromFile.getProperty(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir);
			}
			if (pkbExtResDir.trim().length() == 0)
			{
				return null;
			}
			// A ${pkb.base} token in the setting is replaced with the canonical path of the PKB
			// base before the path is normalized and checked.
			String replaceToken = "${pkb.base}";
			if (pkbExtResDir.indexOf(replaceToken) >= 0)
			{
				String pkbBaseDir = pkbBase.getCanonicalPath();
				pkbExtResDir = P.STR.replace(pkbExtResDir, replaceToken, pkbBaseDir, true);
			}
			pkbExtResDir = FileUtil.normalizePath(pkbExtResDir);
			File resDir = new File(pkbExtResDir);
			if (!resDir.exists())
			{
				return null;
			}
			if (resDir.isDirectory())
				return resDir;
			else
				return null;
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}
}
