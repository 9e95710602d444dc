/*
 * Builds and drives the category tree of the main screen: categories load from and save to a text
 * file, and the user adds, renames, moves and deletes them through a popup menu, inline editing,
 * the Delete key and drag and drop. Every item carries a "type" of "category" or "knowledge" in
 * its data, and most handlers branch on it. Before a drop, a changed rename or a category
 * deletion, the category structure is snapshotted onto undo and redo stacks kept in the tree's own
 * data. After each structural change the code calls KnowledgeTreeSearchHelper to rebuild the query
 * string and search the affected top category. PKBEvent listeners keep the selection in step with
 * the shown knowledge item.
 */
package org.sf.pkb.gui.mainscreen.treenav;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Stack;

import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.TreeEditor;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DragSourceEvent;
import org.eclipse.swt.dnd.DragSourceListener;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.dnd.DropTargetAdapter;
import org.eclipse.swt.dnd.DropTargetEvent;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.gui.GlobalData;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;
import org.sf.pkb.util.event.KEvent;
import org.sf.pkb.util.event.KListener;
import org.sf.pkb.util.event.KNode;

/**
 * Tree Navigator for MainScreen.
 * Hooks <code>PKBEvent</code>s with <code>PKBEvent.KN_TreeView</code>.
 */
public class KnowledgeTreeComponent {

	/**
	 * Caps both the undo and the redo stack; once a stack holds 25 snapshots, pushing another
	 * first removes the oldest at index 0.
	 */
	private static final int MAX_UNDO_STACK_SIZE = 25;

	/**
	 * Static, so the static helpers (saving, snapshots, category deletion, canUndo and canRedo)
	 * reach the tree without an instance; each setup call replaces it.
	 */
	private static Tree m_tree = null;

	/**
	 * Holds the category item that the next Selection event should open for inline editing; a
	 * one-element array so anonymous listeners can change it. The add and edit actions set it, and
	 * so does any category click, so clicking the same category twice opens the editor. It is
	 * cleared on knowledge selection, on finishing an edit by focus loss, and by the show and
	 * delete event handlers.
	 */
	final TreeItem[] lastItem = new TreeItem[1];

