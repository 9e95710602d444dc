/*
 * Holds the state shared by the import wizard's pages. The first page stores the source kind, its
 * location, the resolved database directory, the loaded item list and a snapshot of current
 * subjects. The second page stores the chosen items. The last page stores the old-to-new ID map
 * and the added and overwritten counts, which decide whether the main screen needs a refresh.
 */
package org.sf.pkb.gui.importpkb;

import java.util.ArrayList;
import java.util.HashMap;

import org.sf.pkb.KnowledgeInfo;

public class WizardData {
	/**
	 * These values match the source combo's indices, where 0 is the blank entry; the type field
	 * holds -1 until the first page stores one.
	 */
	public static final int IMPORT_SRC_PKB_ZIP = 1;
	public static final int IMPORT_SRC_PKB_DIR = 2;
	
	// page 1
	private int m_source_type = -1;
	private String m_source_location = "";
	private String m_db_location = "";
	private ArrayList<?> m_list = null;
	// page 2
	private ArrayList<?> m_selected_list = null;

	// page3
	private HashMap<Integer, Integer> m_oldNewIDMap = null;
	/**
	 * Only ever switched on: either count setter sets it when given a positive value, and nothing
	 * sets it back to false, so a later count of zero leaves it on.
	 */
	private boolean m_need_refresh = false;
	
	private int m_FinalCountAdded = 0;
	private int m_FinalCountOverwrite = 0;
	
	// finished
	private boolean m_finished = false;
	
	// current pkb map
	private HashMap<String, KnowledgeInfo> m_current_pkb = null;
	
	public boolean isRefreshNeeded() {
		return m_need_refresh;
	}
	
	public int getFinalCountAdded() {
		return m_FinalCountAdded;
	}

	public void setFinalCountAdded(int finalCountAdded) {
		this.m_FinalCountAdded = finalCountAdded;
		if(m_FinalCountAdded>0) 
			m_need_refresh = true;
	}

	public int getFinalCountOverwrite() {
		return m_FinalCountOverwrite;
	}

	public void setFinalCountOverwrite(int finalCountOverwrite) {
		this.m_FinalCountOverwrite = finalCountOverwrite;
		if(m_FinalCountOverwrite>0)
			m_need_refresh = true;
	}

	public HashMap<Integer, Integer> getOldNewIDMap() {
		// Created lazily, so this getter never returns null; resetOldNewIDMap replaces the map
		// with an empty one on each pass through the first page.
		if(m_oldNewIDMap==null) 
			m_oldNewIDMap=new HashMap<Integer, Integer>();
		return (m_oldNewIDMap);
	}
	
	public void setOldNewIDMap(HashMap<Integer, Integer> maps) {
		m_oldNewIDMap = maps;
	}
	
	public void resetOldNewIDMap() {m_oldNewIDMap=new HashMap<Integer, Integer>();}
	
	public ArrayList<?> getSelectedList() { return (m_selected_list); }
	public void setSelectedList(ArrayList<?> list) { m_selected_list = list; }
	
	public boolean isFinished() { return (m_finished); }
	public void setFinished(boolean finished) {m_finished = finished;}
	
	public String getDataSourceLocation() {
		return (m_source_location);
	}
	public void setDataSourceLocation(String source_location) {
		this.m_source_location = source_location;
	}
	public int getDataSourceType() {
		return (m_source_type);
	}
	public void setDataSourceType(int source_type) {
		this.m_source_type = source_type;
	}
	public ArrayList<?> getList() {
		return (m_list);
	}
	public void setList(ArrayList<?> list) {m_list = list;}
	public String getDBLocation() {
		return (m_db_location);
	}
	public void setDBLocation(String db_location) {
		this.m_db_location = db_location;
	}
	/**
	 * Null until the first page builds the subject map, and left unchanged by that page once set.
	 */
	public HashMap<String, KnowledgeInfo> getCurrentPKB() {
		return (m_current_pkb);
	}
	public void setCurrentPKB(HashMap<String, KnowledgeInfo> current_pkb) {
		this.m_current_pkb = current_pkb;
	}
}
