/*
 * Delivers a KEvent to the listener each KNode has registered under the event's name, in one of
 * four ways: a depth-first walk of the whole tree from the KDom root, only the nodes of a given
 * route, a tree walk that skips a set of nodes, or one node alone. A node is visited before its
 * children. In the tree walks a listener that returns false ends the whole dispatch, because false
 * is passed back up through every level of recursion. Trace lines print only when the owning
 * KDom's DEBUG flag is set.
 */
package org.sf.pkb.util.event;

import java.util.ArrayList;
import java.util.HashSet;

/**
 * event helper
 */
public class HelperEvent {

	/**
	 * debug info
	 */
	private static void debug(KNode knode,InterfaceKListener listener,KEvent kev){
		// The flag is read from the KDom the node belongs to, so each dom's tracing is switched on
		// separately.
		if(knode.getKDom().DEBUG){
			System.out.println("## " + knode.getName() + " process " +  kev.toString());
    		if(listener.getDesc().length() >0)
    			System.out.println("   " + listener.getDesc() );		
    	}
	}
	
	/**
	 * debug stop
	 */
	private static void debug(KNode knode,String message){
    	if(knode.getKDom().DEBUG){
    		System.out.println("####" + knode.getName() + " " + message);
    	}
	}
	
	/**
	 * walk through the tree to process the event
	 */
	private static boolean treeWalkForProcess(KNode knode,KEvent kev) throws Exception {
	    
		// A null event yields false, so callers stop as if a listener refused. A null node yields
		// true, so the walk simply carries on.
		if(kev == null)
			return false;
		if(knode == null)
			return true;
		
		//find listener to the event
		 String kevName = kev.getName();
		 InterfaceKListener listener =  knode.getListener(kevName);
		 //process
		 if(listener!=null){
			 debug(knode,listener, kev);
			 // The parent's listener runs before any child is visited. Returning false here also
			 // skips this node's own children.
			 boolean cont = listener.handle(knode,kev);
		    	if(cont==false){
		    		debug(knode,"Stop processing.");
		    		return false; 
		    	}
		 }
		
		 ArrayList<KNode> children = knode.getChildren();
		 for(int i=0;i<children.size();i++) {
			 // Example: root A has children B and C. If B's listener returns false, B's call
			 // returns false, A's loop returns false, and C is never reached.
			 boolean cont = treeWalkForProcess(children.get(i),kev);
			 if(cont==false)
		    		return false;
		 }
		 return true;
	}
	
	/**
	 * walk through the tree to process the event
	 */
	public static void process(KDom kdom,KEvent kev) throws Exception {
		// If the dom has no root, the walk returns true at once and no listener runs.
		treeWalkForProcess(kdom.getRoot(), kev);
	}
	
	/**
	 * process the event with certain route
	 * @param kdom
	 * @param kev
	 * @param route
	 * @exception Exception
	 */
	public static void process(KDom kdom,KEvent kev,String[] route) throws Exception {
		if(kdom== null)
			return;
		
		if( route == null || route.length==0)
			return;
		
		// Handlers run in route order, not tree order. A name listed twice is handled twice, and
		// names with no node are skipped.
		for(int i=0;i<route.length;i++){
			String knodeName = route[i];
			KNode knode = kdom.findByName(knodeName);
			if(knode != null){
			  // Unlike the tree walk, there is no null check on the event here, so it must be
			  // non-null.
			  InterfaceKListener li = knode.getListener(kev.getName());
			  if(li != null){
		    		debug(knode,li, kev);
		    		boolean cont = li.handle(knode,kev);
		    		if(cont==false){
		    			debug(knode,"Stop processing.");
		    			return; 
		    		}
			  }
			}
		}
		
	}
	
	/**
	 * fire event with routes
	 * @param kdom
	 * @param kev
	 * @param knodes
	 * @exception Exception
	 */
	public static void process(KDom kdom,KEvent kev,KNode[] knodes) throws Exception {
		if(kdom== null)
			return;
		
		if( knodes == null || knodes.length==0)
			return;
		
		// Null entries are skipped. A false result stops the remaining entries, just as in the
		// name route.
		for(int i=0;i<knodes.length;i++){
			KNode knode = knodes[i];
			if(knode != null){
			  InterfaceKListener li = knode.getListener(kev.getName());
			  if(li != null){
		    		debug(knode,li, kev);
		    		boolean cont = li.handle(knode,kev);
		    		if(cont==false){
		    			debug(knode,"Stop processing.");
		    			return; 
		    		}
			  }
			}
		}
		
	}
	