	/**
	 * Creates the tree under parent, loads the saved categories, and wires the popup menu, drag
	 * and drop, inline editor, Delete key and PKBEvent handlers, then returns the tree for layout.
	 * One-element arrays hold state the listeners share: whether a drag is running, and the
	 * composite of the open editor if there is one.
	 */
	public Control setup(final Composite parent) {
		final boolean[] underDragMode = new boolean[1];
		underDragMode[0] = false;
		final Composite[] composites = new Composite[1];
		m_tree = new Tree(parent, SWT.NONE);
		final Tree tree = m_tree;

		//register tree
		P.BOT.register(m_tree, P.BOT.WIDGET_TreeView_tree);

		// init runs before the undo and redo stacks exist; it takes no snapshots, so this order
		// works.
		try {
			init();
		} catch (Exception ex) {
			ex.printStackTrace();
		}

		// The stacks live in the tree's data under "undo" and "redo"; undo, redo, canUndo, canRedo
		// and the snapshot method all look them up by those keys, so they must be set before any
		// menu or drop can run.
		Stack<KnowledgeTreeNode> undoStack = new Stack<KnowledgeTreeNode>();
		Stack<KnowledgeTreeNode> redoStack = new Stack<KnowledgeTreeNode>();
		tree.setData("undo", undoStack);
		tree.setData("redo", redoStack);

		final Menu menu = new Menu(parent.getShell(), SWT.POP_UP);
		tree.setMenu(menu);

		// Used only when the tree is empty: appends a top-level category, makes it lastItem and
		// sends a synthetic Selection, so the selection listener sees item == lastItem[0] and
		// opens the inline editor on it.
		final Listener addListener = new Listener() {
			public void handleEvent(Event event) {
				TreeItem item = new TreeItem(tree, SWT.NONE);
				item.setText("增加");
				item.setData("type", "category");
				item.setImage(Resources.IMAGE_CATEGORY_CLOSED);
				lastItem[0] = item;
				tree.setSelection(item);

				Event simuEvent = new Event();
				simuEvent.item = item;
				tree.notifyListeners(SWT.Selection, simuEvent);
			}
		};

		// Inserts a new category right after the selected item among its siblings. The scan finds
		// the selected item's index; for example, with the selection third of five siblings,
		// selectedIndex is 2 and the new item goes in at 3. The synthetic Selection then opens its
		// editor.
		final Listener addAfterListener = new Listener() {
			public void handleEvent(Event event) {
				if (tree.getSelection() == null
						|| tree.getSelection().length == 0) {
					return;
				}
				TreeItem item = tree.getSelection()[0];

				TreeItem[] brothers = null;
				if (item.getParentItem() == null) {
					brothers = item.getParent().getItems();
				} else {
					brothers = item.getParentItem().getItems();
				}

				int selectedIndex = -1;
				for (int i = 0; i < brothers.length; i++) {
					if (brothers[i] == item) {
						selectedIndex = i;
						break;
					}
				}
				TreeItem newItem = null;
				if (item.getParentItem() == null) {
					newItem = new TreeItem(tree, SWT.NONE, selectedIndex + 1);
				} else {
					newItem = new TreeItem(item.getParentItem(), SWT.NONE,
							selectedIndex + 1);
				}
				newItem.setText("新建");
				newItem.setData("type", "category");
				newItem.setImage(Resources.IMAGE_CATEGORY_CLOSED);
				lastItem[0] = newItem;
				tree.setSelection(newItem);

				Event simuEvent = new Event();
				simuEvent.item = newItem;
				tree.notifyListeners(SWT.Selection, simuEvent);
			}
		};
		// Works like addAfterListener but inserts at selectedIndex itself, so the new item takes
		// the selected item's place and pushes it down by one.
		final Listener addBeforeListener = new Listener() {
			public void handleEvent(Event event) {
				if (tree.getSelection() == null
						|| tree.getSelection().length == 0) {
					return;
				}
				TreeItem item = tree.getSelection()[0];

				TreeItem[] brothers = null;
				if (item.getParentItem() == null) {
					brothers = item.getParent().getItems();
				} else {
					brothers = item.getParentItem().getItems();
				}

				int selectedIndex = -1;
				for (int i = 0; i < brothers.length; i++) {
					if (brothers[i] == item) {
						selectedIndex = i;
						break;
					}
				}
				TreeItem newItem = null;
				if (item.getParentItem() == null) {
					newItem = new TreeItem(tree, SWT.NONE, selectedIndex);
				} else {
					newItem = new TreeItem(item.getParentItem(), SWT.NONE,
							selectedIndex);
				}
				newItem.setText("新建");
				newItem.setData("type", "category");
				newItem.setImage(Resources.IMAGE_CATEGORY_CLOSED);
				lastItem[0] = newItem;
				tree.setSelection(newItem);

				Event simuEvent = new Event();
				simuEvent.item = newItem;
				tree.notifyListeners(SWT.Selection, simuEvent);
			}
		};
		// Appends a new child category under the selected item and opens its editor through the
		// synthetic Selection; unlike the sibling actions it does not change the tree's selection.
		final Listener addSubListener = new Listener() {
			public void handleEvent(Event event) {
				if (tree.getSelection() == null
						|| tree.getSelection().length == 0) {
					return;
				}
				TreeItem item = tree.getSelection()[0];

				TreeItem newItem = null;

				newItem = new TreeItem(item, SWT.NONE);
				newItem.setText("新建文件夹");
				newItem.setData("type", "category");
				newItem.setImage(Resources.IMAGE_CATEGORY_CLOSED);
				lastItem[0] = newItem;

				Event simuEvent = new Event();
				simuEvent.item = newItem;
				tree.notifyListeners(SWT.Selection, simuEvent);
			}
		};

		// Marks the selected item as lastItem and replays a Selection so the listener opens the
		// inline editor on it.
		final Listener editListener = new Listener() {
			public void handleEvent(Event event) {
				if (tree.getSelection() == null
						|| tree.getSelection().length == 0) {
					return;
				}
				TreeItem item = tree.getSelection()[0];

				lastItem[0] = item;

				Event simuEvent = new Event();
				simuEvent.item = item;
				tree.notifyListeners(SWT.Selection, simuEvent);
			}
		};

		// Dispatches on the selected item's type: categories go through the confirmation and
		// snapshot in performDeleteCategory, knowledge items to MainScreen.Action.
		final Listener deleteListener = new Listener() {
			public void handleEvent(Event event) {
				if (m_tree.getSelection() == null
						|| m_tree.getSelection().length == 0) {
					return;
				}

				TreeItem selectedItem = m_tree.getSelection()[0];
				String selectedItemType = (String) selectedItem.getData("type");
				if ("category".equals(selectedItemType)) {
					performDeleteCategory();
				}
				if ("knowledge".equals(selectedItemType)) {
					MainScreen.Action.performDeleteKnowledge();
				}
			}
		};

		final Listener undoListener = new Listener() {
			public void handleEvent(Event event) {
				undo();
			}
		};

		final Listener redoListener = new Listener() {
			public void handleEvent(Event event) {
				redo();
			}
		};

		/**
		 * show menu even if tree items were all deleted
		 */
		menu.addListener(SWT.Show, new Listener() {
			// Rebuilds the popup each time it shows, depending on state: one add entry for an
			// empty tree, one delete entry for a knowledge item, and seven entries for a category.
			public void handleEvent(Event event) {
				// end editing
				if (composites[0] != null) {
					// children[0] is the Text inside the editor composite; a synthetic Return runs
					// the commit path of the text listener, saving the typed name and closing the
					// editor before the menu appears.
					composites[0].getChildren()[0].traverse(SWT.TRAVERSE_RETURN);
				}

				// show menu
				if (tree.getItemCount() > 0) {
					// With items but no selection, the menu is left as it was last built.
					if (m_tree.getSelection() == null
							|| m_tree.getSelection().length == 0) {
						return;
					}

					/**
					 * tell whether it's on a knowledge or it's on
					 * category/nothing
					 */
					TreeItem selectedItem = m_tree.getSelection()[0];
					String selectedItemType = (String) selectedItem
							.getData("type");
					if ("knowledge".equals(selectedItemType)) {
						MenuItem[] items = menu.getItems();
						for (int i = 0; i < items.length; i++) {
							items[i].dispose();
						}
						MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
						menuItem.setText("删除");
						menuItem.addListener(SWT.Selection, deleteListener);
						return;
					} else {
						// the category menu is already built, only refresh undo/redo state
						if (menu.getItemCount() > 1) {
							// Indices 5 and 6 are the undo and redo entries, by the order the full
							// menu is built below: delete, edit, add after, add before, add sub,
							// undo, redo. A count above 1 identifies this full menu, since the
							// other two forms hold one entry each.
							menu.getItem(5).setEnabled(canUndo());
							menu.getItem(6).setEnabled(canRedo());
							return;
						}
					}

					// Builds the full category menu; this entry order fixes the indices 5 and 6
					// used above.
					MenuItem[] items = menu.getItems();
					for (int i = 0; i < items.length; i++) {
						items[i].dispose();
					}
					MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
					menuItem.setText("删除");
					menuItem.addListener(SWT.Selection, deleteListener);
					menuItem = new MenuItem(menu, SWT.PUSH);
					menuItem.setText("编辑");
					menuItem.addListener(SWT.Selection, editListener);
					menuItem = new MenuItem(menu, SWT.PUSH);
					menuItem.setText("后面增加");
					menuItem.addListener(SWT.Selection, addAfterListener);
					menuItem = new MenuItem(menu, SWT.PUSH);
					menuItem.setText("前面增加");
					menuItem.addListener(SWT.Selection, addBeforeListener);
					menuItem = new MenuItem(menu, SWT.PUSH);
					menuItem.setText("增加子目录");
					menuItem.addListener(SWT.Selection, addSubListener);
					menuItem = new MenuItem(menu, SWT.PUSH);
					menuItem.setText("撤销");
					menuItem.addListener(SWT.Selection, undoListener);
					menuItem.setEnabled(canUndo());
					menuItem = new MenuItem(menu, SWT.PUSH);
					menuItem.setText("重新操作");
					menuItem.addListener(SWT.Selection, redoListener);
					menuItem.setEnabled(canRedo());

				} else {
					// Keeps the single add entry when it is already in place, checked by its label
					// text, instead of rebuilding it.
					if (menu.getItemCount() == 1
							&& menu.getItem(0).getText().compareTo("增加") == 0) {
						return;
					}
					MenuItem[] items = menu.getItems();
					for (int i = 0; i < items.length; i++) {
						items[i].dispose();
					}
					MenuItem menuItem = new MenuItem(menu, SWT.PUSH);
					menuItem.setText("增加");
					menuItem.addListener(SWT.Selection, addListener);
				}
			}
		});

		// drag source
		Transfer[] types = new Transfer[] { TextTransfer.getInstance() };
		// The drag carries the item's text through TextTransfer, but drop only checks that some
		// data arrived; the category structure itself travels in dataTree.
		int operations = DND.DROP_MOVE | DND.DROP_COPY | DND.DROP_LINK;
		DragSource source = new DragSource(tree, operations);
		source.setTransfer(types);

		// State shared by the drag source and the drop target: the dragged item, whether the drop
		// landed under the same top category as the source, and a copy of the dragged category's
		// subtree captured at drag start.
		final TreeItem[] dragSourceItem = new TreeItem[1];
		final boolean[] dragNdropHasSameParent = new boolean[1];
		final KnowledgeTreeNode dataTree = new KnowledgeTreeNode();
		source.addDragListener(new DragSourceListener() {
			// Only categories can be dragged. Starting a drag copies the subtree into dataTree,
			// sets drag mode so the editor's text listener ignores events, and disposes any open
			// editor.
			public void dragStart(DragSourceEvent event) {
				TreeItem[] selection = tree.getSelection();
				if (selection.length > 0) {
					dragSourceItem[0] = selection[0];
					dragNdropHasSameParent[0] = false;
					if (!"category".equals(dragSourceItem[0].getData("type"))) {
						event.doit = false;
					} else {

						KnowledgeTreeNode.initWithTreeItem(dataTree,
								dragSourceItem[0]);

						underDragMode[0] = true;
						event.doit = true;
						// disable editing
						if (composites[0] != null) {
							composites[0].dispose();
							composites[0] = null;
						}
					}
				} else {
					event.doit = false;
				}
			}

			public void dragSetData(DragSourceEvent event) {
				// Provide the data of the requested type.
				event.data = dragSourceItem[0].getText();
			}

			// For a move, the source item is disposed only now, after drop has built the copy.
			// When the copy landed under a different top category, the query string is rebuilt and
			// the source's old parent is searched; when it is the same, drop has already searched
			// that top category.
			public void dragFinished(DragSourceEvent event) {
				debug("drag finished");

				if (event.detail == DND.DROP_MOVE) {
					TreeItem dragParent = dragSourceItem[0].getParentItem();
					dragSourceItem[0].dispose();

					if (!dragNdropHasSameParent[0]) {
						KnowledgeTreeSearchHelper.buildQueryString(m_tree);
						KnowledgeTreeSearchHelper.searchTopCategory(dragParent);
					}
				}
				// Resetting here lets the next drag start from a clean state even when the drop
				// was refused.
				dragSourceItem[0] = null;
				dragNdropHasSameParent[0] = false;
				underDragMode[0] = false;
			}
		});

		// drop target
		DropTarget target = new DropTarget(tree, operations);
		target.setTransfer(types);
		target.addDropListener(new DropTargetAdapter() {
			// Refuses a drop on the dragged item or any of its descendants by walking up the
			// target's parent chain. Otherwise the item's height splits into thirds with integer
			// division: for bounds.y 100 and height 18, a point above 106 shows insert-before,
			// below 112 insert-after, and from 106 to 112 select, which means dropping as a child.
			public void dragOver(DropTargetEvent event) {
				event.feedback = DND.FEEDBACK_EXPAND | DND.FEEDBACK_SCROLL;
				if (event.item != null) {
					TreeItem item = (TreeItem) event.item;
					boolean isDropable = true;
					TreeItem current = item;
					while (current != null) {
						if (current == dragSourceItem[0]) {
							isDropable = false;
							break;
						}
						current = current.getParentItem();
					}
					if (isDropable) {
						event.detail = DND.DROP_DEFAULT;
						// event.x and event.y are display coordinates; mapping them into the
						// tree's coordinates makes them comparable with the item bounds.
						Point pt = tree.getShell().getDisplay()
								.map(null, tree, event.x, event.y);
						Rectangle bounds = item.getBounds();
						if (pt.y < bounds.y + bounds.height / 3) {
							event.feedback |= DND.FEEDBACK_INSERT_BEFORE;
						} else if (pt.y > bounds.y + 2 * bounds.height / 3) {
							event.feedback |= DND.FEEDBACK_INSERT_AFTER;
						} else {
							event.feedback |= DND.FEEDBACK_SELECT;
						}
					} else {
						event.detail = DND.DROP_NONE;
					}
				}
			}

			public void drop(DropTargetEvent event) {
				// With no transferred data the drop is refused, so dragFinished sees no move and
				// the source item stays.
				if (event.data == null) {
					event.detail = DND.DROP_NONE;
					return;
				}
				KnowledgeTreeNode data = dataTree;
				if (event.item != null) {
					// The snapshot is taken before the copy exists and before dragFinished
					// disposes the source, so one undo returns the tree to its state before the
					// whole move.
					takeTreeSnapShotForUndoRedo(tree, "undo");

					TreeItem item = (TreeItem) event.item;
					Point pt = tree.getShell().getDisplay()
							.map(null, tree, event.x, event.y);
					Rectangle bounds = item.getBounds();
					TreeItem parent = item.getParentItem();
					// For a nested target the index is found among the parent's children; a
					// top-level target, in the else branch, uses tree.getItems() instead, with the
					// same three placements as dragOver.
					if (parent != null) {
						TreeItem[] items = parent.getItems();
						int index = 0;
						for (int i = 0; i < items.length; i++) {
							if (items[i] == item) {
								index = i;
								break;
							}
						}
						TreeItem newItem = null;
						if (pt.y < bounds.y + bounds.height / 3) {
							newItem = new TreeItem(parent, SWT.NONE, index);
						} else if (pt.y > bounds.y + 2 * bounds.height / 3) {
							newItem = new TreeItem(parent, SWT.NONE, index + 1);
						} else {
							newItem = new TreeItem(item, SWT.NONE);
						}
						newItem.setData("type", "category");
						buildItem(data, newItem);
						newItem.setExpanded(true);
						newItem.setImage(Resources.IMAGE_CATEGORY_OPEN);

						KnowledgeTreeSearchHelper.buildQueryString(m_tree);
						KnowledgeTreeSearchHelper.searchTopCategory(newItem);

						tree.setSelection(newItem);
						// Records whether the copy and the source share a top item, so
						// dragFinished can skip a second rebuild and search.
						dragNdropHasSameParent[0] = 
							(KnowledgeTreeSearchHelper.getTopItem(newItem) == KnowledgeTreeSearchHelper
								.getTopItem(dragSourceItem[0]));
						return;
					} else {
						TreeItem[] items = tree.getItems();
						int index = 0;
						for (int i = 0; i < items.length; i++) {
							if (items[i] == item) {
								index = i;
								break;
							}
						}
						TreeItem newItem = null;
						if (pt.y < bounds.y + bounds.height / 3) {
							newItem = new TreeItem(tree, SWT.NONE, index);
						} else if (pt.y > bounds.y + 2 * bounds.height / 3) {
							newItem = new TreeItem(tree, SWT.NONE, index + 1);
						} else {
							newItem = new TreeItem(item, SWT.NONE);
						}
						newItem.setData("type", "category");
						buildItem(data, newItem);
						newItem.setExpanded(true);
						newItem.setImage(Resources.IMAGE_CATEGORY_OPEN);

						KnowledgeTreeSearchHelper.buildQueryString(m_tree);
						KnowledgeTreeSearchHelper.searchTopCategory(newItem);

						tree.setSelection(newItem);
						dragNdropHasSameParent[0] = 
							(KnowledgeTreeSearchHelper.getTopItem(newItem) == KnowledgeTreeSearchHelper
								.getTopItem(dragSourceItem[0]));
						return;
					}
				}
				// A drop outside every item adds the dragged category, with its subcategories, as
				// the last top-level category.
				takeTreeSnapShotForUndoRedo(tree, "undo");
				TreeItem item = new TreeItem(tree, SWT.NONE);
				item.setText(data.getText());
				item.setData("type", "category");
				item.setImage(Resources.IMAGE_CATEGORY_CLOSED);
				buildItem(data, item);

				// dragNdropHasSameParent stays false on this path, so after a move dragFinished
				// also rebuilds and searches the source's former parent.
				KnowledgeTreeSearchHelper.buildQueryString(m_tree);
			}
		});

		// One TreeEditor serves every inline edit; setEditor attaches the current composite to the
		// item being renamed.
		final TreeEditor editor = new TreeEditor(tree);
		final Color black = m_tree.getDisplay().getSystemColor(SWT.COLOR_BLACK);
		// On a category: opens the inline editor if the item is already lastItem, records it as
		// lastItem, and searches its top category when it has no "result" data yet. On a knowledge
		// item: offers to save edits of the open item, then makes this one current and fires
		// EV_SHOW_INFO.
		tree.addListener(SWT.Selection, new Listener() {
			public void handleEvent(final Event event) {
				final TreeItem item = (TreeItem) event.item;
				if (item != null) {
					String itemType = (String) item.getData("type");
					if ("category".equals(itemType)) {
						if (item == lastItem[0]) {
							boolean showBorder = true;
							// The composite is black and the Text sits inset one pixel inside it,
							// which draws a one-pixel border around the field; the resize listener
							// keeps that inset.
							composites[0] = new Composite(tree, SWT.NONE);
							if (showBorder)
								composites[0].setBackground(black);
							final Text text = new Text(composites[0], SWT.NONE);
							final int inset = showBorder ? 1 : 0;
							composites[0].addListener(SWT.Resize,
									new Listener() {
										public void handleEvent(Event e) {
											Rectangle rect = composites[0]
													.getClientArea();
											text.setBounds(rect.x + inset,
													rect.y + inset, rect.width
															- inset * 2,
													rect.height - inset * 2);
										}
									});
							Listener textListener = new Listener() {
								public void handleEvent(final Event e) {
									// dragStart sets this flag before disposing the editor, so a
									// focus loss caused by that disposal commits nothing.
									if (underDragMode[0])
										return;
									switch (e.type) {
									case SWT.FocusOut:
										// Losing focus commits the edit: a snapshot only if the
										// name changed, then the new text, closing the editor, and
										// a rebuild and search only on change. It also clears
										// lastItem so the next click does not reopen the editor.
										debug("focus out!");
										String os = item.getText();
										String ns = text.getText();
										if (os.compareTo(ns) != 0) {
											takeTreeSnapShotForUndoRedo(tree,
													"undo");
										}
										item.setText(ns);
										composites[0].dispose();
										composites[0] = null;
										if (os.compareTo(ns) != 0) {
											KnowledgeTreeSearchHelper
													.buildQueryString(m_tree);
											KnowledgeTreeSearchHelper
													.searchTopCategory(item);
										}
										lastItem[0] = null;
										break;
									case SWT.Verify:
										// Verify fires before the edit is applied, so the
										// prospective text is rebuilt from the current text with
										// the range start..end replaced by e.text, and measured to
										// size the editor ahead of the change.
										String newText = text.getText();
										String leftText = newText.substring(0,
												e.start);
										String rightText = newText.substring(
												e.end, newText.length());
										GC gc = new GC(text);
										Point size = gc
												.textExtent(leftText + e.text
														+ rightText);
										gc.dispose();
										size = text.computeSize(size.x,
												SWT.DEFAULT);
										editor.horizontalAlignment = SWT.LEFT;
										Rectangle itemRect = item.getBounds();
										Rectangle rect = tree.getClientArea();
										// The width is the larger of the text and item widths plus
										// the border, capped at the space from the item's left
										// edge to the tree's right edge. For example, a text width
										// of 80, an item width of 60 and inset 1 give 82; with the
										// item at x 150 in a client area from 0 to 200, the cap
										// trims it to 50.
										editor.minimumWidth = Math.max(
												size.x, itemRect.width)
												+ inset * 2;
										int left = itemRect.x, right = rect.x
												+ rect.width;
										editor.minimumWidth = Math.min(
												editor.minimumWidth, right
														- left);
										editor.minimumHeight = size.y + inset
												* 2;
										editor.layout();
										break;
									case SWT.Traverse:
										debug("SWT.Traverse");
										switch (e.detail) {
										case SWT.TRAVERSE_RETURN:// commit
																	// changes
											String os1 = item.getText();
											String ns1 = text.getText();
											if (os1.compareTo(ns1) != 0) {
												takeTreeSnapShotForUndoRedo(
														tree, "undo");
											}
											item.setText(ns1);
											if (os1.compareTo(ns1) != 0) {
												KnowledgeTreeSearchHelper
														.buildQueryString(m_tree);
												KnowledgeTreeSearchHelper
														.searchTopCategory(item);
											}
											// fall through to close the editor
										case SWT.TRAVERSE_ESCAPE:
											if (composites[0] != null) {
												composites[0].dispose();
												composites[0] = null;
												// Setting doit to false cancels the traversal the
												// key would otherwise cause; Escape alone closes the
												// editor without changing the name.
												e.doit = false;
									        }
											break;
										}
										break;
									}
								}
							};
							text.addListener(SWT.FocusOut, textListener);
							text.addListener(SWT.Traverse, textListener);
							text.addListener(SWT.Verify, textListener);
							editor.setEditor(composites[0], item);
							// Fills the field with the current name, selected and focused, so
							// typing replaces the whole name.
							text.setText(item.getText());
							text.selectAll();
							text.setFocus();
						}

						lastItem[0] = item;
						// "result" data on an item is read here and in the refresh handler as the
						// sign that it has been searched; only items without it are searched on
						// click.
						if (item.getData("result") == null) {
							KnowledgeTreeSearchHelper.searchTopCategory(item);
						}
					} else if ("knowledge".equals(itemType)) {
						lastItem[0] = null;

						KnowledgeInfo selectedInfo = (KnowledgeInfo) item
								.getData("KnowledgeInfo");
						// Gives the content panel a chance to save unsaved edits before
						// currentInfo switches to the clicked knowledge item.
						MainScreen.Widget.getKnowledgeContentPanel()
								.promptAddSaveIfModified();
						GlobalData.currentInfo = selectedInfo;
						PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
					}
				}
			}
		});
		
		m_tree.addKeyListener(new KeyListener(){
			public void keyPressed(KeyEvent event) {
				// The Delete key runs the same deletion as the popup's delete entry.
				if (event.keyCode == SWT.DEL) {
					// Delete
					if (m_tree.getSelection() == null
							|| m_tree.getSelection().length == 0) {
						return;
					}
					TreeItem selectedItem = m_tree.getSelection()[0];
					String selectedItemType = (String) selectedItem.getData("type");
					if ("category".equals(selectedItemType)) {
						performDeleteCategory();
					}
					if ("knowledge".equals(selectedItemType)) {
						MainScreen.Action.performDeleteKnowledge();
					}
				}
				
			}

			public void keyReleased(KeyEvent e) {
			}});
		
		
		setupKEvHandler();
		return m_tree;
	}

