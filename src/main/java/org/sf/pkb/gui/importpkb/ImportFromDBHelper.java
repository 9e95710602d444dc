/*
 * Wraps an embedded Derby database at a given directory: it opens and caches one connection,
 * checks for the pkb_knowledge table, counts rows, reads one item's content and shuts the database
 * down. getCount and getKnowledgeContent each close the cached connection when done, so a later
 * getConnection call opens a new one. shutdownDB also drops the cached reference.
 */
package org.sf.pkb.gui.importpkb;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Properties;

public class ImportFromDBHelper
{
	private static String driver = "org.apache.derby.jdbc.EmbeddedDriver";
	private static String protocol = "jdbc:derby:";
	private String m_dbLocation = "";
	private Connection m_conn   = null;
	/**
	 * Returns the cached connection if there is one; otherwise it loads the embedded driver and
	 * opens the database with create=false, so a missing database fails instead of being created.
	 */
	public Connection getConnection() throws Exception
	{
		if (m_conn != null)
			return m_conn;
		String dbDir = m_dbLocation;
		// create a new driver
		Class.forName(driver).newInstance();
		Properties props = new Properties();
		props.put("create", "false");
		props.put("databaseName", "db");
		props.put("user", "user1");
		props.put("password", "user1");
		m_conn = DriverManager.getConnection(protocol + dbDir, props);
		return m_conn;
	}
	public ImportFromDBHelper(String dbLocation)
	{
		m_dbLocation = dbLocation;
	}
	public void closeConnection()
	{
		try
		{
			if (m_conn != null)
			{
				m_conn.commit();
				m_conn.close();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			m_conn = null;
		}
	}
	/**
	 * Returns false when the directory is missing, and otherwise whether the PKB_KNOWLEDGE table
	 * exists; the name is upper case because Derby stores unquoted identifiers that way. The
	 * connection stays open afterwards.
	 */
	public boolean startDB() throws Exception
	{
		String dbDir = m_dbLocation;
		File dir = new File(dbDir);
		if (!dir.exists())
			return false;
		if (getConnection() == null)
			throw new Exception("Cannot connect to database!");
		ResultSet rs = getConnection().getMetaData().getTables(null, null, "PKB_KNOWLEDGE", null);
		return rs.next();
	}
	public void shutdownDB()
	{
		String dbDir = m_dbLocation;
	    boolean gotSQLExc = false;
	    try
	    {
	    	// Derby reports a successful shutdown by throwing an SQLException, so a caught
	    	// exception is treated as the normal outcome.
	    	DriverManager.getConnection("jdbc:derby:" + dbDir + ";shutdown=true");
	    }
	    catch (SQLException se)
	    {
	    	gotSQLExc = true;
	    }
	    if (!gotSQLExc)
	    	System.out.println("Database did not shut down normally");
	    else
	    	System.out.println("Database shut down normally");
	    m_conn = null;
	}
	public int getCount()
	{
		ResultSet rs = null;
		int count = 0;
		try
		{
			String sql = "SELECT count(*) FROM pkb_knowledge";
			PreparedStatement stat = getConnection().prepareStatement(sql);
			rs = stat.executeQuery();
			if (rs.next())
				count = rs.getInt(1);
			stat.close();
			rs.close();
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			closeConnection();
		}
		return count;
	}
	public String getKnowledgeContent(int id)
	{
		ResultSet rs = null;
		String content = "";
		try
		{
			String sql = "SELECT content FROM pkb_knowledge WHERE id = " + id;
			PreparedStatement stat = getConnection().prepareStatement(sql);
			rs = stat.executeQuery();
			if (rs.next())
			{
				// Content may be stored as a BLOB, which is decoded as UTF-8, or as a character
				// column; no row or an error leaves the empty string.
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
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		finally
		{
			closeConnection();
		}
		return content;
	}
}
