/*
 * Loads the id, subject and keywords of every row of pkb_knowledge in the database at the wizard's
 * DB location, sorted by subject, and stores the list in the shared WizardData, reporting progress
 * from 0 to 100. The row count is taken first only to scale the progress bar. Because getCount
 * closes the connection, the query below opens a new one through getConnection. That connection is
 * closed before the database is shut down, and the subclass reuses the helper and data fields.
 */
package org.sf.pkb.gui.importpkb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.gui.ProcessThread;
import org.sf.pkb.gui.ProgressBarDialog;

public class GetListFromPKBThread extends ProcessThread
{
	protected ImportFromDBHelper m_db_helper = null;
	protected WizardData m_data;

	public GetListFromPKBThread(int max, ProgressBarDialog dialog)
	{
		super(max, dialog);
	}

	public GetListFromPKBThread(int max, ProgressBarDialog dialog, WizardData data)
	{
		super(max, dialog);
		m_data = data;
		m_db_helper = new ImportFromDBHelper(m_data.getDBLocation());
	}

	public void process()
	{
		try
		{
			update("Starting database ...", 0);
			m_db_helper.startDB();
			update("Reading ...", 5);
			int count = m_db_helper.getCount();
			ArrayList<KnowledgeInfo> list = new ArrayList<KnowledgeInfo>();
			ResultSet rs = null;
			int index = 0;
			try
			{
				String sql = "SELECT id, subject, keywords FROM pkb_knowledge ORDER BY subject";
				PreparedStatement stat = m_db_helper.getConnection().prepareStatement(sql);
				rs = stat.executeQuery();
				while (rs.next())
				{
					// Content is left null here; the importing subclass reads each selected item's
					// content by id later.
					KnowledgeInfo info = new KnowledgeInfo(rs.getInt(1), rs.getString(2), rs.getString(3), null);
					list.add(info);
					++index;
					// Reading fills 5..95 of the bar; e.g. 30 of 120 rows gives round(5 + 90*30/120)
					// = 28. A count of 0 cannot reach here, since there are then no rows.
					update("reading ...", Math.round(5 + 90f * index / count));
				}
				// result
				m_data.setList(list);
				stat.close();
				rs.close();
			}
			catch (Exception ex)
			{
				ex.printStackTrace();
			}
			finally
			{
				m_db_helper.closeConnection();
			}
			update("Shutdown database ...", 96);
			m_db_helper.shutdownDB();
			update("Finished", 100);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
			update("错误产生在导入源之前!", 100);
		}
	}
}
