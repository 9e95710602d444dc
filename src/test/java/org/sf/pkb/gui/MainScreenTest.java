/*
 * Drives the real main screen through SWT widgets in one display and one data folder kept for the
 * whole class, so history, categories and stored items carry from test to test. setUp writes a
 * config and a category list before the screen is built. Helpers find widgets by bot key, label or
 * tooltip by walking the widget tree, and tests fire SWT events directly instead of real input.
 * Dialogs that block are answered by runnables queued with asyncExec before they open.
 */
package org.sf.pkb.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.DragSource;
import org.eclipse.swt.dnd.DropTarget;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Tree;
import org.eclipse.swt.widgets.TreeItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.db.DBHelperTest;
import org.sf.pkb.db.SearchIndexHelper;
import org.sf.pkb.gui.importpkb.GetListFromPKBThread;
import org.sf.pkb.gui.importpkb.ImportWizardDialog;
import org.sf.pkb.gui.importpkb.WizardData;
import org.sf.pkb.gui.importpkb.WizardImport;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.gui.mainscreen.autocompletekeywords.AutocompleteInputContentProposalProvider;
import org.sf.pkb.gui.mainscreen.nav_buttons.HelperNavigation;
import org.sf.pkb.gui.mainscreen.nav_buttons.NAVItem;
import org.sf.pkb.gui.mainscreen.nav_buttons.NAVPKBItem;
import org.sf.pkb.kevent.PKBEvent;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;

/**
 * Builds the main screen as PKBMain does, with a pkb.config left by an earlier run.
 */
public class MainScreenTest {
	/**
	 * Created in open and disposed last in tearDown; the asyncExec runnables use it to find dialog
	 * shells.
	 */
	private static Display display;

	@BeforeClass
	public static void setUp() throws Exception {
		// The data folder is set before anything uses it. user.dir points at a fresh folder
		// holding the pkb.config written next, and loadProperties runs before the screen is built.
		DBHelperTest.useTempDataDir();
		File base = Files.createTempDirectory("pkb_base").toFile();
		System.setProperty("user.dir", base.getAbsolutePath());
		Files.write(new File(base, "pkb.config").toPath(),
				"nav-panel-tabs-at-startup=\\u5185\\u5BB9,\\u641C\\u7D22\nhighlight-keywords=false\n".getBytes("ISO-8859-1"));
		PreferenceDialog.loadProperties();
		open(null, "java\npython\n");
	}

	/** Writes category.txt and builds the main screen as PKBMain does with these arguments. */
	static void open(String[] args, String categories) throws Exception {
		// A fresh data folder may lack the category folder; the file is written before setup, so
		// the tree starts with java and python.
		P.DIR.getPKBDataFile("category").mkdirs();
		Files.write(P.DIR.getPKBDataFile("category/category.txt").toPath(), categories.getBytes("UTF-8"));
		display = new Display();
		// Resources are created from the display before any widget; tearDown frees them after the
		// shell and before the display.
		Resources.create(display);
		PKBMain.shell = new Shell(display);
		PKBMain.shell.setSize(800, 600);
		Composite composite = new Composite(PKBMain.shell, SWT.NONE);
		composite.setLayout(new StackLayout());
		MainScreen.setup(composite, args);
		MainScreen.show();
		PKBMain.shell.open();
	}

	@AfterClass
	public static void tearDown() {
		PKBMain.shell.dispose();
		Resources.dispose();
		display.dispose();
	}

	/**
	 * ToolItems and CTabItems are not Controls and are absent from getChildren, so they are added
	 * from their toolbar or folder; each widget comes before its children, depth first.
	 */
	private static List<Widget> widgets(Control control) {
		List<Widget> result = new ArrayList<Widget>();
		result.add(control);
		if (control instanceof ToolBar)
			result.addAll(Arrays.asList(((ToolBar) control).getItems()));
		if (control instanceof CTabFolder)
			result.addAll(Arrays.asList(((CTabFolder) control).getItems()));
		if (control instanceof Composite) {
			for (Control child : ((Composite) control).getChildren())
				result.addAll(widgets(child));
		}
		return result;
	}

