package org.sf.pkb.gui;

import java.util.List;

import org.sf.pkb.KnowledgeInfo;

/**
 * 全局的数据.
 */
public class GlobalData
{
	/**
	 * 当前被选中的知识的信息.
	 */
	public static KnowledgeInfo currentInfo = null;
	/**
	 * 当前的搜索结果.
	 */
	public static List<KnowledgeInfo> searchResult = null;
	/**
	 * 搜索的关键字.
	 */
	public static String keywords = "";

}
