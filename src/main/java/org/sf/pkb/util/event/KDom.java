package org.sf.pkb.util.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 *  K Dom 
 *  
 *  use K Dom to manager the listeners
 */
public class KDom {
	
	/**
	 * debug mode
	 */
	public boolean DEBUG=false;
	
	/**
	 * manage the KDom here
	 */
	private static HashMap<String,KDom> m_doms = new HashMap<String,KDom>();
	
	/**
	 * get the KDom
	 * @param name
	 * @return KDom object
	 */
	public static KDom getKDom(String name){
		// Lazily creates one shared KDom per name, so all callers using the same name get the same
		// instance. The static map is not synchronized.
		KDom kdom = m_doms.get(name);
		if(kdom == null){
			m_doms.put(name,new KDom());
			kdom = m_doms.get(name);
		}
		return kdom;
	}
	
	/**
	 * the root
	 */
	private KNode  m_root=null;
	
	/**
	 * manage the names of knodes by the hash table
	 */
	private HashMap<String,KNode> m_node_name_map = new HashMap<String,KNode>();
	
	/**
	 * get the root
	 */
	public KNode getRoot(){
		return this.m_root;
	}
	
	/**
	 * set the root
	 * @param root
	 */
	public void setRoot(KNode root){
		this.m_root = root;
	}
	
	/**
	 * add a new knode
	 * @param parent
	 * @param name
	 * @return KNode
	 * @exception Exception
	 */
	public KNode addKNode(KNode parent,String name) throws Exception{
		// Adding a name that already exists replaces the earlier mapping, so findByName returns
		// only the newest node. The older node stays in the tree.
		KNode knode = new KNode(this,parent,name);
		m_node_name_map.put(name,knode);
		return knode;
	}
	
	/**
	 * find by name
	 * @param name
	 * @return KNode object
	 */
	public KNode findByName(String name){
		KNode node = m_node_name_map.get(name);
		return node;
	}
	
	/**
	 * finde by the attached object
	 * @param obj
	 */
	public KNode findByAttachedObject(Object obj){
		if(obj == null)
			return null;
		// Linear scan over all named nodes. The first node whose attached object equals obj wins,
		// and iteration order is that of the HashMap.
		Iterator<String>  itr  = m_node_name_map.keySet().iterator();
		while(itr.hasNext()){
			String key = itr.next();
			KNode knode = m_node_name_map.get(key);
		    if( knode.getAttachedObj()!=null 
		    		&& knode.getAttachedObj().equals(obj)){
		    	return knode;
		    }
		}
		return null;
	}

	/**
	 * remove the knode 
	 * @param knode
	 */
	public void removeKNode(KNode knode){
		
		if(knode==null)
			return;
		
		// Only the node itself is detached; its subtree goes with it because the children list is
		// cleared by reset(). The names of the node and its subtree are forgotten first.
		KNode parent = knode.getParent();
		ArrayList<KNode> subtree = new ArrayList<KNode>();
		subtree.add(knode);
		for(int i=0;i<subtree.size();i++){
			KNode tmp = subtree.get(i);
			subtree.addAll(tmp.getChildren());
			if(m_node_name_map.get(tmp.getName()) == tmp)
				m_node_name_map.remove(tmp.getName());
		}
		
		//remove form parent
		if(parent != null){
		   ArrayList<KNode> children = parent.getChildren();
		   Iterator<KNode> itr = children.iterator();
		   while(itr.hasNext()){
			   KNode tmp = itr.next();
			   if(tmp.equals(knode))
				   itr.remove();
		   }
		}else{
		  //delete itself from the kdom 
		  if(m_root!=null && m_root.equals(knode)){
		    	m_root = null;
          }
		}
		
		//reset the knode
		knode.reset();
		// Nulling the parameter has no effect outside this method.
		knode = null;
	}
	
	/**
	 * fire the event
	 * @param kev
	 * @exception Exception
	 */
	public void fireEvent(KEvent kev) throws Exception {	
		if(DEBUG){
			System.out.println("========== fireEvent " + kev);
		}
		//walk through the tree
		HelperEvent.process(this,kev);
		if(DEBUG){
			System.out.println();
		}
	}
	
	/**
	 * fire event with route
	 * @param kev
	 * @param route the names of the knodes that should be walked through
	 * @exception Exception
	 */
	public void fireEvent(KEvent kev,String[] route) throws Exception {
		if(DEBUG){
			System.out.println("========== fireEvent with route : "+ kev + " route:" +route);
		}
		HelperEvent.process(this,kev,route);
		if(DEBUG){
			System.out.println();
		}
	}
	
	/**
	 *  fire event with route
	 *  the route is the knodes the should be touched (only these knod 
	 *  can receive the event ,others will be not)
	 */
	public void fireEvent(KEvent kev,KNode[] knodes) throws Exception {
		if(DEBUG){
			System.out.println("========== fireEvent with route : "+ kev + " route:" +knodes);
		}
		HelperEvent.process(this,kev,knodes);
		if(DEBUG){
			System.out.println();
		}
	}
	
	/**
	 * fire event but ignore the given route nodes
	 * @param kev
	 * @param route the names of the knodes should not be walked through
	 * @exception Exception
	 */
	public void fireEventIgnore(KEvent kev,String[] route) throws Exception {
		if(DEBUG){
			System.out.println("========== fireEvent ignore route : "+ kev + " route:" +route);
		}
		HelperEvent.processIgnore(this,kev,route);
		if(DEBUG){
			System.out.println();
		}
	}
	
	/**
	 * fire event but ignore the given route knodes
	 * @param kev
	 * @param knodes
	 * @exception Exception
	 */
	public void fireEventIgnore(KEvent kev,KNode[] knodes) throws Exception {
		if(DEBUG){
			System.out.println("========== fireEvent ignore route : "+ kev + " route:" +knodes);
		}
		HelperEvent.processIgnore(this,kev,knodes);
	}
	
	/**
	 * reset
	 */
	public void reset(){
		this.m_root = null;
		// After reset this KDom cannot add or find nodes; the map is null.
		this.m_node_name_map = null;
	    //remove from the map
		Iterator<String> itr = m_doms.keySet().iterator();
		while(itr.hasNext()){
			String key = itr.next();
			KDom kd = m_doms.get(key);
			// Removes the first registry entry that maps to this instance, found by identity.
			if(kd.equals(this)){
				m_doms.remove(key);
				return ;
			}
		}
	}
	
	/**
	 * walk through the k dom
	 * @param node
	 * @param buf
	 */
	private void treeWalkForDebug(KNode node,StringBuffer buf,int indent){
		if(node == null)
			return;
		StringBuffer indentBuf = new StringBuffer();
		for(int i=0;i<indent;i++){
			indentBuf.append("  |");
		}
		// The indent prefix is repeated inside toString(indent) so that listener lines line up
		// under the node. For example, at depth 2 the prefix is "  |  |".
		buf.append(indentBuf).append(node.toString(indentBuf.toString()));
		ArrayList<KNode>  children = node.getChildren();
		for(int i=0;i<children.size();i++){
			treeWalkForDebug(children.get(i),buf,indent + 1);
		}
	}
	
	/**
	 * debug info
	 */
	public String toString(){
		StringBuffer buf  = new StringBuffer();
		treeWalkForDebug(m_root,buf,0);
		return buf.toString();
	}
}
