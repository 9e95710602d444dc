/*
 * Gives each category item of an SWT tree a keyword query built from its own text and its
 * ancestors' texts, then runs those queries against the database and hangs the hits under the
 * categories as knowledge items. buildQueryString must run first: it counts how often each
 * candidate query occurs across all categories, then stores on each category the shortest one
 * counted only once. searchTopCategory later climbs to the root, and searchCategory refreshes that
 * subtree bottom-up. State travels on the items through the data keys "type", "query",
 * "ChildrenKnowledge" and "result".
 */
package org.sf.pkb.gui.mainscreen.treenav;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;

public class KnowledgeTreeSearchHelper
{
	/**
	 * Works in post-order: category children are searched before this item, so their
	 * ChildrenKnowledge sets exist when this item filters its own hits.
	 */
	private static void searchCategory(TreeItem item)
	{
		if (item == null)
			return;
		item.setData("result",null);
		item.setData("ChildrenKnowledge",null);
		
		TreeItem[] subitems = item.getItems();
		TreeItem tmpItem;		
		//删除之前查询结果
		for (int i=0;i<subitems.length;i++)
		{
			tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("knowledge")==0)
				tmpItem.dispose();
		}
		
		//查询目录
		subitems = item.getItems();
		for (int i=0;i<subitems.length;i++)
		{
			tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("category")==0)
			{			
				searchCategory(tmpItem);
			}
		}
				
		List<KnowledgeInfo> list = null;
	
		String query = (String)item.getData("query");
		
		if (query!=null && query.trim().length()>0)
		{
			try {
				System.out.println("search category : " + query);
				list = DBHelper.searchField("keywords", query, 999);				
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
			
		// A missing or blank query, or a failing database call, leaves the list empty, so the item
		// only loses its old knowledge children.
		if (list == null)
			list = new ArrayList<KnowledgeInfo>();
		
		subitems = item.getItems();
		// Union of the ids found by the direct category children's own queries; a hit already
		// shown under one of them is not repeated here.
		HashSet<Long> allSubKnowledge = new HashSet<Long>();
		for (int i=0;i<subitems.length;i++)
		{ 	tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("category")==0)					
			{							
				HashSet<Long> subKnowledgeSet = (HashSet<Long>) tmpItem.getData("ChildrenKnowledge"); 
				if (subKnowledgeSet!=null)
					allSubKnowledge.addAll(subKnowledgeSet);					
			}
		}

		HashSet<Long> subKnowledgeForCurrentItem = new HashSet<Long>(); 
		List<KnowledgeInfo>result = new ArrayList<KnowledgeInfo>();			
		
		for (KnowledgeInfo info: list)
		{
			Long idObj = new Long(info.getId());
			
			// Every hit id is recorded, even one skipped below, so ChildrenKnowledge holds all ids
			// matched by this item's query while result lists only those given their own items
			// here.
			subKnowledgeForCurrentItem.add(idObj);							
				
			//添加到知识项中,但是子项中已经有了相同的话，就不添加了
			if (allSubKnowledge.contains(idObj))
				continue;
			tmpItem = new TreeItem(item,SWT.NONE); //默认添加到最后一个位置
			tmpItem.setData("type", "knowledge");
			tmpItem.setImage(Resources.IMAGE_KNOWLEDGE_ITEM);
			tmpItem.setData("KnowledgeInfo", info);
			tmpItem.setText(info.getSubject());
			result.add(info);
		}
		item.setData("ChildrenKnowledge", subKnowledgeForCurrentItem);
		
		item.setData("result", result);
		item.setExpanded(true);
		if (item.getExpanded())
		{ 				
			item.setImage(Resources.IMAGE_CATEGORY_OPEN);
		}
		else
		{
			item.setImage(Resources.IMAGE_CATEGORY_CLOSED);	
		}
	}

	/**
	 * Follows getParentItem until it is null and returns the root-level ancestor, or the item
	 * itself when it has no parent.
	 */
	protected static TreeItem getTopItem(TreeItem item)
	{
		if (item==null)
			return null;
		if (item.getParentItem()==null)
			return item;
		
		TreeItem parent = item.getParentItem();
		
		while (parent != null)
		{
			item = parent;
			
			parent = item.getParentItem();
		}
	
		return item;
	}
	
	protected static void searchTopCategory(TreeItem item)
	{
		searchCategory(getTopItem(item));
	}
	
	/**
	 * Walks from item up to the root, appending each text to buf; at each level all lowercased
	 * keys so far become one query of required phrases, counted once, and the walk repeats for
	 * each category descendant. For Java under Lang the queries are ' +"java"' and then ' +"java"
	 * +"lang"', if each text splits into one key.
	 */
	private static void treeWalkForQueryStringSet(TreeItem item, HashMap<String, Integer> queryCountMap)
	{
		StringBuffer buf = new StringBuffer();

		TreeItem current = item;
		
		while (current != null)
		{
			buf.append(' ').append(current.getText());
			
			current = current.getParentItem();
			String keys[] = P.STR.split(buf.toString().toLowerCase());		
			
			StringBuffer queryBuf = new StringBuffer();
			
			if (keys!=null && keys.length>0)
			{
				for (int i=0; i<keys.length;i++)
				{
					queryBuf.append(' ').append('+').append('"').append(keys[i]).append('"');
				}	
				
				String query = queryBuf.toString();
				if (queryCountMap.containsKey(query))
				{					
					int count = queryCountMap.get(query);
					queryCountMap.put(query, new Integer(count+1));
				}
				else
				{
					queryCountMap.put(query, new Integer(1));
				}
			}			
		}
		
		//子树叶统计查询
		TreeItem[] subitems = item.getItems();
		TreeItem tmpItem;		
		for (int i=0;i<subitems.length;i++)
		{			
			tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("category")==0)
				treeWalkForQueryStringSet(tmpItem, queryCountMap);
		}

	}
	
	/**
	 * Repeats the upward walk, but within each level tries the key prefixes in order and keeps the
	 * first query whose count is 1, so the shortest unique query wins; if none is unique, the full
	 * query of the last level is kept. With Java under both Lang and Tools, ' +"java"' counts 2,
	 * so they get ' +"java" +"lang"' and ' +"java" +"tools"'.
	 */
	private static void initQueryString(TreeItem item,HashMap<String, Integer> queryCountMap)
	{
		StringBuffer buf = new StringBuffer();
		
		TreeItem current = item;

		StringBuffer queryBuf = null;
		while (current != null)
		{
			buf.append(' ').append(current.getText());
			
			current = current.getParentItem();
			String keys[] = P.STR.split(buf.toString().toLowerCase());
			
			queryBuf = new StringBuffer();
			if (keys!=null && keys.length>0)
			{
				for (int i=0; i<keys.length;i++)
				{
					queryBuf.append(' ').append('+').append('"').append(keys[i]).append('"');
					
					String query = queryBuf.toString();
					
					if (queryCountMap.containsKey(query))
					{
						int count = queryCountMap.get(query);
						if (count <=1)
						{
							item.setData("query", query);
							return; //由于查询条件多了，包含的记录数就少了，所以查询字符串越长，范围越小;					
						}
					}
				}			
			}
		}
		
		if (queryBuf!=null)
		{
			item.setData("query", queryBuf.toString());
		}
	}
			
	
	
	private static void treeWalkForInitQueryString(TreeItem item,HashMap<String, Integer> queryCountMap)
	{
		if (item== null)
			return;
		
		initQueryString(item,queryCountMap);
		
		TreeItem[] subitems = item.getItems();
		TreeItem tmpItem;		
		for (int i=0;i<subitems.length;i++)
		{			
			tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("category")==0)				
				treeWalkForInitQueryString(tmpItem, queryCountMap);
				
		}
	}
	
	/**
	 * All counting must finish before any query is chosen, since uniqueness depends on the whole
	 * tree; both passes cover the same top-level categories.
	 */
	public static void buildQueryString(Tree tree)
	{						
		if (tree == null)
			return;
		
		HashMap<String, Integer> queryCountMap = new HashMap<String, Integer>();
		
		TreeItem[] subitems = tree.getItems();
		TreeItem tmpItem;		
		for (int i=0;i<subitems.length;i++)
		{
			tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("category")==0)				
				treeWalkForQueryStringSet(tmpItem, queryCountMap);
		}

		subitems = tree.getItems();
		
		for (int i=0;i<subitems.length;i++)
		{
			tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("category")==0)				
				treeWalkForInitQueryString(tmpItem,queryCountMap);
		}		
	}
}