	/**
	 * Compares the SWTBot widget key with ids from P.BOT; the first match in traversal order wins,
	 * and a miss fails the test with the name.
	 */
	static Widget byName(String name) {
		for (Widget w : widgets(PKBMain.shell)) {
			if (name.equals(w.getData("org.eclipse.swtbot.widget.key")))
				return w;
		}
		throw new AssertionError("no widget " + name);
	}

	private static ToolItem byText(String text) {
		for (Widget w : widgets(PKBMain.shell)) {
			// Only items on a visible toolbar count, so the same label on a hidden page's toolbar
			// is skipped.
			if (w instanceof ToolItem && text.equals(((ToolItem) w).getText()) && ((ToolItem) w).getParent().isVisible())
				return (ToolItem) w;
		}
		throw new AssertionError("no tool item " + text);
	}

	private static void show(KnowledgeInfo info) {
		// The item is in GlobalData before EV_SHOW_INFO fires; each call also adds a history
		// entry, which the history tests rely on.
		GlobalData.currentInfo = info;
		PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
	}

	@Test
	public void savedTabLayoutIsReadBackAndSearchShowsTheSearchTab() {
		CTabFolder folder = (CTabFolder) ((CTabItem) byName(P.BOT.WIDGET_NavPanel_tabitem_content)).getParent();
		CTabItem[] items = folder.getItems();
		assertEquals("内容", items[0].getText());
		assertEquals("搜索", items[1].getText());
		// The saved layout must come back with the content tab closable and selected.
		assertTrue(items[0].getShowClose());
		assertSame(items[0], folder.getSelection());

		GlobalData.keywords = "anything";
		// A search event must bring the search tab to the front.
		PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
		assertEquals("搜索", folder.getSelection().getText());
	}

	@Test
	public void historyMenuAndRenamedSubjects() throws Exception {
		KnowledgeInfo first = DBHelper.getKnowledgeByID(DBHelper.addKnowledge("History first", "hist", "one"));
		KnowledgeInfo second = DBHelper.getKnowledgeByID(DBHelper.addKnowledge("History second", "hist", "two"));
		show(first);
		show(second);

		// Both items were shown, so the history menu lists the first by subject, and selecting
		// that entry makes it current again.
		MenuItem entry = historyMenu().get("History first");
		assertNotNull(entry);
		entry.notifyListeners(SWT.Selection, null);
		assertEquals(first.getId(), GlobalData.currentInfo.getId());

		// Editing the content alone enables Save; saving a new subject renames the history.
		byText("编辑").notifyListeners(SWT.Selection, null);
		ToolItem save = (ToolItem) byName(P.BOT.WIDGET_ContentEditComposite_toolbar_btn_save);
		assertFalse(save.isEnabled());
		((org.eclipse.swt.custom.StyledText) byName(P.BOT.WIDGET_ContentEditComposite_stxt_content)).append(" more");
		assertTrue(save.isEnabled());
		((Text) byName(P.BOT.WIDGET_ContentEditComposite_txt_subject)).setText("History renamed");
		save.notifyListeners(SWT.Selection, null);
		assertFalse(save.isEnabled());
		// The stored content "one" gets the appended " more".
		assertEquals("one more", DBHelper.getKnowledgeContent(first.getId()));
		for (NAVItem item : HelperNavigation.getHistory()) {
			if (item instanceof NAVPKBItem && ((NAVPKBItem) item).getId() == first.getId())
				assertEquals("History renamed", ((NAVPKBItem) item).getSubject());
		}
		// Returns to the preview so that later tests pressing 编辑 start from the same mode.
		byText("预览").notifyListeners(SWT.Selection, null);
	}

	/** The entries of the history menu on the navigation toolbar, by text. */
	private static Map<String, MenuItem> historyMenu() {
		Map<String, MenuItem> entries = new HashMap<String, MenuItem>();
		for (Widget w : widgets(PKBMain.shell)) {
			Menu menu = (w instanceof ToolBar) ? ((ToolBar) w).getMenu() : null;
			for (int i = 0; menu != null && i < menu.getItemCount(); i++)
				entries.put(menu.getItem(i).getText(), menu.getItem(i));
		}
		return entries;
	}

