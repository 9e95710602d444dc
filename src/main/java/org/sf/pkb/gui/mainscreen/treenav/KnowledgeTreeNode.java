/*
 * Copies the category structure of an SWT tree into plain nodes that keep each item's text,
 * expanded flag and category children, so the structure can be held apart from the widgets. A
 * caller creates an empty node and passes it with a TreeItem to the static initWithTreeItem, which
 * fills it depth-first.
 */
package org.sf.pkb.gui.mainscreen.treenav;

import org.eclipse.swt.widgets.TreeItem;

public class KnowledgeTreeNode
{
	
	/**
	 * Copies the text and expand flag of parent into node and recurses only into children whose
	 * "type" data is "category"; other children are dropped, so leaves end with an empty array.
	 */
	public static void initWithTreeItem(KnowledgeTreeNode node, TreeItem parent)
	{
		node.setText(parent.getText());
		node.setExpand(parent.getExpanded());
		TreeItem[] subItems = parent.getItems();
		if (subItems == null)
		{
			node.setSubNodes(null);
			return;
		}
		if (subItems.length == 0)
		{
			node.setSubNodes(new KnowledgeTreeNode[0]);
		}
		else
		{
			// One slot per child keeps child order, with null standing for a non-category child;
			// the second pass packs the non-null slots. For children [category A, knowledge K,
			// category B] the slots are [A', null, B'], categoryCount is 2 and the result is [A',
			// B'].
			KnowledgeTreeNode[] subNodes = new KnowledgeTreeNode[subItems.length];
			
			int categoryCount = 0;
			for (int i =0; i<subItems.length; i++)
			{
				KnowledgeTreeNode newSubNode = new KnowledgeTreeNode();
				
				if ("category".equals(subItems[i].getData("type")))
				{
					categoryCount++;
					
					initWithTreeItem(newSubNode, subItems[i]);
					
					subNodes[i] = newSubNode;
				}
				else
				{
					subNodes[i] = null;
				}
			}
			if (categoryCount == 0)
			{
				node.setSubNodes(new KnowledgeTreeNode[0]);
			}
			else
			{
				KnowledgeTreeNode[] categorySubNodes = new KnowledgeTreeNode[categoryCount];
				int index = 0;
				for (int i =0; i<subNodes.length; i++)
				{
					if (subNodes[i] != null)
					{
						categorySubNodes[index++] = subNodes[i];
					}
				}
				node.setSubNodes(categorySubNodes);
			}
		}
	}
	
	private String m_text;
	private boolean m_expand;
	/**
	 * Null only when getItems returned null; otherwise an array, empty when no child is a
	 * category.
	 */
	private KnowledgeTreeNode[] m_subNodes;
	
	public void setText(String text)
	{
		m_text = text;
	}
	
	public String getText()
	{
		return m_text;
	}
	
	public void setSubNodes(KnowledgeTreeNode[] nodes)
	{
		m_subNodes = nodes;
	}
	
	public KnowledgeTreeNode[] getSubNodes()
	{
		return m_subNodes;
	}

	public boolean isExpand() {
		return m_expand;
	}

	public void setExpand(boolean m_expand) {
		this.m_expand = m_expand;
	}
}
