package org.sf.pkb.gui;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.eclipse.jface.fieldassist.IContentProposal;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.swt.widgets.ToolItem;
import org.eclipse.swt.widgets.Widget;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.db.DBHelper;
import org.sf.pkb.db.DBHelperTest;
import org.sf.pkb.db.SearchIndexHelper;
import org.sf.pkb.gui.importpkb.GetListFromPKBThread;
import org.sf.pkb.gui.importpkb.WizardData;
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
	private static Display display;

	@BeforeClass
	public static void setUp() throws Exception {
		DBHelperTest.useTempDataDir();
		File base = Files.createTempDirectory("pkb_base").toFile();
		System.setProperty("user.dir", base.getAbsolutePath());
		Files.write(new File(base, "pkb.config").toPath(),
				"nav-panel-tabs-at-startup=\\u5185\\u5BB9,\\u641C\\u7D22\n".getBytes("ISO-8859-1"));
		PreferenceDialog.loadProperties();

		display = new Display();
		Resources.create(display);
		PKBMain.shell = new Shell(display);
		PKBMain.shell.setSize(800, 600);
		Composite composite = new Composite(PKBMain.shell, SWT.NONE);
		composite.setLayout(new StackLayout());
		MainScreen.setup(composite, null);
		MainScreen.show();
		PKBMain.shell.open();
	}

	@AfterClass
	public static void tearDown() {
		PKBMain.shell.dispose();
		Resources.dispose();
		display.dispose();
	}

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

	private static Widget byName(String name) {
		for (Widget w : widgets(PKBMain.shell)) {
			if (name.equals(w.getData("org.eclipse.swtbot.widget.key")))
				return w;
		}
		throw new AssertionError("no widget " + name);
	}

	private static ToolItem byText(String text) {
		for (Widget w : widgets(PKBMain.shell)) {
			if (w instanceof ToolItem && text.equals(((ToolItem) w).getText()) && ((ToolItem) w).getParent().isVisible())
				return (ToolItem) w;
		}
		throw new AssertionError("no tool item " + text);
	}

	private static void show(KnowledgeInfo info) {
		GlobalData.currentInfo = info;
		PKBEvent.fireEvent(PKBEvent.EV_SHOW_INFO);
	}

	@Test
	public void savedTabLayoutIsReadBackAndSearchShowsTheSearchTab() {
		CTabFolder folder = (CTabFolder) ((CTabItem) byName(P.BOT.WIDGET_NavPanel_tabitem_content)).getParent();
		CTabItem[] items = folder.getItems();
		assertEquals("内容", items[0].getText());
		assertEquals("搜索", items[1].getText());
		assertTrue(items[0].getShowClose());
		assertSame(items[0], folder.getSelection());

		GlobalData.keywords = "anything";
		PKBEvent.fireEvent(PKBEvent.EV_SEARCH);
		assertEquals("搜索", folder.getSelection().getText());
	}

	@Test
	public void historyMenuAndRenamedSubjects() throws Exception {
		KnowledgeInfo first = DBHelper.getKnowledgeByID(DBHelper.addKnowledge("History first", "hist", "one"));
		KnowledgeInfo second = DBHelper.getKnowledgeByID(DBHelper.addKnowledge("History second", "hist", "two"));
		show(first);
		show(second);

		MenuItem entry = null;
		for (Widget w : widgets(PKBMain.shell)) {
			Menu menu = (w instanceof ToolBar) ? ((ToolBar) w).getMenu() : null;
			for (int i = 0; menu != null && i < menu.getItemCount(); i++) {
				if (menu.getItem(i).getText().equals("History first"))
					entry = menu.getItem(i);
			}
		}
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
		assertEquals("one more", DBHelper.getKnowledgeContent(first.getId()));
		for (NAVItem item : HelperNavigation.getHistory()) {
			if (item instanceof NAVPKBItem && ((NAVPKBItem) item).getId() == first.getId())
				assertEquals("History renamed", ((NAVPKBItem) item).getSubject());
		}
		byText("预览").notifyListeners(SWT.Selection, null);
	}

	@Test
	public void backupZipIsListedByTheImportReader() throws Exception {
		DBHelper.addKnowledge("Backed up item", "backup", "kept in the zip");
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
			File file = new File(dataDir, entry.getName());
			file.getParentFile().mkdirs();
			InputStream in = zf.getInputStream(entry);
			Files.copy(in, file.toPath());
			in.close();
		}
		zf.close();
		assertTrue(new File(dataDir, "category/category.txt").exists());

		WizardData data = new WizardData();
		data.setDBLocation(new File(dataDir, "db").getAbsolutePath());
		pb = new ProgressBarDialog(PKBMain.shell);
		pb.registerProcessThread(new GetListFromPKBThread(100, pb, data));
		pb.open();
		List<String> subjects = new ArrayList<String>();
		for (Object info : data.getList())
			subjects.add(((KnowledgeInfo) info).getSubject());
		assertTrue(subjects.contains("Backed up item"));
	}

	@Test
	public void exportWritesOneFilePerItemAndAnIndex() throws Exception {
		int id = DBHelper.addKnowledge("Exported item", "export", "<html><body>exported</body></html>");
		File dir = Files.createTempDirectory("pkb_export").toFile();
		ProgressBarDialog pb = new ProgressBarDialog(PKBMain.shell);
		pb.registerProcessThread(new ExportThread(100, pb, dir.getAbsolutePath()));
		pb.open();
		assertTrue(pb.shell.isDisposed());
		assertEquals("<html><body>exported</body></html>", new String(Files.readAllBytes(new File(dir, "h_" + id + ".html").toPath()), "UTF-8"));
		assertEquals(DBHelper.getAll().size() + 1, dir.list().length);
		assertTrue(new String(Files.readAllBytes(new File(dir, "index.html").toPath()), "UTF-8").contains("Exported item"));
	}

	@Test
	public void searchBoxProposesStoredKeywords() throws Exception {
		DBHelper.addKnowledge("Proposal item", "Swordfish swallow", "x");
		IContentProposal[] proposals = new AutocompleteInputContentProposalProvider(SearchIndexHelper.getTerms()).getProposals("SW", 2);
		List<String> words = new ArrayList<String>();
		for (IContentProposal p : proposals)
			words.add(p.getContent());
		assertTrue(words.contains("swordfish"));
		assertTrue(words.contains("swallow"));
		assertFalse(words.contains("proposal"));
	}
}