	/**
	 * Exact, case-sensitive match on the first Button found under the shell, such as "Reset" or a
	 * wizard's Next label.
	 */
	private static Button button(Shell shell, String text) {
		for (Widget w : widgets(shell)) {
			if (w instanceof Button && ((Button) w).getText().equals(text))
				return (Button) w;
		}
		throw new AssertionError("no button " + text);
	}

	/**
	 * Unlike byText, this ignores visibility; the first item with the tooltip wins.
	 */
	private static ToolItem byToolTip(String tip) {
		for (Widget w : widgets(PKBMain.shell)) {
			if (w instanceof ToolItem && tip.equals(((ToolItem) w).getToolTipText()))
				return (ToolItem) w;
		}
		throw new AssertionError("no tool item " + tip);
	}

	@Test
	public void historyMenuLeavesOutTheItemShownAfterBackAndForward() throws Exception {
		KnowledgeInfo a = DBHelper.getKnowledgeByID(DBHelper.addKnowledge("Nav A", "nav", "a"));
		show(a);
		show(DBHelper.getKnowledgeByID(DBHelper.addKnowledge("Nav B", "nav", "b")));
		show(DBHelper.getKnowledgeByID(DBHelper.addKnowledge("Nav C", "nav", "c")));
		ToolItem back = byToolTip("Backward"), forward = byToolTip("Forward");
		// After A, B and C were shown, two Back presses reach A; the menu then lists B and C but
		// not the current A. Forward makes B current, so the menu shows A and C, and both buttons
		// are enabled with history on each side.
		back.notifyListeners(SWT.Selection, null);
		back.notifyListeners(SWT.Selection, null);
		assertEquals(a.getId(), GlobalData.currentInfo.getId());
		Set<String> entries = historyMenu().keySet();
		assertTrue(entries.containsAll(Arrays.asList("Nav B", "Nav C")));
		assertFalse(entries.contains("Nav A"));

		forward.notifyListeners(SWT.Selection, null);
		entries = historyMenu().keySet();
		assertTrue(entries.containsAll(Arrays.asList("Nav A", "Nav C")));
		assertFalse(entries.contains("Nav B"));
		assertTrue(back.isEnabled() && forward.isEnabled());
	}

	@Test
	public void moreEntryShowsTheFirstHitOfTheNextPage() throws Exception {
		for (int i = 0; i < 60; i++)
			DBHelper.addKnowledge("Paged " + i, "paged", "paged");
		GlobalData.searchResult = DBHelper.search("paged");
		// With 60 hits the list gets 50 rows plus a 51st "more" row; selecting row 50 loads the
		// other ten, giving 60 rows, and shows the first of them, which now sits at index 50 and
		// stays selected.
		PKBEvent.fireEvent(PKBEvent.KN_ListView, PKBEvent.EV_SEARCH, false);
		org.eclipse.swt.widgets.List list = (org.eclipse.swt.widgets.List) byName(P.BOT.WIDGET_ListView_list);
		assertEquals(51, list.getItemCount());
		list.select(50);
		// List.select sends no selection event, so the listeners are called by hand.
		list.notifyListeners(SWT.Selection, new Event());
		assertEquals(60, list.getItemCount());
		assertSame(GlobalData.searchResult.get(50), GlobalData.currentInfo);
		assertEquals(50, list.getSelectionIndex());
	}

	/**
	 * setSelection fires no event in SWT, so the Selection event is sent with the item in e.item.
	 */
	private static void select(Tree tree, TreeItem item) {
		tree.setSelection(item);
		Event e = new Event();
		e.item = item;
		tree.notifyListeners(SWT.Selection, e);
	}

	/**
	 * Looks only at top-level items, where the categories from category.txt sit.
	 */
	private static TreeItem category(Tree tree, String name) {
		for (TreeItem item : tree.getItems()) {
			if (item.getText().equals(name))
				return item;
		}
		throw new AssertionError("no category " + name);
	}

	private static List<String> texts(TreeItem[] items) {
		List<String> result = new ArrayList<String>();
		for (TreeItem item : items)
			result.add(item.getText());
		return result;
	}

