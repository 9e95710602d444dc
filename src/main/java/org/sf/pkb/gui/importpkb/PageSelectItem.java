/*
 * Lets the user pick which knowledge items from the wizard's loaded list to import, then runs the
 * import when Next is pressed. Checked items are recorded in a set of list indices, so a subject
 * filter can rebuild the table without losing selections hidden by the filter. fillTable fills the
 * table first, pre-checking only subjects not already in the current PKB. The popup menu
 * bulk-edits the visible rows and then syncs the set. getNextPage turns the set into the selected
 * list, asks for confirmation, runs ImportFromPKBThread under a progress dialog and hands over to
 * the finish page.
 */
package org.sf.pkb.gui.importpkb;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.sf.pkb.KnowledgeInfo;
import org.sf.pkb.gui.PKBMain;
import org.sf.pkb.gui.ProgressBarDialog;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;

/**
 * 导入时选择项目.
 */
public class PageSelectItem extends WizardPage {
	/**
	 * Passed to the WizardPage constructor as the page name, and also used as the visible title
	 * text.
	 */
	public static final String PAGE_NAME = "选择项目";
	/**
	 * Holds positions in wizard.data.getList(), not table rows; the table is only a view that may
	 * be filtered, so this set is the record getNextPage reads.
	 */
	private HashSet<Integer> m_selected_items = new HashSet<Integer>();
	private Table m_table;

	public PageSelectItem() {
		super(PAGE_NAME);
		setTitle("选择项目");
		setImageDescriptor(ImageDescriptor.createFromImage(Resources.IMAGE_IMPORT_WIZ));
		setDescription("选择要导入的项目");
	}

	/**
	 * Always reports incomplete, so this page never counts as finished; the import is started from
	 * getNextPage instead.
	 */
	@Override
	public boolean isPageComplete() {
		return false;
	}
	
	/**
	 * Next stays enabled even with nothing checked; an empty selection is rejected inside
	 * getNextPage.
	 */
	@Override
	public boolean canFlipToNextPage() {
		return true;
	}
	