	/**
	 * walk through the tree to process the event
	 */
	private static boolean treeWalkProcessIgnore(KNode knode,KEvent kev,HashSet<String> set) throws Exception {
    
		if(kev == null)
			return false;
		if(knode == null)
			return true;
		
		//not in ignore list
		if(!set.contains(knode.getName())){
			 //find listener to the event
			 String kevName = kev.getName();
			 InterfaceKListener listener =  knode.getListener(kevName);
			 if(listener != null){
				 debug(knode,listener, kev);
				 boolean cont = listener.handle(knode,kev);
			    	if(cont==false){
			    		debug(knode,"Stop processing.");
			    		return false; 
			    	}
			 }
		}
		
		 // Children are walked even when this node is ignored, so only the listed nodes are
		 // skipped, not their subtrees.
		 ArrayList<KNode> children = knode.getChildren();
		 for(int i=0;i<children.size();i++) {
			 KNode current = children.get(i);
			 boolean cont = treeWalkProcessIgnore(current,kev,set);
			 if(cont==false)
		    		return false;
		 }
		 return true;
	}
	
	
	/**
	 * process event  ignoring the route knodes
	 * @param kdom
	 * @param kev
	 * @param route
	 * @exception Exception
	 */
	public static void processIgnore(KDom kdom,KEvent kev,String[] route) throws Exception {
		if(kdom== null)
			return;
		
		// An empty or null ignore list returns before any walk, so no listener runs at all, rather
		// than every node running.
		if( route == null || route.length==0)
			return;
		
		HashSet<String> set = new HashSet<String>();
		for(int i=0;i<route.length;i++){
		   set.add(route[i]);	
		}
		
		treeWalkProcessIgnore(kdom.getRoot(),kev,set);
	}
	
	/**
	 * Same walk as the name-based version, but ignored nodes are matched as KNode set members.
	 * KNode does not override equals, so matching is by identity.
	 */
	private static boolean treeWalkProcessIgnoreKNodes(KNode knode,KEvent kev,HashSet<KNode> set) throws Exception{
		if(kev == null)
			return false;
		if(knode == null)
			return true;
		
		//not in ignore list
		if(!set.contains(knode)){
			 //find listener to the event
			 String kevName = kev.getName();
			 InterfaceKListener listener =  knode.getListener(kevName);
			 if(listener != null){
				 debug(knode,listener, kev);
				 boolean cont = listener.handle(knode,kev);
			    	if(cont==false){
			    		debug(knode,"Stop processing.");
			    		return false; 
			    	}
			 }
		}
		
		 ArrayList<KNode> children = knode.getChildren();
		 for(int i=0;i<children.size();i++) {
			 KNode current = children.get(i);
			 boolean cont = treeWalkProcessIgnoreKNodes(current,kev,set);
			 if(cont==false)
		    		return false;
		 }
		 return true;
	}
	
	
	   public static void processIgnore(KDom kdom,KEvent kev,KNode[] route) throws Exception {
			if(kdom== null)
				return;
			
			if( route == null || route.length==0)
				return;
			
			HashSet<KNode> set = new HashSet<KNode>();
			for(int i=0;i<route.length;i++){
			   set.add(route[i]);	
			}
			
			// A node found under more than one name still counts as one set member.
			treeWalkProcessIgnoreKNodes(kdom.getRoot(),kev,set);
		}
	
	/**
	 * process the knode it self
	 * @param knode
	 * @param kev
	 * @exception Exception
	 */
	public static void process(KNode knode,KEvent kev) throws Exception {
		//do nothing
		if(kev==null)
			return;
		
		if(knode==null)
			return;
		
		String kevName = kev.getName();
		InterfaceKListener listener =  knode.getListener(kevName);
		if(listener!=null){
			debug(knode,listener, kev);
			// The result is ignored and the children are not visited, because only this node is
			// handled.
			listener.handle(knode,kev);
		}
	}
	
}