	private static void clickMenu(Menu menu, String text) {
		// The Show event comes first, so a menu that fills or enables its items when shown is
		// ready before the lookup.
		menu.notifyListeners(SWT.Show, null);
		for (MenuItem item : menu.getItems()) {
			if (item.getText().equals(text)) {
				item.notifyListeners(SWT.Selection, null);
				return;
			}
		}
		throw new AssertionError("no menu item " + text);
	}

	/** Adds a category after the selected one through the tree's menu and names it in its editor. */
	private static void addCategoryAfterSelection(Tree tree, String name) {
		clickMenu(tree.getMenu(), "后面增加");
		// The name editor is expected as the first child of the tree's first child composite;
		// Return in it commits the name.
		Text text = (Text) ((Composite) tree.getChildren()[0]).getChildren()[0];
		text.setText(name);
		Event e = new Event();
		e.detail = SWT.TRAVERSE_RETURN;
		text.notifyListeners(SWT.Traverse, e);
	}

	@Test
	public void categoryUndoKeepsTheItemsOfTheCategories() throws Exception {
		DBHelper.addKnowledge("Tree java item", "java", "j");
		Tree tree = (Tree) byName(P.BOT.WIDGET_TreeView_tree);
		// Selecting java lists its stored items; after the added category is undone, "rose" is
		// gone and java must still hold its item.
		select(tree, category(tree, "java"));
		assertTrue(texts(category(tree, "java").getItems()).contains("Tree java item"));
		addCategoryAfterSelection(tree, "rose");
		assertTrue(texts(tree.getItems()).contains("rose"));
		clickMenu(tree.getMenu(), "撤销");
		assertFalse(texts(tree.getItems()).contains("rose"));
		assertTrue(texts(category(tree, "java").getItems()).contains("Tree java item"));
	}

	/** An event as the tree's drag source and drop target get it from SWT. */
	private static Event dndEvent(int detail) throws Exception {
		// DNDEvent is not public, so it is built through its declared constructor made accessible;
		// the tree's drag and drop listeners get this subclass rather than a plain Event. The data
		// is the dragged category's name.
		Constructor<?> c = Class.forName("org.eclipse.swt.dnd.DNDEvent").getDeclaredConstructor();
		c.setAccessible(true);
		Event e = (Event) c.newInstance();
		e.doit = true;
		e.detail = detail;
		e.data = "python";
		return e;
	}

	@Test
	public void categoryDroppedOnEmptySpaceKeepsItsSubcategories() throws Exception {
		Tree tree = (Tree) byName(P.BOT.WIDGET_TreeView_tree);
		// A subcategory is added straight to the tree and marked with type "category", as category
		// items are.
		TreeItem sub = new TreeItem(category(tree, "python"), SWT.NONE);
		sub.setText("django");
		sub.setData("type", "category");
		tree.setSelection(category(tree, "python"));
		DragSource source = (DragSource) tree.getData(DND.DRAG_SOURCE_KEY);
		// DragStart, a Drop with no item under it, then DragEnd stand for dropping python on empty
		// space; python must keep django, and saving writes the pair as "django|python".
		source.notifyListeners(DND.DragStart, dndEvent(DND.DROP_NONE));
		((DropTarget) tree.getData(DND.DROP_TARGET_KEY)).notifyListeners(DND.Drop, dndEvent(DND.DROP_MOVE));
		source.notifyListeners(DND.DragEnd, dndEvent(DND.DROP_MOVE));

		assertEquals(Arrays.asList("django"), texts(category(tree, "python").getItems()));
		MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().save();
		String saved = new String(Files.readAllBytes(P.DIR.getPKBDataFile("category/category.txt").toPath()), "UTF-8");
		assertTrue(saved.contains("django|python"));
	}

	@Test
	public void generatedKeywordsUseCategoriesAddedSinceTheStart() throws Exception {
		Tree tree = (Tree) byName(P.BOT.WIDGET_TreeView_tree);
		// Adds two categories after python, then generates keywords for an item whose content
		// holds both words; the expected text is the two names joined by a space. The item is then
		// saved and the screen returned to the preview.
		select(tree, category(tree, "python"));
		addCategoryAfterSelection(tree, "database");
		addCategoryAfterSelection(tree, "数据库");
		show(DBHelper.getKnowledgeByID(DBHelper.addKnowledge("Keyword item", "x", "Each database keeps an index. 每个数据库都有索引")));
		byText("编辑").notifyListeners(SWT.Selection, null);
		button(PKBMain.shell, "生成关键字").notifyListeners(SWT.Selection, new Event());
		assertEquals("database 数据库", ((Text) byName(P.BOT.WIDGET_ContentEditComposite_txt_keywords)).getText());
		byName(P.BOT.WIDGET_ContentEditComposite_toolbar_btn_save).notifyListeners(SWT.Selection, null);
		byText("预览").notifyListeners(SWT.Selection, null);
	}

