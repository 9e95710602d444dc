package org.sf.pkb.util.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

/**
 * A tree node owned by one KDom, holding at most one listener per event name plus arbitrary keyed
 * data.
 */
public class KNode {
	
	/**
	 * kdom
	 */
	private KDom  m_dom = null;
	
	/**
	 *  parent
	 */
	private  KNode m_parent = null;
	
	/**
	 * root
	 */
	private  KNode m_root = null;
	
	/**
	 * children
	 */
	private ArrayList<KNode> m_children = new ArrayList<KNode>();
	
	/**
	 * listeners hold here
	 */
	private HashMap<String,KListener> m_listeners = new HashMap<String,KListener>();
	
	/**
	 * attached object
	 */
	private Object  m_attached_obj = null;
	
	/**
	 *  data buffer kept  here
	 */
	private HashMap<String,Object> m_data_map = new HashMap<String,Object>();
	
	/**
	 * name
	 */
	private String m_name = "";
	
	/**
	 * constructor
	 */
	public KNode() {
	}
	
	/**
	 * constructor
	 * @param kdom
	 * @param parent
	 * @param name
	 */
	public KNode(KDom kdom,KNode parent,String name) throws Exception{
	
		this.m_parent = parent;
		this.m_name = name;
		m_dom = kdom;
		
		// A node without a parent becomes the KDom's root. A second parentless node makes this
		// constructor throw, so each KDom has at most one root.
		if(parent!=null){
		    //get a root pointer
		    m_root = parent.getRoot();
		    //add to the list
			parent.getChildren().add(this);
		}else{
			//check root
			if(kdom.getRoot()!=null)
			    throw new Exception("错误:根节点已经存在.");
			else
			    kdom.setRoot(this);
			m_root = this;
		}
	}
	
	/**
	 * getParent()
	 */
	public KNode getParent(){
		return m_parent;
	}
	
	/**
	 * getRoot()
	 */
	public KNode getRoot(){
		return this.m_root;
	}
	
	/**
	 * get attached Object
	 */
	public Object getAttachedObj(){
		return this.m_attached_obj;
	}
	
	/**
	 * attach object
	 */
	public void setAttachedObj(Object obj){
		this.m_attached_obj = obj;
	}
	
	/**
	 * getChildren();
	 */
	public ArrayList<KNode> getChildren(){
		return this.m_children;
	}
	
	/**
	 * get name
	 */
	public String getName(){
		return this.m_name;
	}
	
	/**
	 * get KDom
	 */
	public KDom getKDom(){
		return this.m_dom;
	}
	
	/**
	 * add a new knode
	 * @param name name of the kNode
	 */
	public KNode add(String name)  throws Exception {
		return m_dom.addKNode(this,name);
	}
	
	/**
	 * get data
	 * @param key
	 */
	public Object data(String key){
		return m_data_map.get(key);
	}
	
	/**
	 * set a object to a sepcified name
	 * @param key
	 * @param obj
	 */
	public void data(String key,Object obj){
	
		//if obj is null remove
		if(obj ==null)
			m_data_map.remove(key);
		else
			m_data_map.put(key,obj);
	}
	
	/**
	 * get data
	 */
	public HashMap<String,Object> data(){
		return m_data_map;
	}
	
	/**
	 * get the listener for the event name
	 */
	public KListener getListener(String name){
		return m_listeners.get(name);
	}
	
	/**
	 * add listener
	 * @param eventName event name
	 * @param listener
	 */
	public void addListener(String eventName,KListener listener){
		// One listener per event name; adding a second listener for the same name replaces the
		// first.
		m_listeners.put(eventName, listener);
	}
	
	/**
	 * get listeners of all
	 */
	public HashMap<String,KListener> getListeners(){
		return this.m_listeners;
	}
	
	/**
	 * process the event
	 * @param kev
	 * @exception Exception
	 */
	public void fireEvent(KEvent kev,boolean spread) throws Exception {
		
		if(m_dom.DEBUG){
			System.out.println("========== "+m_name+" fireEvent : "+kev + " spread :" +spread);
		}
		//process self
		HelperEvent.process(this,kev);
		//spread to all the other knodes of the kdom
		if(spread){
			// Self is excluded from the tree walk so it is not handled twice. A false from the
			// self step does not prevent spreading.
			HelperEvent.processIgnore(this.getKDom(),kev,new KNode[]{this});
		}
		if(m_dom.DEBUG){
			System.out.println();
		}
	}
	
	/**
	 * this knode handles the event first, then the knodes named by the route
	 */
	public void fireEvent(KEvent kev,String[] route) throws Exception {
		if(m_dom.DEBUG){
			System.out.println("========== "+m_name + " fireEvent : " +kev + " with route :" +route);
		}
		//process self
		HelperEvent.process(this, kev);
		//process the knodes of the route
		HelperEvent.process(this.getKDom(),kev,route);
		if(m_dom.DEBUG){
			System.out.println();
		}
	}
	
	/**
	 * reset
	 */
	public void reset(){
		m_dom = null;
		m_parent = null;
		m_root = null;
		// After reset, getChildren() returns null, so a later tree walk reaching this node would
		// throw.
		m_children = null;
		m_name = null;
		m_attached_obj = null;
		m_data_map.clear();
		m_data_map = null;
	}
	
	/**
	 * return  string
	 */
	public String toString(){
		StringBuffer  buf = new StringBuffer();
		buf.append(this.m_name);
		
		if(!m_listeners.keySet().isEmpty()){
		   //names of the listeners
		   buf.append(" : \n");
		   Iterator<String> itr = m_listeners.keySet().iterator();
		   while(itr.hasNext()){
			 String listenerName = itr.next();
			 KListener klistener = m_listeners.get(listenerName);
			 buf.append(listenerName);
			 String desc = klistener.getDesc();
			 // Listener descriptions must be non-null; trim() is called on them.
			 if(desc.trim().length() >0)
			    buf.append(" : ").append(desc);
			 if(itr.hasNext())
				 buf.append('\n');
		   }
		}
		buf.append('\n');
		return buf.toString();
	}
	
	/**
	 * string of n spaces
	 */
	private String repeatSpace(int n){
		StringBuffer buf = new StringBuffer();
		for(int i=0;i<n;i++){
			buf.append(' ');
		}
		return buf.toString();
	}
	
	/**
	 * return  string
	 */
	public String toString(String indent){
		StringBuffer  buf = new StringBuffer();
		buf.append("--").append(this.m_name);
		
		if(!m_listeners.keySet().isEmpty()){
		   //names of the listeners
		   buf.append(":\n");
		   Iterator<String> itr = m_listeners.keySet().iterator();
		   while(itr.hasNext()){
			 String listenerName = itr.next();
			 KListener klistener = m_listeners.get(listenerName);
			 buf.append(indent).append("   *").append(listenerName);
			 String desc = klistener.getDesc();
			 if(desc.trim().length() >0){
				StringBuffer descBuf = new StringBuffer();
				for(int i=0;i<desc.length();i++){
					descBuf.append(desc.charAt(i));
					if(desc.charAt(i)=='\n')
						//repeat the space
						descBuf.append(indent).append(repeatSpace( listenerName.length() +6));
				}
				buf.append(": ").append(descBuf);
			 }
			 if(itr.hasNext())
				 buf.append('\n');
		   }
		}
		buf.append('\n');
		return buf.toString();
	}
	
}
