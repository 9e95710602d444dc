/*
 * JUnit 3 tests for a named tree of nodes that dispatches events to listeners. Each test builds
 * the same nine-node tree under a root through setupKNom. It then registers anonymous listeners
 * that append '|' and the node's name to the StringBuffer carried as the event detail. It fires an
 * event to the whole tree, to a route of nodes, or to all nodes except some, and compares the
 * buffer with the expected visit order. Every test reuses the KDom registered as "kdom", which
 * setupKNom resets first.
 */
package org.sf.pkb.util.event.junit;

import junit.framework.Test;
import junit.framework.TestCase;
import junit.framework.TestSuite;

import org.sf.pkb.util.event.KDom;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

public class KDomTest1 extends TestCase{
	public KDomTest1(String name) {
		super(name);
	}
	public static void main(String[] args) {
		junit.textui.TestRunner.run(suite());
	}
	/**
	 * TestSuite built from the class picks up, by reflection, every public no-argument void method
	 * whose name starts with "test".
	 */
	public static Test suite() {
		return new TestSuite(KDomTest1.class);
	}
	
	public void test_general_1() throws Exception{
		StringBuffer buf = new StringBuffer();
		
		KDom kd = setupKNom();
		// The third argument becomes the detail; every listener here casts getDetail() to
		// StringBuffer, so any other detail type would throw ClassCastException inside handle.
		KEvent kev = new KEvent("ev1", null, buf);
		
		KListener listener = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append('|').append(knode.getName());
				return true;
			}
		};
		// All nodes except root get the listener, so the root adds nothing to the buffer.
		kd.findByName("1").addListener("ev1", listener);
		kd.findByName("2").addListener("ev1", listener);
		kd.findByName("1_1").addListener("ev1", listener);
		kd.findByName("1_2").addListener("ev1", listener);
		kd.findByName("2_1").addListener("ev1", listener);
		kd.findByName("2_2").addListener("ev1", listener);
		kd.findByName("2_2_1").addListener("ev1", listener);
		kd.findByName("2_2_2").addListener("ev1", listener);
		kd.findByName("2_2_3").addListener("ev1", listener);
	
		kd.fireEvent(kev);
		// The expected string is a pre-order walk: 1 and its children, then 2, 2_1, 2_2 and 2_2's
		// three children, in the order setupKNom added them.
		assertEquals("|1|1_1|1_2|2|2_1|2_2|2_2_1|2_2_2|2_2_3", buf.toString());
	}
	
	public void test_general_2() throws Exception{
		StringBuffer buf = new StringBuffer();

		KDom kd = setupKNom();
		KListener listener = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append('|').append(knode.getName());
				return true;
			}
		};
		// adds listener to knodes of 1, 1_1, 1_2,
		kd.findByName("1").addListener("ev1", listener);
		// No listener sits under node 2, so only these three names are expected even though the
		// event is fired at the whole tree.
		kd.findByName("1_1").addListener("ev1", listener);
		kd.findByName("1_2").addListener("ev1", listener);
	
		kd.fireEvent(new KEvent("ev1", null, buf));
		assertEquals("|1|1_1|1_2", buf.toString());
	}
		
	
	public void test_general_3() throws Exception{
		StringBuffer buf = new StringBuffer();
		
		KDom kd = setupKNom();
		KListener listener1 = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append("|ev1:").append(knode.getName());
				return true;
			}
		};
		kd.findByName("1").addListener("ev1", listener1);
		kd.findByName("1_1").addListener("ev1", listener1);
		kd.findByName("1_2").addListener("ev1", listener1);

		KListener listener2 = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append("|ev2:").append(knode.getName());
				return true;
			}
		};
		// listener2 is keyed by "ev2" only, so firing "ev1" below must not reach 2_1 or 2_2.
		kd.findByName("2_1").addListener("ev2", listener2);
		kd.findByName("2_2").addListener("ev2", listener2);
		
		kd.fireEvent(new KEvent("ev1", null, buf));
		assertEquals("|ev1:1|ev1:1_1|ev1:1_2", buf.toString());

		// A fresh buffer keeps the first event's output out of the second assertion.
		buf = new StringBuffer();
		kd.fireEvent(new KEvent("ev2", null, buf));
		assertEquals("|ev2:2_1|ev2:2_2", buf.toString());
	}	
	
	public void test_general_4() throws Exception{
		StringBuffer buf = new StringBuffer();
		
		KDom kd = setupKNom();
		
		// DEBUG is set before any listener is added; nothing asserts its effect, and the tree's
		// text is only printed at the end.
		kd.DEBUG = true;
		KListener listener1 = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append("|ev1:").append(knode.getName());
				return true;
			}
		};
		kd.findByName("1").addListener("ev1", listener1);
		kd.findByName("1_1").addListener("ev1", listener1);
		kd.findByName("1_2").addListener("ev1", listener1);

		KListener listener2 = new KListener(){
			@Override
			public String getDesc(){
				// Only listener2 overrides getDesc; listener1 keeps whatever the interface or its
				// default supplies.
				return "Description of ev2 handler.\njust append \"|ev2:\" to a buffer";
			}
			
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append("|ev2:").append(knode.getName());
				return true;
			}
		};
		
		// The same three nodes now hold two listeners under different event names, and each fire
		// must call only the matching one.
		kd.findByName("1").addListener("ev2", listener2);
		kd.findByName("1_1").addListener("ev2", listener2);
		kd.findByName("1_2").addListener("ev2", listener2);
		
		kd.fireEvent(new KEvent("ev1", null, buf));
		assertEquals("|ev1:1|ev1:1_1|ev1:1_2", buf.toString());

		// The buffer is reused, so the expected text is the ev1 output followed by the ev2 output.
		kd.fireEvent(new KEvent("ev2", null, buf));
		assertEquals("|ev1:1|ev1:1_1|ev1:1_2|ev2:1|ev2:1_1|ev2:1_2", buf.toString());
		
		// The printed text is not asserted; it serves only for looking at by hand.
		System.out.println(kd.toString());		
		
	}	
	
	public void test_fire_event_by_route_1() throws Exception{
		StringBuffer buf = new StringBuffer();
		
		KDom kd = setupKNom();
		KListener listener = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append('|').append(knode.getName());
				return true;
			}
		};
		kd.findByName("1").addListener("ev1", listener);
		kd.findByName("2").addListener("ev1", listener);
		kd.findByName("1_1").addListener("ev1", listener);
		kd.findByName("1_2").addListener("ev1", listener);
		kd.findByName("2_1").addListener("ev1", listener);
		kd.findByName("2_2").addListener("ev1", listener);
		kd.findByName("2_2_1").addListener("ev1", listener);
		kd.findByName("2_2_2").addListener("ev1", listener);
		kd.findByName("2_2_3").addListener("ev1", listener);
	
		// Only the named nodes are handled, in the order listed. The children of 1 and 2 have
		// listeners but must not appear.
		kd.fireEvent(new KEvent("ev1", null, buf), new String[]{"1","2","2_2_2"});
		assertEquals("|1|2|2_2_2", buf.toString());
	}	

	public void test_fire_event_by_route_2() throws Exception{
		StringBuffer buf = new StringBuffer();
		
		KDom kd = setupKNom();
		KListener listener = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append('|').append(knode.getName());
				return true;
			}
		};
		kd.findByName("1").addListener("ev1", listener);
		kd.findByName("2").addListener("ev1", listener);
		kd.findByName("1_1").addListener("ev1", listener);
		kd.findByName("1_2").addListener("ev1", listener);
		kd.findByName("2_1").addListener("ev1", listener);
		kd.findByName("2_2").addListener("ev1", listener);
		kd.findByName("2_2_1").addListener("ev1", listener);
		kd.findByName("2_2_2").addListener("ev1", listener);
		kd.findByName("2_2_3").addListener("ev1", listener);
	
		// This is the same route as the name-based test, given as node references that are looked
		// up beforehand; the expected result is identical.
		kd.fireEvent(new KEvent("ev1", null, buf), 
			new KNode[]{kd.findByName("1"), kd.findByName("2"), kd.findByName("2_2_2")});
		assertEquals("|1|2|2_2_2", buf.toString());
	}
	
	public void test_fire_event_ignore_1() throws Exception{
		StringBuffer buf = new StringBuffer();
		
		KDom kd = setupKNom();
		KListener listener = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append('|').append(knode.getName());
				return true;
			}
		};
		kd.findByName("1").addListener("ev1", listener);
		kd.findByName("2").addListener("ev1", listener);
		kd.findByName("1_1").addListener("ev1", listener);
		kd.findByName("1_2").addListener("ev1", listener);
		kd.findByName("2_1").addListener("ev1", listener);
		kd.findByName("2_2").addListener("ev1", listener);
		kd.findByName("2_2_1").addListener("ev1", listener);
		kd.findByName("2_2_2").addListener("ev1", listener);
		kd.findByName("2_2_3").addListener("ev1", listener);
	
		// Ignoring works per node, not per subtree. 1 and 2 are skipped, yet their children 1_1,
		// 1_2, 2_1 and 2_2 still fire, and among 2_2's children only 2_2_2 is left out.
		kd.fireEventIgnore(new KEvent("ev1", null, buf), new String[]{"1","2","2_2_2"});
		assertEquals("|1_1|1_2|2_1|2_2|2_2_1|2_2_3", buf.toString());
	}	
	
	public void test_fire_event_ignore_2() throws Exception{
		StringBuffer buf = new StringBuffer();
		
		KDom kd = setupKNom();
		KListener listener = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				StringBuffer buf = (StringBuffer)kev.getDetail();
				buf.append('|').append(knode.getName());
				return true;
			}
		};
		kd.findByName("1").addListener("ev1", listener);
		kd.findByName("2").addListener("ev1", listener);
		kd.findByName("1_1").addListener("ev1", listener);
		kd.findByName("1_2").addListener("ev1", listener);
		kd.findByName("2_1").addListener("ev1", listener);
		kd.findByName("2_2").addListener("ev1", listener);
		kd.findByName("2_2_1").addListener("ev1", listener);
		kd.findByName("2_2_2").addListener("ev1", listener);
		kd.findByName("2_2_3").addListener("ev1", listener);
	
		// This is the node-reference form of the ignore list; it must give the same complement as
		// the name-based call.
		kd.fireEventIgnore(
			new KEvent("ev1", null, buf), 
			new KNode[]{kd.findByName("1"),kd.findByName("2"),kd.findByName("2_2_2")});
		assertEquals("|1_1|1_2|2_1|2_2|2_2_1|2_2_3", buf.toString());
	}	
		
	public void test_root_and_remove() throws Exception{
		KDom kd = setupKNom();
		// A node three levels down must report the very same root instance, compared with
		// assertSame and not equals. The root must also report itself as its own root.
		assertSame(kd.getRoot(), kd.findByName("2_2_1").getRoot());
		assertSame(kd.getRoot(), kd.getRoot().getRoot());

		StringBuffer buf = new StringBuffer();
		KListener listener = new KListener(){
			@Override
			public boolean handle(KNode knode, KEvent kev) throws Exception {
				((StringBuffer)kev.getDetail()).append('|').append(knode.getName());
				return true;
			}
		};
		kd.findByName("2_2_1").addListener("ev1", listener);
		kd.findByName("1").addListener("ev1", listener);
		// Removing 2 takes its subtree out of the name lookups and the routes too.
		kd.removeKNode(kd.findByName("2"));
		// After the removal, lookups of a descendant of the removed node must return null, not a
		// stale node.
		assertNull(kd.findByName("2_2_1"));
		// The route names a removed node first; the assertion expects it to be skipped without any
		// output while "1" still fires.
		kd.fireEvent(new KEvent("ev1", null, buf), new String[]{"2_2_1", "1"});
		assertEquals("|1", buf.toString());
	}

	private KDom setupKNom() throws Exception{
		
		// All tests share the registry name "kdom", so reset is called before building; the
		// instance is then fetched again and that fresh reference is the one used and returned.
		KDom kdom = KDom.getKDom("kdom");
		kdom.reset();
		kdom = KDom.getKDom("kdom");
		
		// A null parent makes this the top node, which test_root_and_remove checks against
		// getRoot.
		KNode root = kdom.addKNode(null, "root");
		// The tree is root with children 1 (1_1, 1_2) and 2 (2_1, 2_2); 2_2 has children 2_2_1,
		// 2_2_2 and 2_2_3. All names are distinct, which the findByName lookups in every test
		// depend on.
		KNode a1 = root.add("1");
		a1.add("1_1");
		a1.add("1_2");
		
		KNode a2 = root.add("2");
		a2.add("2_1");
		KNode a2_2 = a2.add("2_2");
		a2_2.add("2_2_1");
		a2_2.add("2_2_2");
		a2_2.add("2_2_3");
		return kdom;
	}
}