	@Test
	public void resetThenCancelKeepsTheSavedPreferences() throws Exception {
		// open blocks in its own event loop, so the clicks are queued first; the runnable finds
		// the shell titled "Preference", presses Reset and then Cancel, and the value must stay
		// "false" as setUp wrote it.
		display.asyncExec(new Runnable() {
			public void run() {
				Shell dialog = null;
				for (Shell shell : display.getShells())
					dialog = shell.getText().equals("Preference") ? shell : dialog;
				button(dialog, "Reset").notifyListeners(SWT.Selection, new Event());
				button(dialog, "Cancel").notifyListeners(SWT.Selection, new Event());
			}
		});
		new PreferenceDialog(PKBMain.shell).open();
		assertEquals("false", PreferenceDialog.getProperty("highlight-keywords"));
	}

	@Test
	public void backupZipIsListedByTheImportReader() throws Exception {
		DBHelper.addKnowledge("Backed up item", "backup", "kept in the zip");
		// The tree is saved first so the category file is current; the zip is read right after
		// pb.open returns.
		MainScreen.Widget.getKnowledgeNavPanel().getKnowledgeTreeComponent().save();
		File zip = new File(Files.createTempDirectory("pkb_zip").toFile(), "backup.zip");
		ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);
		pb.registerProcessThread(new BackupThread(100, pb, zip.getAbsolutePath()));
		pb.open();

		// Unzipped the way the import wizard's backup source does it.
		File dataDir = new File(Files.createTempDirectory("pkb_temp").toFile(), "data");
		ZipFile zf = new ZipFile(zip);
		for (Enumeration<? extends ZipEntry> e = zf.entries(); e.hasMoreElements();) {
			ZipEntry entry = e.nextElement();
			// Each entry goes to the same relative path under a fresh data folder, with its parent
			// folders created.
			File file = new File(dataDir, entry.getName());
			file.getParentFile().mkdirs();
			InputStream in = zf.getInputStream(entry);
			Files.copy(in, file.toPath());
			in.close();
		}
		zf.close();
		assertTrue(new File(dataDir, "category/category.txt").exists());