	@Override
	public void createControl(Composite parent) {
		Composite composite = new Composite(parent, SWT.NULL);
		FormData d = null;
		composite.setLayout(new FormLayout());
		
		int distV = 5;
		int distH = 10;
		d = new FormData();
		d.top = new FormAttachment(0, distV);
		d.left = new FormAttachment(0, distH);
		Label label = new Label(composite, SWT.LEFT);
		label.setText("选择要导入的项目:");
		label.setLayoutData(d);
		
		final Text findText = new Text(composite, SWT.BORDER | SWT.SINGLE);
		d = new FormData();
		d.right = new FormAttachment(100, -distH * 2);
		d.top = new FormAttachment(0, distV - 1);
		d.width = 100;
		findText.setLayoutData(d);
		findText.addKeyListener(new KeyListener() {
			@Override
			public void keyPressed(KeyEvent e) {
			}
			@Override
			public void keyReleased(KeyEvent e) {
				// 过滤
				m_table.removeAll();
				WizardImport wizard = (WizardImport)getWizard();
				ArrayList<?> list = wizard.data.getList();
				HashMap<String, KnowledgeInfo> map = wizard.data.getCurrentPKB();
				// Rebuilds rows only for subjects containing the filter text, ignoring case; an
				// empty filter matches every subject because indexOf("") is 0, and "ab" matches
				// "Table".
				for (int i = 0; i < list.size(); i++) {
					KnowledgeInfo info = (KnowledgeInfo) list.get(i);
					if (info.getSubject().toLowerCase().indexOf(findText.getText().toLowerCase()) >= 0) {
						TableItem it = new TableItem(m_table, SWT.NONE);
						// A subject that is already a key in the current PKB map gets the warning
						// icon and a marker; with a null map nothing is flagged.
						if (null != map && map.keySet().contains(info.getSubject())) {
							it.setImage(0, Resources.IMAGE_WARNING);
							it.setData("warning-existing", "true");
						}
						// The check state comes from the selection set, not from the defaults
						// fillTable applies, so filtering never changes what is selected.
						if (m_selected_items.contains(new Integer(i))) {
							it.setChecked(true);
						}
						it.setText(0, info.getSubject());
						// Links the row back to its list position; every selection handler and the
						// view-content action read this instead of the row number.
						it.setData("index", new Integer(i));
					}
				}
			}
		});
		
		Label lfilter = new Label(composite, SWT.LEFT);
		lfilter.setText("过滤");
		d = new FormData();
		d.top = new FormAttachment(0, distV);
		// Anchored to the filter box's left edge, so the label follows the box, which is pinned to
		// the right side.
		d.right = new FormAttachment(findText, -distH / 2);
		lfilter.setLayoutData(d);
		
		Label warningImg = new Label(composite, SWT.LEFT);
		warningImg.setImage(Resources.IMAGE_WARNING);
		d = new FormData();
		d.left = new FormAttachment(0, distH);
		d.bottom = new FormAttachment(100, 0);
		warningImg.setLayoutData(d);
		
		Label warningMsg = new Label(composite, SWT.LEFT);
		warningMsg.setText("导入这些项目会覆盖已经存在的.");
		d = new FormData();
		d.left = new FormAttachment(warningImg, 0);
		d.bottom = new FormAttachment(100, 0);
		warningMsg.setLayoutData(d);
		
		m_table = new Table(composite, SWT.BORDER | SWT.V_SCROLL | SWT.H_SCROLL | SWT.CHECK);
		m_table.setHeaderVisible(false);
		m_table.setLinesVisible(true);
		new TableColumn(m_table, SWT.NONE);
		d = new FormData();
		d.top = new FormAttachment(label, distV);
		d.left = new FormAttachment(0, distH);
		d.right = new FormAttachment(100, -distH);
		// The table stretches between the top label and the warning row at the bottom.
		d.bottom = new FormAttachment(warningImg, -distV);
		m_table.setLayoutData(d);
		
		m_table.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Only checkbox toggles change the set; merely highlighting a row leaves it
				// unchanged.
				if (event.detail == SWT.CHECK) {
					TableItem ti = (TableItem) event.item;
					if (ti.getChecked()) {
						// 选择,记录到hash
						m_selected_items.add((Integer) ti.getData("index"));
					} else {
						// 删除选择, 从集合中删除
						m_selected_items.remove((Integer) ti.getData("index"));
					}
				}
			}
		});
		
		// 设置弹出式菜单
		Menu menu = new Menu(parent.getShell(), SWT.POP_UP);
		m_table.setMenu(menu);
		// 选择所有
		MenuItem mi = new MenuItem(menu, SWT.PUSH);
		mi.setText("选择所有");
		mi.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				// Like the other menu actions, this touches only visible rows, then syncs the set;
				// rows hidden by the filter keep their earlier state.
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem it = m_table.getItem(i);
					it.setChecked(true);
				}
				updateSelectedItemsSet();
			}
		});
		// 不选择任何
		mi = new MenuItem(menu, SWT.PUSH);
		mi.setText("不选择任何");
		mi.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem it = m_table.getItem(i);
					it.setChecked(false);
				}
				updateSelectedItemsSet();
			}
		});
		// 只选择已经存在 
		mi = new MenuItem(menu, SWT.PUSH);
		mi.setText("仅选择一个已经存在的项目");
		mi.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem it = m_table.getItem(i);
					// Rows carrying the warning-existing marker are the subjects already in the
					// current PKB.
					it.setChecked(null != it.getData("warning-existing"));
				}
				updateSelectedItemsSet();
			}
		});
		// 只选择不存在的 
		mi = new MenuItem(menu, SWT.PUSH);
		mi.setText("仅选择一个不存在的项目");
		mi.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem it = m_table.getItem(i);
					it.setChecked(null == it.getData("warning-existing"));
				}
				updateSelectedItemsSet();
			}
		});
		// 反选
		mi = new MenuItem(menu, SWT.PUSH);
		mi.setText("反选");
		mi.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				for (int i = 0; i < m_table.getItemCount(); i++) {
					TableItem it = m_table.getItem(i);
					it.setChecked(!it.getChecked());
				}
				updateSelectedItemsSet();
			}
		});
		// 间隔
		new MenuItem(menu, SWT.SEPARATOR);
		// 查看内容
		mi = new MenuItem(menu, SWT.PUSH);
		mi.setText("查看内容");
		mi.addListener(SWT.Selection, new Listener() {
			public void handleEvent(Event event) {
				try {
					// Uses the highlighted row, not the checked ones; getSelectionIndex gives -1
					// when nothing is highlighted, so nothing opens.
					int row = m_table.getSelectionIndex();
					if (row >= 0) {
						TableItem it = m_table.getItem(row);
						int index = (Integer) it.getData("index");
						WizardImport wizard = (WizardImport)getWizard();
						ArrayList allList = wizard.data.getList();
						KnowledgeInfo info = (KnowledgeInfo) allList.get(index);
						DialogViewContent dlg = new DialogViewContent(composite.getShell());
						// The database is started for each view and shut down once the content has
						// been read.
						ImportFromDBHelper impHelper = new ImportFromDBHelper(wizard.data.getDBLocation());
						impHelper.startDB();
						String content = impHelper.getKnowledgeContent(info.getId());
						impHelper.shutdownDB();
						dlg.open(composite, info.getSubject(), content);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		setControl(composite);
	}
	
	/** 更新 */
	private void updateSelectedItemsSet() {
		if (null == m_selected_items) {
			m_selected_items = new HashSet<Integer>();
		}
		// Walks only the rows now in the table, adding or removing their indices; indices of
		// filtered-out rows are left unchanged.
		for (int i = 0; i < m_table.getItemCount(); i++) {
			TableItem it = m_table.getItem(i);
			if (it.getChecked()) {
				m_selected_items.add((Integer) it.getData("index"));
			} else {
				m_selected_items.remove((Integer) it.getData("index"));
			}
		}
	}
	
	/**
	 * 填充表格.
	 */
	public void fillTable() {
		m_table.removeAll();
		WizardImport wizard = (WizardImport)getWizard();
		ArrayList<?> list = wizard.data.getList();
		HashMap<String, KnowledgeInfo> map = wizard.data.getCurrentPKB();
		for (int i = 0; i < list.size(); i++) {
			KnowledgeInfo info = (KnowledgeInfo) list.get(i);
			TableItem it = new TableItem(m_table, SWT.NONE);
			if (null != map && map.keySet().contains(info.getSubject())) {
				it.setImage(0, Resources.IMAGE_WARNING);
				it.setData("warning-existing", "true");
			} else {
				// New subjects start checked and existing ones unchecked, so by default nothing
				// already in the PKB is overwritten.
				it.setChecked(true);
			}
			it.setText(0, info.getSubject());
			it.setData("index", new Integer(i));
		}
		// Every list index has a row here, so this sync makes the set match the new defaults for
		// all items.
		updateSelectedItemsSet();
		for (int i = 0; i < m_table.getColumnCount(); i++) {
			m_table.getColumn(i).pack();
			// The single column fills the table's inner width; a table 300 pixels wide with a
			// 1-pixel border gives a column width of 298.
			m_table.getColumn(i).setWidth(m_table.getBounds().width - m_table.getBorderWidth() * 2);
		}
	}

	@Override
	public IWizardPage getNextPage() {
		WizardImport wizard = (WizardImport)getWizard();
		ArrayList selectedList = new ArrayList();
		ArrayList allList = wizard.data.getList();
		// 填充结果: every checked item, also those the filter hides
		for (int i = 0; i < allList.size(); i++) {
			if (m_selected_items.contains(new Integer(i))) {
				selectedList.add(allList.get(i));
			}
		}
		wizard.data.setSelectedList(selectedList);
		
		// 确认选择
		if (selectedList.size() == 0) {
			// Returning null keeps the wizard on this page.
			PKBMain.showErrorMessage("请您选择要导入到项目.");
			return null;
		}
		
		// 提示确认
		int r = -1;
		// Both branches show a yes/no question with the selected count.
		if (P.BOT.underTestMode()) {
			r = P.BOT.showDialog(wizard.getShell(), "您已经选择" + selectedList.size() + " 项" + (selectedList.size() > 1 ? 's' : "") + ", 继续?", "问题", SWT.ICON_QUESTION | SWT.YES | SWT.NO);
		} else {
			r = PKBMain.showQuestionDialog("您已经选择" + selectedList.size() + "项" + (selectedList.size() > 1 ? 's' : "") + ", 继续?");
		}
		// Any answer other than YES, including closing the dialog, stays on this page without
		// importing.
		if (r != SWT.YES) {
			return null;
		}
		
		// 执行导入
		wizard.data.setFinalCountAdded(0);
		// Both result counters are zeroed before the import starts, so totals from an earlier run
		// do not carry over.
		wizard.data.setFinalCountOverwrite(0);
		try {
			ProgressBarDialog pb = new ProgressBarDialog(getShell());
			pb.setCoverControl(m_table);
			pb.registerProcessThread(new ImportFromPKBThread(100, pb, wizard.data));
			pb.open();
		} catch (Exception e) {
			e.printStackTrace();
			// Stays on this page; the finish page would show the counts as a success.
			PKBMain.showErrorMessage("错误在导入时发生!");
			return null;
		}
		
		// Reached only if the progress dialog ran without throwing; a failure has already returned
		// null above.
		wizard.data.setFinished(true);			
		IWizardPage page = super.getNextPage();
		// The finish page's message is refreshed here because it has to reflect the import that
		// just ran.
		if (page instanceof PageFinishImport) {
			((PageFinishImport)page).updateSuccessMessage();
		}
		return page;
	}

}