	/**
	 * Clears the tree and rebuilds the categories from category/category.txt in the data
	 * directory, creating the directory when it is missing, which save relies on. Each non-blank
	 * line is a URL-encoded name, optionally followed by '|' and the URL-encoded parent name.
	 * Because encoding turns a '|' inside a name into %7C, in lines written by save the first '|'
	 * separates the two. Nothing happens before setup has created the tree.
	 */
	public void init() {
		Tree tree = m_tree;
		if (tree == null) {
			return;
		}
		tree.removeAll();

		// Maps decoded names to their latest item so child lines can find their parent. A parent's
		// line must come before its children's, which save's pre-order writing gives; a child
		// whose parent name is not yet known is dropped. With duplicate names the later item
		// replaces the earlier one in the map, so following children attach to it.
		HashMap<String, TreeItem> treeItemMap = new HashMap<String, TreeItem>();

		try {
			File dir = P.DIR.getPKBDataFile("category");
			if (!dir.exists()) {
				dir.mkdir();
			}

			File file = new File(dir, "category.txt");
			if (file.exists()) {
				FileInputStream fstream = new FileInputStream(file);
				DataInputStream in = new DataInputStream(fstream);
				BufferedReader br = new BufferedReader(new InputStreamReader(in));
				String strLine;
				int pos;
				while ((strLine = br.readLine()) != null) {
					if (strLine.trim().length() > 0) {
						pos = strLine.indexOf('|');
						if (pos < 0) {
							TreeItem item = new TreeItem(tree, SWT.NONE);

							// For example, a top category named "A B" is stored as "A+B", and its
							// child "C" as "C|A+B".
							String decodedStr = URLDecoder.decode(strLine.trim(), "UTF-8");
							item.setText(decodedStr);
							item.setData("type", "category");
							item.setImage(Resources.IMAGE_CATEGORY_CLOSED);// treeitem
							// image
							
							treeItemMap.put(decodedStr, item);
						} else {
							String keyword = strLine.substring(0, pos).trim();
							String parent = strLine.substring(pos + 1).trim();

							String decodedKeyword = URLDecoder.decode(keyword, "UTF-8");
							String decodedParent = URLDecoder.decode(parent, "UTF-8");
							
							TreeItem parentTreeItem = treeItemMap
									.get(decodedParent);
							if (parentTreeItem != null) {
								TreeItem item = new TreeItem(parentTreeItem,
										SWT.NONE);
								item.setData("type", "category");
								item
										.setImage(Resources.IMAGE_CATEGORY_CLOSED);
								item.setText(decodedKeyword);
								treeItemMap.put(decodedKeyword, item);
							}
						}
					}
				}
				fstream.close();
				br.close();
				in.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		KnowledgeTreeSearchHelper.buildQueryString(m_tree);
	}

	/**
	 * Writes every category to the file init reads: each top-level one in tree order, followed by
	 * its subtree; knowledge items are left out. URL encoding keeps the content ASCII, so the
	 * platform charset used by FileWriter and by init's reader does not alter it. The directory is
	 * not created here; init does that.
	 */
	public void save() {
		if (m_tree == null) {
			return;
		}
		BufferedWriter out = null;
		try {
			Tree tree = m_tree;
			File file = P.DIR.getPKBDataFile("category" + File.separator + "category.txt");
			out = new BufferedWriter(new FileWriter(file));
			TreeItem[] items = tree.getItems();
			for (int i = 0; i < items.length; i++) {
				TreeItem item = items[i];
				String type = (String) item.getData("type");
				if (type.compareTo("category") == 0) {
					saveItem(out, item);
				}
			}
			// The normal path closes the writer here; after a failure the catch block closes it
			// instead.
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			try {
				if (out != null)
					out.close();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
		}
	}

	/**
	 * Writes one line per category in pre-order: its encoded name, then '|' and the encoded parent
	 * name if it has a parent item, then recurses into category children, so each parent's line
	 * precedes its children's as init needs.
	 */
	private static void saveItem(BufferedWriter out, TreeItem item)
			throws Exception {
		out.write(URLEncoder.encode(item.getText(), "UTF-8"));// / encode
		if (item.getParentItem() != null) {//A|B
			out.write('|');
			out.write(URLEncoder.encode(item.getParentItem().getText(), "UTF-8"));// / encode
		}
		out.newLine();
		
		TreeItem[] items = item.getItems();
		for (int i = 0; i < items.length; i++) {
			TreeItem current = items[i];
			String type = (String) current.getData("type");
			if (type.compareTo("category") == 0) {
				saveItem(out, current);
			}
		}
	}

	/**
	 * Sets item's text from node and recursively creates a closed category child for each subnode,
	 * rebuilding a dropped subtree with the same shape; a null or empty subnode array ends the
	 * recursion.
	 */
	private static void buildItem(KnowledgeTreeNode node, TreeItem item) {
		item.setText(node.getText());
		if (node.getSubNodes() != null && node.getSubNodes().length > 0) {
			for (int i = 0; i < node.getSubNodes().length; i++) {
				TreeItem newItem = new TreeItem(item, SWT.NONE);
				newItem.setData("type", "category");
				newItem.setImage(Resources.IMAGE_CATEGORY_CLOSED);
				newItem.setText(node.getSubNodes()[i].getText());
				buildItem(node.getSubNodes()[i], newItem);
			}
		}
	}

	private static void debug(String str) {
		System.out.println(str);
	}

	/**
	 * determine which treeitems have such knowledgeid
	 */
	private static List<Object> getTreeItemsByKnowledgeID(Object parent, int id) {
		// Accepts the Tree or a TreeItem as parent; anything else yields an empty list. The search
		// goes depth-first through category items and collects every knowledge item whose
		// KnowledgeInfo has the id, so a knowledge item shown under several categories yields
		// several entries.
		ArrayList<Object> arrList = new ArrayList<Object>();
		TreeItem[] subitems = null;
		if (parent instanceof Tree) {
			subitems = ((Tree) parent).getItems();
		}
		if (parent instanceof TreeItem) {
			subitems = ((TreeItem) parent).getItems();
		}
		if (subitems == null) {
			return arrList;
		}
		for (int i = 0; i < subitems.length; i++) {
			TreeItem tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("knowledge") == 0) {
				KnowledgeInfo info = (KnowledgeInfo) tmpItem
						.getData("KnowledgeInfo");
				if (info != null && info.getId() == id)
					arrList.add(tmpItem);
			} else if (tmpItemType.compareTo("category") == 0) {
				List<Object> al = getTreeItemsByKnowledgeID(tmpItem, id);
				arrList.addAll(al);
			}
		}
		return arrList;
	}

	/**
	 * Records only category items, each with its text and expanded flag, under a root node whose
	 * text is "root"; knowledge items are not kept and come back when recoverTreeFromSnapshot
	 * searches the expanded top categories. undoredo picks the stack: "undo" pushes there and
	 * clears redo, any other value pushes onto redo.
	 */
	private static void takeTreeSnapShotForUndoRedo(Tree tree, String undoredo) {
		KnowledgeTreeNode root = new KnowledgeTreeNode();
		root
				.setText("root");
		TreeItem[] subitems = tree.getItems();
		ArrayList<KnowledgeTreeNode> nodeItemList = new ArrayList<KnowledgeTreeNode>();
		for (int i = 0; i < subitems.length; i++) {
			TreeItem tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("category") == 0) {
				KnowledgeTreeNode node = new KnowledgeTreeNode();
				node.setText(tmpItem.getText());
				node.setExpand(tmpItem.getExpanded());
				nodeItemList.add(node);
				takeTreeSnapShotForUndoRedo(tmpItem, node);
			}
		}
		KnowledgeTreeNode[] arr = new KnowledgeTreeNode[nodeItemList.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = nodeItemList.get(i);
		}
		root.setSubNodes(arr);
		// when full, drop the oldest snapshot (bottom of the stack)
		if (undoredo.compareTo("undo") == 0) {
			// For example, with 25 snapshots held, the 26th push first removes the earliest one,
			// so at most 25 steps can be undone.
			Stack<KnowledgeTreeNode> undoStack = (Stack<KnowledgeTreeNode>) tree
					.getData("undo");
			if (undoStack.size() == MAX_UNDO_STACK_SIZE) {
				undoStack.remove(0);
			}
			undoStack.push(root);
			// A new edit ends what could be redone.
			((Stack<KnowledgeTreeNode>) tree.getData("redo")).clear();
		} else {
			Stack<KnowledgeTreeNode> redoStack = (Stack<KnowledgeTreeNode>) tree
					.getData("redo");
			if (redoStack.size() == MAX_UNDO_STACK_SIZE) {
				redoStack.remove(0);
			}
			redoStack.push(root);
		}
	}

	/**
	 * Fills parentNode's subnodes from parent's category children, recursing so the snapshot
	 * covers every depth.
	 */
	private static void takeTreeSnapShotForUndoRedo(TreeItem parent,
			KnowledgeTreeNode parentNode) {
		TreeItem[] subitems = parent.getItems();
		ArrayList<KnowledgeTreeNode> nodeItemList = new ArrayList<KnowledgeTreeNode>();
		for (int i = 0; i < subitems.length; i++) {
			TreeItem tmpItem = subitems[i];
			String tmpItemType = (String) tmpItem.getData("type");
			if (tmpItemType.compareTo("category") == 0) {
				KnowledgeTreeNode node = new KnowledgeTreeNode();
				node.setText(tmpItem.getText());
				node.setExpand(tmpItem.getExpanded());
				nodeItemList.add(node);
				takeTreeSnapShotForUndoRedo(tmpItem, node);
			}
		}
		KnowledgeTreeNode[] arr = new KnowledgeTreeNode[nodeItemList.size()];
		for (int i = 0; i < arr.length; i++) {
			arr[i] = nodeItemList.get(i);
		}
		parentNode.setSubNodes(arr);
	}

	/**
	 * Replaces every item with the snapshot's categories, rebuilds their queries and searches again
	 * each top category that was expanded, to restore its knowledge items; the others are searched
	 * when clicked.
	 */
	private void recoverTreeFromSnapshot(Tree tree, KnowledgeTreeNode root) {
		tree.removeAll();
		for (int i = 0; i < root.getSubNodes().length; i++) {
			KnowledgeTreeNode current = root.getSubNodes()[i];
			TreeItem item = new TreeItem(tree, SWT.NONE);
			item.setText(current.getText());
			item.setData("type", "category");
			recoverTreeFromSnapshot(item, current);
			// Expanded only after its children exist, as below.
			item.setExpanded(current.isExpand());
			if (item.getExpanded()) {
				item.setImage(Resources.IMAGE_CATEGORY_OPEN);
			} else {
				item.setImage(Resources.IMAGE_CATEGORY_CLOSED);
			}
		}
		KnowledgeTreeSearchHelper.buildQueryString(tree);
		for (int i = 0; i < root.getSubNodes().length; i++) {
			if (root.getSubNodes()[i].isExpand()) {
				// tree.getItem(i) matches subnode i because the loop above created one top item
				// per subnode in the same order.
				KnowledgeTreeSearchHelper.searchTopCategory(tree.getItem(i));
			}
		}
	}

	/**
	 * Builds parentNode's subtree under parent depth-first, mirroring the top-level loop of the
	 * overload above but without any search.
	 */
	private static void recoverTreeFromSnapshot(TreeItem parent,
			KnowledgeTreeNode parentNode) {
		for (int i = 0; i < parentNode.getSubNodes().length; i++) {
			KnowledgeTreeNode current = parentNode.getSubNodes()[i];
			TreeItem item = new TreeItem(parent, SWT.NONE);
			item.setText(current.getText());
			item.setData("type", "category");
			item.setImage(Resources.IMAGE_CATEGORY_CLOSED);
			recoverTreeFromSnapshot(item, current);
			item.setExpanded(current.isExpand());
			if (item.getExpanded()) {
				item.setImage(Resources.IMAGE_CATEGORY_OPEN);
			} else {
				item.setImage(Resources.IMAGE_CATEGORY_CLOSED);
			}
		}
	}

	/**
	 * Pops the latest snapshot, pushes the current state onto redo, and replaces the tree with the
	 * popped one. The redo branch of the snapshot method leaves the undo stack alone, so the
	 * remaining undo steps stay; with an empty stack nothing changes.
	 */
	private void undo() {
		Stack<KnowledgeTreeNode> undoStack = (Stack<KnowledgeTreeNode>) m_tree
				.getData("undo");
		Stack<KnowledgeTreeNode> redoStack = (Stack<KnowledgeTreeNode>) m_tree
				.getData("redo");
		if (undoStack.size() > 0) {
			KnowledgeTreeNode lastSnapShot = undoStack.pop();
			takeTreeSnapShotForUndoRedo(m_tree, "redo");
			recoverTreeFromSnapshot(m_tree, lastSnapShot);
		}
		// These put back the same stack objects read above.
		m_tree.setData("undo", undoStack);
		m_tree.setData("redo", redoStack);
	}

	/**
	 * Mirrors undo: pops a redo snapshot, records the current state as an undo step, and restores
	 * the popped tree.
	 */
	private void redo() {
		Stack<KnowledgeTreeNode> undoStack = (Stack<KnowledgeTreeNode>) m_tree
				.getData("undo");
		Stack<KnowledgeTreeNode> redoStack = (Stack<KnowledgeTreeNode>) m_tree
				.getData("redo");
		if (redoStack.size() > 0) {
			KnowledgeTreeNode lastSnapShot = redoStack.pop();
			// The snapshot clears a stand-in, so the rest of redoStack stays; it is set back below.
			m_tree.setData("redo", new Stack<KnowledgeTreeNode>());
			takeTreeSnapShotForUndoRedo(m_tree, "undo");
			recoverTreeFromSnapshot(m_tree, lastSnapShot);
		}

		m_tree.setData("undo", undoStack);
		m_tree.setData("redo", redoStack);
	}

	/**
	 * Read by the popup menu to enable or disable its undo entry; like canRedo, it expects setup
	 * to have stored the stacks.
	 */
	private static boolean canUndo() {
		Stack<KnowledgeTreeNode> undoStack = (Stack<KnowledgeTreeNode>) m_tree
				.getData("undo");
		return (undoStack.size() > 0 ? true : false);
	}

	private static boolean canRedo() {
		Stack<KnowledgeTreeNode> redoStack = (Stack<KnowledgeTreeNode>) m_tree
				.getData("redo");
		return (redoStack.size() > 0 ? true : false);
	}

	/**
	 * Asks for confirmation first; only YES deletes, and the selection is read again after the
	 * dialog closes. The snapshot comes before the dispose, so undo restores the category with its
	 * subcategories; disposing the item removes its whole subtree from the tree.
	 */
	private static void performDeleteCategory() {
		MessageBox messageBox = new MessageBox(PKBMain.shell, SWT.ICON_WARNING
				| SWT.YES | SWT.NO);
		messageBox.setText("警告");
		messageBox.setMessage("您确定要删除此目录？\n(删除此目录将不会包括删除内容在内!)");
		int buttonID = messageBox.open();
		switch (buttonID) {
		case SWT.YES:
			if (m_tree.getSelection() == null
					|| m_tree.getSelection().length == 0) {
				return;
			}
			takeTreeSnapShotForUndoRedo(m_tree, "undo");

			TreeItem item = m_tree.getSelection()[0];
			TreeItem parent = item.getParentItem();

			item.dispose();

			KnowledgeTreeSearchHelper.buildQueryString(m_tree);
			KnowledgeTreeSearchHelper.searchTopCategory(parent);

			break;

		default:
			break;
		}
	}
	
	/**
	 * Registers three handlers for the tree view: refresh, showing a knowledge item and deleting
	 * one; each returns true once handled.
	 */
	private void setupKEvHandler() {

		PKBEvent.addKevListener(PKBEvent.KN_TreeView,
				PKBEvent.EV_REFRESH, new KListener() {

					public String getDesc() {
						return "Refresh tree items by redo search of expanded nodes.";
					}

					public boolean handle(KNode knode, KEvent kev)
							throws Exception {
						
						if (m_tree == null) {
							return true;
						}
						
						/**
						 * redo search of tree 
						 */
						TreeItem[] items = m_tree.getItems();
						// Only top items that carry "result" data, meaning already searched, are
						// searched again; the rest wait for a click.
						for (int i = 0; i < items.length; i++) {
							TreeItem item = items[i];
							if (item.getData("result") != null)
								KnowledgeTreeSearchHelper.searchTopCategory(item);
						}
						
						m_tree.deselectAll();
						
						// Releases any mouse capture the tree holds, after the selection is
						// cleared.
						m_tree.setCapture(false);

						return true;
					}

				});

		PKBEvent.addKevListener(PKBEvent.KN_TreeView,
				PKBEvent.EV_SHOW_INFO, new KListener() {

					public String getDesc() {
						return "Select current info.";
					}

					public boolean handle(KNode knode, KEvent kev)
							throws Exception {
						
						// Selects the first tree item showing GlobalData.currentInfo, or clears
						// the selection when there is no current info or no matching item.
						KnowledgeInfo info = GlobalData.currentInfo;

						if (info == null) {
							m_tree.deselectAll();
							return true;
						}
						
						List<?> list = getTreeItemsByKnowledgeID(m_tree,
								info.getId());

						if (list != null && list.size() > 0) {
							TreeItem item = (TreeItem) list.get(0);
							
							TreeItem previousSelected = null;
							
							if(m_tree.getSelection()!= null && m_tree.getSelection().length>0){
								previousSelected = m_tree.getSelection()[0];
							}
							
							// Returns early when that item is already selected, leaving the scroll
							// position and lastItem untouched.
							if(previousSelected !=null && item.equals(previousSelected)){
								return true;
							}
							
							// SWT sends no Selection event for a programmatic selection, so this
							// does not re-enter the selection listener or fire EV_SHOW_INFO again.
							// Clearing lastItem afterwards keeps the next click from opening the
							// editor.
							m_tree.setSelection(item);							
							m_tree.showSelection();
						
							lastItem[0] = null;
						} else {
							m_tree.deselectAll();
						}
						
						return true;
					}

				});
		
		
		PKBEvent.addKevListener(PKBEvent.KN_TreeView,
				PKBEvent.EV_DELETE_INFO, new KListener() {

					public String getDesc() {
						return "Remove tree item. Select parent node.";
					}

					public boolean handle(KNode knode, KEvent kev)
							throws Exception {

						KnowledgeInfo info = GlobalData.currentInfo;
						if(info==null)
							return true;
						int id = info.getId();

						// Disposes every tree item showing the deleted knowledge item, selecting
						// each one's parent first so the selection does not point at a disposed
						// item. With copies under several categories, the selection ends on the
						// last copy's parent.
						List<?> list = getTreeItemsByKnowledgeID(m_tree, id);

						if (list != null && list.size() > 0) {
							for ( int i = 0; i < list.size(); i++) {
								TreeItem item = (TreeItem) list.get(i);

								m_tree.setSelection(item.getParentItem());
								lastItem[0] = null;
								
								item.dispose();
							}
						}
						
						return true;
					}

				});
	}
}