		WizardData data = new WizardData();
		// The reader is pointed at the unzipped db folder and must list the item stored before the
		// backup.
		data.setDBLocation(new File(dataDir, "db").getAbsolutePath());
		pb = new ProgressBarDialog(PKBMain.shell);
		pb.registerProcessThread(new GetListFromPKBThread(100, pb, data));
		pb.open();
		List<String> subjects = new ArrayList<String>();
		for (Object info : data.getList())
			subjects.add(((KnowledgeInfo) info).getSubject());
		assertTrue(subjects.contains("Backed up item"));
	}

	/**
	 * The first visible Text in traversal order: the zip path on the first page, the filter on the
	 * second.
	 */
	private static Text visibleText(Shell shell) {
		for (Widget w : widgets(shell)) {
			if (w instanceof Text && ((Text) w).isVisible())
				return (Text) w;
		}
		throw new AssertionError("no text");
	}

	@Test
	public void importWizardImportsCheckedItemsTheFilterHides() throws Exception {
		int alpha = DBHelper.addKnowledge("Import alpha", "imp", "a");
		int beta = DBHelper.addKnowledge("Import beta", "imp", "b");
		File zip = new File(Files.createTempDirectory("pkb_zip").toFile(), "import.zip");
		ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);
		pb.registerProcessThread(new BackupThread(100, pb, zip.getAbsolutePath()));
		pb.open();
		// Deleting both after the backup leaves them only in the zip.
		DBHelper.deleteKnowledge(alpha);
		DBHelper.deleteKnowledge(beta);

		P.BOT.setTestMode();
		try {
			WizardImport wizard = new WizardImport();
			ImportWizardDialog dialog = new ImportWizardDialog(PKBMain.shell, wizard);
			dialog.open();
			Shell shell = dialog.getShell();
			for (Widget w : widgets(shell)) {
				if (w instanceof Combo)
					((Combo) w).select(WizardData.IMPORT_SRC_PKB_ZIP);
			}
			visibleText(shell).setText(zip.getAbsolutePath());
			button(shell, IDialogConstants.NEXT_LABEL).notifyListeners(SWT.Selection, new Event());

			// Both items are new, so both start checked; the filter then hides beta.
			Text filter = visibleText(shell);
			filter.setText("alpha");
			// setText sends no key event, so KeyUp is fired to apply the filter.
			filter.notifyListeners(SWT.KeyUp, new Event());
			// Answers any dialog titled "问题" with Yes; it is queued before the button press
			// because the question blocks until answered.
			Runnable yes = new Runnable() {
				public void run() {
					for (Shell question : display.getShells()) {
						if (question.getText().equals("问题"))
							button(question, "Yes").notifyListeners(SWT.Selection, new Event());
					}
				}
			};
			display.asyncExec(yes);
			button(shell, IDialogConstants.NEXT_LABEL).notifyListeners(SWT.Selection, new Event());
			List<String> subjects = new ArrayList<String>();
			for (KnowledgeInfo info : DBHelper.search(""))
				subjects.add(info.getSubject());
			// Checked items are imported whether the filter shows them or not, so both subjects
			// come back.
			assertTrue(subjects.containsAll(Arrays.asList("Import alpha", "Import beta")));

			// Asking whether Back is possible leaves the finished import alone; pressing it resets.
			assertTrue(wizard.data.isFinished() && button(shell, IDialogConstants.FINISH_LABEL).isEnabled());
			button(shell, IDialogConstants.BACK_LABEL).notifyListeners(SWT.Selection, new Event());
			assertFalse(wizard.data.isFinished());
			// Cancelling raises a question too, which the same runnable answers.
			display.asyncExec(yes);
			button(shell, IDialogConstants.CANCEL_LABEL).notifyListeners(SWT.Selection, new Event());
		} finally {
			// The property is cleared in finally, so it does not outlive this test even when an
			// assertion fails.
			System.clearProperty("SWTBOT_TEST_MODE");
		}
	}

	@Test
	public void exportWritesOneFilePerItemAndAnIndex() throws Exception {
		int id = DBHelper.addKnowledge("Exported item", "export", "<html><body>exported</body></html>");
		File dir = Files.createTempDirectory("pkb_export").toFile();
		ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);
		pb.registerProcessThread(new ExportThread(100, pb, dir.getAbsolutePath()));
		pb.open();
		// The progress dialog's shell is disposed once the export has finished.
		assertTrue(pb.shell.isDisposed());
		// Each item goes to h_<id>.html with its content unchanged, and the folder holds one file
		// per stored item plus index.html, which must list the subject and end with the closing
		// tags.
		assertEquals("<html><body>exported</body></html>", new String(Files.readAllBytes(new File(dir, "h_" + id + ".html").toPath()), "UTF-8"));
		assertEquals(DBHelper.getAll().size() + 1, dir.list().length);
		String index = new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "UTF-8");
		assertTrue(index.contains("Exported item"));
		assertTrue(index.endsWith("</body></html>"));
	}

	@Test
	public void searchBoxProposesStoredKeywords() throws Exception {
		DBHelper.addKnowledge("Proposal item", "Swordfish swallow", "x");
		// The test expects the index terms to hold the keywords in lower case: "SW" with the
		// cursor at 2 must propose both keyword words, while "proposal" from the subject is not
		// proposed.
		IContentProposal[] proposals = new AutocompleteInputContentProposalProvider(SearchIndexHelper.getTerms()).getProposals("SW", 2);
		List<String> words = new ArrayList<String>();
		for (IContentProposal p : proposals)
			words.add(p.getContent());
		assertTrue(words.contains("swordfish"));
		assertTrue(words.contains("swallow"));
		assertFalse(words.contains("proposal"));
	}
}
