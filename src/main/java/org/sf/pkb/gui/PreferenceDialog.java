/*
 * Holds the application's preferences in one static Properties table shared by the whole program,
 * and shows them in a modal SWT dialog for editing. loadProperties fills the table with built-in
 * defaults, then overlays pkb.config and then pkb_data.config, so a key in the later file wins.
 * Other code reads and writes single values through getProperty and setProperty at any time. The
 * dialog copies table values onto its widgets, and Apply copies them back from the widgets, pushes
 * the changes to the main screen and writes the two files. The global keys go to pkb.config and
 * the PKB keys to pkb_data.config.
 */
package org.sf.pkb.gui;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Iterator;
import java.util.Properties;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.FontData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Dialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.FontDialog;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolTip;
import org.sf.pkb.gui.mainscreen.MainScreen;
import org.sf.pkb.link.PKBFileLink;
import org.sf.pkb.resources.Resources;
import org.sf.pkb.util.P;

/**
 * The widget fields and the property table are static, so the static helpers work on the widgets
 * of the dialog that setup built most recently. They have no meaning before setup has run.
 */
public class PreferenceDialog extends Dialog {

    /**
     * Shared by every caller of getProperty, setProperty, loadProperties and saveProperties, not
     * only by the dialog. All values in it are strings, because it is written out with
     * Properties.store.
     */
    private static Properties pkbProps = new Properties();
    /**
     * Check boxes for the boolean preferences. Each is stored as the exact string "true" or
     * "false".
     */
    private static Button     chk_minnimize_to_systray;
    private static Button     chk_highlight_keywords;
    private static Button     chk_no_wrap_view_knowledge;
    private static Button     chk_no_wrap_edit_knowledge;
    private static Button     chk_auto_complete_keywords;
    private static Label      label_view_knowledge_font;
    private static Button     btn_view_knowledge_font;

    /**
     * Free-text preferences, copied into the table as typed, with no trimming.
     */
    private static Text       txt_pkb_external_resources_base_dir;
    private static Text       txt_rebrand_application_title;

    /**
     * The default style makes the dialog modal to the application, with a title bar and a close
     * box.
     */
    public PreferenceDialog(Shell parent) {
        this(parent, SWT.APPLICATION_MODAL | SWT.CLOSE | SWT.DIALOG_TRIM | SWT.BORDER);
    }

    /**
     * The text set here becomes the shell title in open.
     */
    public PreferenceDialog(Shell parent, int style) {
        super(parent, style);

        this.setText("Preference");
    }

    /**
     * Overwrites the default keys with their defaults but does not clear the table. Keys such as
     * the retain_* window values keep whatever they held before, and the font default depends on
     * the running OS.
     */
    private static void resetProperties() {
        pkbProps.put(PreferenceDialog.GlobalProperty.minnimize_to_systray, GlobalProperty.DEFAULT_minnimize_to_systray);
        pkbProps.put(PreferenceDialog.GlobalProperty.highlight_keywords, GlobalProperty.DEFAULT_highlight_keywords);
        pkbProps.put(PreferenceDialog.GlobalProperty.no_wrap_view_knowledge,
                GlobalProperty.DEFAULT_no_wrap_view_knowledge);
        pkbProps.put(PreferenceDialog.GlobalProperty.no_wrap_edit_knowledge,
                GlobalProperty.DEFAULT_no_wrap_edit_knowledge);
        pkbProps.put(PreferenceDialog.GlobalProperty.auto_complete_keywords,
                GlobalProperty.DEFAULT_auto_complete_keywords);
        pkbProps.put(PreferenceDialog.GlobalProperty.view_knowledge_font,
                getDefaultViewFontSettingForCurrentOS());
        pkbProps.put(PreferenceDialog.GlobalProperty.nav_panel_tabs_at_startup,
                GlobalProperty.DEFAULT_nav_panel_tabs_at_startup);

        pkbProps.put(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir,
                PreferenceDialog.PKBProperty.DEFAULT_pkb_external_resources_base_dir);
        pkbProps.put(PreferenceDialog.PKBProperty.rebrand_application_title,
                PreferenceDialog.PKBProperty.DEFAULT_rebrand_application_title);
    }

    /**
     * The table is filled lazily, so a call made before loadProperties still sees defaults rather
     * than an empty table.
     */
    public static String getProperty(String key) {
        if (pkbProps.isEmpty()) resetProperties();

        String value = pkbProps.getProperty(key);
        // Callers never get null: an unknown key yields "", which the font getters below treat as
        // having no parts.
        if (value == null) value = "";

        return value;
    }

    /**
     * Filling the defaults first keeps a later isEmpty check from wiping this value through
     * resetProperties.
     */
    public static void setProperty(String key, String value) {
        if (pkbProps.isEmpty()) resetProperties();

        pkbProps.setProperty(key, value);
    }

    /**
     * Copies every key found in pkb.config into the shared table, overwriting defaults. Keys the
     * file lacks keep their current values. A read error is only printed, so the table may end up
     * partly loaded.
     */
    private static void loadGlobalProperties() {
        try {

            File file = P.DIR.getPKBBaseFile("pkb.config");
            if (file.exists()) {
                Properties propFromFile = new Properties();
                try (FileInputStream in = new FileInputStream(file)) {
                    propFromFile.load(in);
                }

                // Keys are copied one by one rather than replacing the table, so entries absent
                // from the file survive.
                for (Iterator<?> itr = propFromFile.keySet().iterator(); itr.hasNext();) {
                    String key = (String) itr.next();
                    pkbProps.setProperty(key, propFromFile.getProperty(key));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Runs after loadGlobalProperties in loadProperties, so a key present in both files takes the
     * value from pkb_data.config. A missing file leaves the table unchanged.
     */
    public static void loadPKBDataConfig() {
        try {

            File file = P.DIR.getPKBDataFile("pkb_data.config");
            if (file.exists()) {
                Properties propFromFile = new Properties();
                try (FileInputStream in = new FileInputStream(file)) {
                    propFromFile.load(in);
                }

                for (Iterator<?> itr = propFromFile.keySet().iterator(); itr.hasNext();) {
                    String key = (String) itr.next();
                    pkbProps.setProperty(key, propFromFile.getProperty(key));
                }
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Order matters: defaults first, then the global file, then the data file, each layer
     * overriding the one before.
     */
    public static void loadProperties() {
        resetProperties();

        loadGlobalProperties();

        loadPKBDataConfig();
    }

    /**
     * Rewrites pkb.config from scratch with only the global keys listed below that are present in
     * the table. PKB keys such as the title and resources directory are not written here.
     */
    private static void saveGlobalProperties() {
        try {
            File file = P.DIR.getPKBBaseFile("pkb.config");

            // A fresh table is used so that keys meant for pkb_data.config, or any other key in
            // the shared table, do not leak into this file.
            Properties globapProps = new Properties();

            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.minnimize_to_systray)) {
                globapProps.put(PreferenceDialog.GlobalProperty.minnimize_to_systray,
                        pkbProps.get(PreferenceDialog.GlobalProperty.minnimize_to_systray));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.highlight_keywords)) {
                globapProps.put(PreferenceDialog.GlobalProperty.highlight_keywords,
                        pkbProps.get(PreferenceDialog.GlobalProperty.highlight_keywords));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.no_wrap_view_knowledge)) {
                globapProps.put(PreferenceDialog.GlobalProperty.no_wrap_view_knowledge,
                        pkbProps.get(PreferenceDialog.GlobalProperty.no_wrap_view_knowledge));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.no_wrap_edit_knowledge)) {
                globapProps.put(PreferenceDialog.GlobalProperty.no_wrap_edit_knowledge,
                        pkbProps.get(PreferenceDialog.GlobalProperty.no_wrap_edit_knowledge));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.view_knowledge_font)) {
                globapProps.put(PreferenceDialog.GlobalProperty.view_knowledge_font,
                        pkbProps.get(PreferenceDialog.GlobalProperty.view_knowledge_font));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.auto_complete_keywords)) {
                globapProps.put(PreferenceDialog.GlobalProperty.auto_complete_keywords,
                        pkbProps.get(PreferenceDialog.GlobalProperty.auto_complete_keywords));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.nav_panel_tabs_at_startup)) {
                globapProps.put(PreferenceDialog.GlobalProperty.nav_panel_tabs_at_startup,
                        pkbProps.get(PreferenceDialog.GlobalProperty.nav_panel_tabs_at_startup));
            }
            // The retain_* keys have no defaults in resetProperties, so they are written only
            // after something has stored them in the table.
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.retain_left_panel_width)) {
                globapProps.put(PreferenceDialog.GlobalProperty.retain_left_panel_width,
                        pkbProps.get(PreferenceDialog.GlobalProperty.retain_left_panel_width));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.retain_right_panel_width)) {
                globapProps.put(PreferenceDialog.GlobalProperty.retain_right_panel_width,
                        pkbProps.get(PreferenceDialog.GlobalProperty.retain_right_panel_width));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.retain_window_x)) {
                globapProps.put(PreferenceDialog.GlobalProperty.retain_window_x,
                        pkbProps.get(PreferenceDialog.GlobalProperty.retain_window_x));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.retain_window_y)) {
                globapProps.put(PreferenceDialog.GlobalProperty.retain_window_y,
                        pkbProps.get(PreferenceDialog.GlobalProperty.retain_window_y));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.retain_window_width)) {
                globapProps.put(PreferenceDialog.GlobalProperty.retain_window_width,
                        pkbProps.get(PreferenceDialog.GlobalProperty.retain_window_width));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.retain_window_height)) {
                globapProps.put(PreferenceDialog.GlobalProperty.retain_window_height,
                        pkbProps.get(PreferenceDialog.GlobalProperty.retain_window_height));
            }
            if (pkbProps.containsKey(PreferenceDialog.GlobalProperty.retain_window_maximized)) {
                globapProps.put(PreferenceDialog.GlobalProperty.retain_window_maximized,
                        pkbProps.get(PreferenceDialog.GlobalProperty.retain_window_maximized));
            }

            // Opening the stream truncates the file, so the old contents are fully replaced. A
            // failure is reported to the user through PKBMain rather than thrown.
            try (FileOutputStream out = new FileOutputStream(file)) {
                globapProps.store(out, "");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            PKBMain.showErrorMessage("Cannot save the settings: " + ex.getMessage());
        }
    }

    /**
     * Writes only the resources directory and the application title to pkb_data.config, creating
     * missing parent directories first so that the file can be written.
     */
    private static void savePKBDataConfig() {
        try {

            File file = P.DIR.getPKBDataFile("pkb_data.config");
            if (!file.exists()) {
                File parentDir = file.getParentFile();
                // mkdirs creates the whole missing chain; FileOutputStream alone would not create
                // parent directories.
                if (!parentDir.exists()) parentDir.mkdirs();

                file.createNewFile();
            }

            // The same per-key copy as the global save keeps the two files' key sets apart.
            Properties pkbLocal = new Properties();
            if (pkbProps.containsKey(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir)) {
                pkbLocal.put(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir,
                        pkbProps.get(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir));
            }
            if (pkbProps.containsKey(PreferenceDialog.PKBProperty.rebrand_application_title)) {
                pkbLocal.put(PreferenceDialog.PKBProperty.rebrand_application_title,
                        pkbProps.get(PreferenceDialog.PKBProperty.rebrand_application_title));
            }

            try (FileOutputStream out = new FileOutputStream(file)) {
                pkbLocal.store(out, "");
            }

        } catch (Exception ex) {
            ex.printStackTrace();
            PKBMain.showErrorMessage("Cannot save the settings: " + ex.getMessage());
        }
    }

    /**
     * Global settings are written before data settings. A failure in one is shown and does not
     * stop the other.
     */
    public static void saveProperties() {

        saveGlobalProperties();

        savePKBDataConfig();
    }

    private static Font PREVIEW_FONT = null;

    /**
     * Pushes the table onto the widgets built by setup, so it must run after all of them exist. A
     * flag shows as checked only when its value is exactly "true": "TRUE" or "yes" show unchecked.
     */
    private static void showPropertiesOnScreen(final Shell shell) {

        // minimize to system tray
        if (pkbProps.getProperty(PreferenceDialog.GlobalProperty.minnimize_to_systray).compareTo("true") == 0) {
            chk_minnimize_to_systray.setSelection(true);
        } else {
            chk_minnimize_to_systray.setSelection(false);
        }

        // highlight keywords
        if (pkbProps.getProperty(PreferenceDialog.GlobalProperty.highlight_keywords).compareTo("true") == 0) {
            chk_highlight_keywords.setSelection(true);
        } else {
            chk_highlight_keywords.setSelection(false);
        }

        // no-wrap view knowledge
        if (pkbProps.getProperty(PreferenceDialog.GlobalProperty.no_wrap_view_knowledge).compareTo("true") == 0) {
            chk_no_wrap_view_knowledge.setSelection(true);
        } else {
            chk_no_wrap_view_knowledge.setSelection(false);
        }

        // no-wrap edit knowledge
        if (pkbProps.getProperty(PreferenceDialog.GlobalProperty.no_wrap_edit_knowledge).compareTo("true") == 0) {
            chk_no_wrap_edit_knowledge.setSelection(true);
        } else {
            chk_no_wrap_edit_knowledge.setSelection(false);
        }

        if (pkbProps.getProperty(PreferenceDialog.GlobalProperty.auto_complete_keywords).compareTo("true") == 0) {
            chk_auto_complete_keywords.setSelection(true);
        } else {
            chk_auto_complete_keywords.setSelection(false);
        }

        // pkb external resources dir
        txt_pkb_external_resources_base_dir.setText(pkbProps
                .getProperty(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir));
        // Text fields show the raw stored value, such as the default ${pkb.base}, without
        // expanding it.
        txt_rebrand_application_title.setText(pkbProps
                .getProperty(PreferenceDialog.PKBProperty.rebrand_application_title));

        // view knowledge font
        String fontSetting = pkbProps.getProperty(PreferenceDialog.GlobalProperty.view_knowledge_font);
        // The preview font is built from the stored setting string. For "font-family:Courier
        // New;font-size:10pt;" the label is redrawn in Courier New at 10 points.
        try {
            FontData font = getFont(shell, fontSetting);
            if (font != null) {
                // The previous preview font was created by this method and is not needed once
                // replaced, so its OS resource is released here before a new one is made.
                if (PREVIEW_FONT != null) PREVIEW_FONT.dispose();

                PREVIEW_FONT = new Font(shell.getDisplay(), font);

                label_view_knowledge_font.setFont(PREVIEW_FONT);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // The label's preferred size changes with its font, so the shell lays out again.
        shell.layout();
    }

    /**
     * The inverse of showPropertiesOnScreen. It writes every widget's state into the shared table
     * without saving to disk, and the font is taken from the preview label rather than from the
     * table.
     */
    private static void collectPropertiesFromScreen() {
        // minimize to system tray
        if (chk_minnimize_to_systray.getSelection()) {
            // Boolean preferences are always stored as the lowercase strings that
            // showPropertiesOnScreen compares against.
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.minnimize_to_systray, "true");
        } else {
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.minnimize_to_systray, "false");
        }

        // highlight keywords
        if (chk_highlight_keywords.getSelection()) {
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.highlight_keywords, "true");
        } else {
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.highlight_keywords, "false");
        }

        // no-wrap view knowledge
        if (chk_no_wrap_view_knowledge.getSelection()) {
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.no_wrap_view_knowledge, "true");
        } else {
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.no_wrap_view_knowledge, "false");
        }

        // no-wrap edit knowledge
        if (chk_no_wrap_edit_knowledge.getSelection()) {
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.no_wrap_edit_knowledge, "true");
        } else {
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.no_wrap_edit_knowledge, "false");
        }

        // auto complete keywords
        if (chk_auto_complete_keywords.getSelection()) {
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.auto_complete_keywords, "true");
        } else {
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.auto_complete_keywords, "false");
        }

        // pkb external resources dir
        pkbProps.setProperty(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir,
                txt_pkb_external_resources_base_dir.getText());
        pkbProps.setProperty(PreferenceDialog.PKBProperty.rebrand_application_title,
                txt_rebrand_application_title.getText());

        // The label's current font reflects a Select font or reset-font choice made in this
        // dialog.
        Font font = label_view_knowledge_font.getFont();
        if (font != null && font.getFontData().length > 0) {
            FontData fontData = font.getFontData()[0];
            String fontName = fontData.getName();
            int fontSize = fontData.getHeight();

            // Only the name and the whole-point height of the first FontData are kept. Courier New
            // at 10 points becomes "font-family:Courier New;font-size:10pt;", the same form that
            // getFont parses.
            pkbProps.setProperty(PreferenceDialog.GlobalProperty.view_knowledge_font, "font-family:" + fontName
                    + ";font-size:" + fontSize + "pt;");
        }
    }

    /**
     * Parses a setting of the form "name:value;name:value". Names are matched without regard to
     * case, and parts without a colon are ignored. The shell argument is not read.
     */
    public static FontData getFont(final Shell shell, String fontSetting) {
        // String.split drops trailing empty strings, so the final ";" adds no empty part.
        String[] fontSettings = fontSetting.split(";");
        String fontName = "";
        // Stays -1 when no usable font-size part exists. FontData rejects a negative height, so
        // that case ends in the catch below and returns null.
        int fontSize = -1;
        for (int i = 0; i < fontSettings.length; i++) {
            String part = fontSettings[i];

            int pos = part.indexOf(':');
            if (pos >= 0) {
                String name = part.substring(0, pos).trim();
                String value = part.substring(pos + 1).trim();

                if (name.compareToIgnoreCase("font-family") == 0) {
                    fontName = value;
                }

                if (name.compareToIgnoreCase("font-size") == 0) {
                    // The size must carry a "pt" suffix after at least one character. "10pt" gives
                    // 10, while "pt" alone or "10px" leaves the size unset. "10 pt" reaches
                    // parseInt as "10 ", fails, and the failure is only printed.
                    pos = value.indexOf("pt");
                    if (pos > 0) {
                        try {
                            fontSize = Integer.parseInt(value.substring(0, pos));
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            } // end of if(pos >= 0)
        }

        // If a later part repeats a name, it overrides the earlier one, because the loop keeps the
        // last match.
        try {
            FontData font = new FontData(fontName, fontSize, SWT.NORMAL);
            return font;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;
    }

    /**
     * Returns the size text as stored, suffix included. For the default setting that is "10pt",
     * and "12pt" is used only when the setting has no font-size part.
     */
    public static String getFontSize() {

        String fontSetting = getProperty(PreferenceDialog.GlobalProperty.view_knowledge_font);
        // An unset setting arrives here as "", which splits into one part without a colon and so
        // reaches the fallback.
        String[] fontSettings = fontSetting.split(";");
        for (int i = 0; i < fontSettings.length; i++) {
            String part = fontSettings[i];

            int pos = part.indexOf(':');
            if (pos >= 0) {
                String name = part.substring(0, pos).trim();
                String value = part.substring(pos + 1).trim();

                if (name.compareToIgnoreCase("font-size") == 0) {
                    return value;
                }

            } // end of if(pos >= 0)
        }

        return "12pt";
    }

    /**
     * Same scan as getFontSize but for font-family, returning the first match, with "Courier New"
     * when none is found.
     */
    public static String getFontName() {

        String fontSetting = getProperty(PreferenceDialog.GlobalProperty.view_knowledge_font);
        String[] fontSettings = fontSetting.split(";");
        for (int i = 0; i < fontSettings.length; i++) {
            String part = fontSettings[i];

            int pos = part.indexOf(':');
            if (pos >= 0) {
                String name = part.substring(0, pos).trim();
                String value = part.substring(pos + 1).trim();

                if (name.compareToIgnoreCase("font-family") == 0) {
                    return value;
                }
            } // end of if(pos >= 0)
        }

        return "Courier New";
    }

    /**
     * Picks the default font setting by OS. Any OS name that starts with neither "windows" nor
     * "linux" gets the Windows setting.
     */
    public static String getDefaultViewFontSettingForCurrentOS() {

        // default to Windows preference
        String fontSetting = GlobalProperty.DEFAULT_view_knowledge_font_Windows;

        try {
            String osName = System.getProperty("os.name");
            osName = osName.toLowerCase();

            // The name is lower-cased first, so "Windows 10" and "Linux" both match their
            // prefixes.
            if (osName.startsWith("windows")) {
                fontSetting = GlobalProperty.DEFAULT_view_knowledge_font_Windows;
            } else if (osName.startsWith("linux")) {

                fontSetting = GlobalProperty.DEFAULT_view_knowledge_font_Linux;
            }
        } catch (Exception ex) {

        }

        return fontSetting;
    }

    /**
     * Blocks the caller until the dialog shell is disposed, by running its own event loop on the
     * parent's display.
     */
    public void open() {

        // Reloading from disk first means the dialog shows saved values, not table edits that were
        // never saved.
        loadProperties();

        Shell shell = new Shell(getParent(), getStyle());
        shell.setText(getText());
        // Places the dialog 200 pixels right of and below the parent's top-left corner, converted
        // to display coordinates.
        shell.setLocation(getParent().toDisplay(200, 200));

        setup(shell);

        shell.pack();
        shell.open();
        Display display = getParent().getDisplay();
        while (!shell.isDisposed()) {
            if (!display.readAndDispatch()) display.sleep();
        }
    }

    /**
     * Builds every widget in top-to-bottom order. Each row's FormData is attached to the control
     * held in last, so adding or moving a row means updating last in the same way.
     */
    private void setup(final Shell shell) {
        Label label = null;
        Label tooltip = null;
        FormData data = null;

        shell.setLayout(new FormLayout());

        // rowDistance separates rows. colDistance is the left and right margin and also the larger
        // gap before a labelled text field.
        final int rowDistance = 5;
        final int colDistance = 10;

        Control last = null;
        chk_minnimize_to_systray = new Button(shell, SWT.CHECK);
        chk_minnimize_to_systray
                .setText("Minimize to system tray.");
        data = new FormData();
        // The first row hangs from the shell's top edge, 5 pixels down and 10 pixels in.
        data.top = new FormAttachment(0, rowDistance);
        data.left = new FormAttachment(0, colDistance);
        chk_minnimize_to_systray.setLayoutData(data);

        // Each help icon shares its row's top attachment and sits directly to the right of the
        // control it explains, with no gap.
        tooltip = createTooltip(GlobalProperty.TOOLTIP_minnimize_to_systray, shell);
        data = new FormData();
        data.top = new FormAttachment(0, rowDistance);
        data.left = new FormAttachment(chk_minnimize_to_systray, 0);
        tooltip.setLayoutData(data);
        last = chk_minnimize_to_systray;

        chk_highlight_keywords = new Button(shell, SWT.CHECK);
        chk_highlight_keywords.setText("Highligh search keywords.");
        data = new FormData();
        // Attaching to last stacks this check box 5 pixels below the row above.
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(0, colDistance);
        chk_highlight_keywords.setLayoutData(data);

        tooltip = createTooltip(GlobalProperty.TOOLTIP_highlight_keywords, shell);
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(chk_highlight_keywords, 0);
        tooltip.setLayoutData(data);
        last = chk_highlight_keywords;

        chk_no_wrap_view_knowledge = new Button(shell, SWT.CHECK);
        chk_no_wrap_view_knowledge
                .setText("No wrap when view knowledge.");
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(0, colDistance);
        chk_no_wrap_view_knowledge.setLayoutData(data);

        tooltip = createTooltip(GlobalProperty.TOOLTIP_no_wrap_view_knowledge, shell);
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(chk_no_wrap_view_knowledge, 0);
        tooltip.setLayoutData(data);
        last = chk_no_wrap_view_knowledge;

        chk_no_wrap_edit_knowledge = new Button(shell, SWT.CHECK);
        chk_no_wrap_edit_knowledge
                .setText("No wrap when edit knowledge.");
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(0, colDistance);
        chk_no_wrap_edit_knowledge.setLayoutData(data);

        tooltip = createTooltip(GlobalProperty.TOOLTIP_no_wrap_edit_knowledge, shell);
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(chk_no_wrap_edit_knowledge, 0);
        tooltip.setLayoutData(data);
        last = chk_no_wrap_edit_knowledge;

        chk_auto_complete_keywords = new Button(shell, SWT.CHECK);
        chk_auto_complete_keywords
                .setText("Auto complete search keywords.");
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(0, colDistance);
        chk_auto_complete_keywords.setLayoutData(data);

        tooltip = createTooltip(GlobalProperty.TOOLTIP_auto_complete_keywords, shell);
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(chk_auto_complete_keywords, 0);
        tooltip.setLayoutData(data);
        last = chk_auto_complete_keywords;

        label = new Label(shell, SWT.NONE);
        label.setText("Customize title of your PKB:");
        data = new FormData();
        data.top = new FormAttachment(last, colDistance);
        data.left = new FormAttachment(0, colDistance);
        label.setLayoutData(data);

        tooltip = createTooltip(PKBProperty.TOOLTIP_rebrand_application_title, shell);
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(label, 0);
        tooltip.setLayoutData(data);
        last = label;

        txt_rebrand_application_title = new Text(shell, SWT.BORDER | SWT.SINGLE);
        data = new FormData();
        // Text fields sit half a column gap, 5 pixels, under their label and stretch to 10 pixels
        // from the right edge, so they widen with the dialog.
        data.top = new FormAttachment(last, colDistance / 2);
        data.left = new FormAttachment(0, colDistance);
        data.right = new FormAttachment(100, -colDistance);
        txt_rebrand_application_title.setLayoutData(data);
        last = txt_rebrand_application_title;

        label = new Label(shell, SWT.NONE);
        label.setText("Resources directory:(by default uses PKB dir)");
        data = new FormData();
        data.top = new FormAttachment(last, colDistance);
        data.left = new FormAttachment(0, colDistance);
        label.setLayoutData(data);

        tooltip = createTooltip(PKBProperty.TOOLTIP_pkb_external_resources_base_dir, shell);
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(label, 0);
        tooltip.setLayoutData(data);
        last = label;

        txt_pkb_external_resources_base_dir = new Text(shell, SWT.BORDER | SWT.SINGLE);
        data = new FormData();
        data.top = new FormAttachment(last, colDistance / 2);
        data.left = new FormAttachment(0, colDistance);
        data.right = new FormAttachment(100, -colDistance);
        txt_pkb_external_resources_base_dir.setLayoutData(data);
        last = txt_pkb_external_resources_base_dir;

        // "Change font" group
        Group group_font = new Group(shell, SWT.SHADOW_IN);
        // The group has its own FormLayout, so its children attach to the group's edges rather
        // than the shell's.
        group_font.setText("Change font");
        group_font.setLayout(new FormLayout());
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(0, colDistance);
        data.right = new FormAttachment(100, -colDistance);
        group_font.setLayoutData(data);
        last = group_font;

        label_view_knowledge_font = new Label(group_font, SWT.BORDER);
        label_view_knowledge_font.setText("Font sample, Font sample, Font sample");
        data = new FormData();
        data.top = new FormAttachment(0, rowDistance);
        data.left = new FormAttachment(0, colDistance);
        data.right = new FormAttachment(100, -colDistance);
        label_view_knowledge_font.setLayoutData(data);
        last = label_view_knowledge_font;

        btn_view_knowledge_font = new Button(group_font, SWT.BORDER);
        btn_view_knowledge_font.setText("Select font");
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(0, colDistance);
        btn_view_knowledge_font.setLayoutData(data);
        // Choosing a font changes only the preview label. The setting reaches the table when Apply
        // runs collectPropertiesFromScreen.
        btn_view_knowledge_font.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                FontDialog fd = new FontDialog(shell, SWT.NONE);
                fd.setText("Select Font");
                // The colour passed here affects only the FontDialog's own display, not the stored
                // setting.
                fd.setRGB(new RGB(0, 0, 255));

                // Seeds the dialog with the label's current font, so it opens on the font in use.
                Font font = label_view_knowledge_font.getFont();
                if (font != null && font.getFontData().length > 0) {
                    FontData fontData = font.getFontData()[0];
                    fd.setFontList(new FontData[] { fontData });
                }

                FontData newFont = fd.open();

                // If the dialog is cancelled, a null value will be
                // returned
                if (newFont == null) return;

                // The foreground is set to black so the sample does not take the dialog's blue.
                label_view_knowledge_font.setFont(new Font(shell.getDisplay(), newFont));
                label_view_knowledge_font.setForeground(shell.getDisplay().getSystemColor(
                        SWT.COLOR_BLACK));

                shell.layout();
            }
        });

        // Placed to the right of Select font on the same row, because both attach to the preview
        // label above.
        Button resetFontBtn = new Button(group_font, SWT.BORDER);
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.left = new FormAttachment(btn_view_knowledge_font, colDistance);
        resetFontBtn.setLayoutData(data);
        resetFontBtn.setText("Reset to default font");
        resetFontBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                // Unlike Select font, this writes the OS default straight into the shared table as
                // well as onto the label. Cancel's reload then restores the saved value.
                pkbProps.put(PreferenceDialog.GlobalProperty.view_knowledge_font,
                        getDefaultViewFontSettingForCurrentOS());

                String fontSetting = pkbProps
                        .getProperty(PreferenceDialog.GlobalProperty.view_knowledge_font);
                try {
                    FontData font = getFont(shell, fontSetting);
                    if (font != null) {
                        label_view_knowledge_font.setFont(new Font(shell.getDisplay(), font));
                        shell.layout();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        });
        last = group_font;

        // Called after the font group exists, because it sets the preview label's font. It must
        // stay after every widget it touches is created.
        showPropertiesOnScreen(shell);

        // Closes without collecting or saving. The saved values are read back, so any Reset or
        // reset-font change is dropped.
        Button cancelBtn = new Button(shell, SWT.PUSH);
        // Cancel is created first because Reset attaches to its left side and Apply to Reset's,
        // which makes the row read Apply, Reset, Cancel from left to right, anchored 10 pixels
        // from the bottom right.
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.right = new FormAttachment(100, -colDistance);
        data.bottom = new FormAttachment(100, -colDistance);
        cancelBtn.setLayoutData(data);
        cancelBtn.setText("Cancel");

        cancelBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                loadProperties();
                shell.close();
            }
        });

        Button resetBtn = new Button(shell, SWT.PUSH);
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.right = new FormAttachment(cancelBtn, -colDistance);
        data.bottom = new FormAttachment(100, -colDistance);
        resetBtn.setLayoutData(data);
        resetBtn.setText("Reset");

        // Returns the table's default keys to their defaults and shows them, but writes nothing.
        // Apply saves them, and Cancel drops them by reloading the files.
        resetBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                resetProperties();
                showPropertiesOnScreen(shell);
            }
        });

        Button applyBtn = new Button(shell, SWT.PUSH);
        data = new FormData();
        data.top = new FormAttachment(last, rowDistance);
        data.right = new FormAttachment(resetBtn, -colDistance);
        data.bottom = new FormAttachment(100, -colDistance);
        applyBtn.setLayoutData(data);
        applyBtn.setText("Apply");
        // Order matters: the table is filled from the widgets first, so the refresh, the
        // auto-complete flag, the title and the save below all use the new values.
        applyBtn.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {

                collectPropertiesFromScreen();

                MainScreen.Widget.getKnowledgeContentPanel().refreshOnPreferenceChanged();
                MainScreen.Widget.getKnowledgeNavPanel().enableAutoCompleteKeywords(
                        pkbProps.getProperty(GlobalProperty.auto_complete_keywords).compareTo(
                                "true") == 0);

                // A blank or whitespace-only title leaves the main window's current title in
                // place.
                String title = pkbProps.getProperty(PreferenceDialog.PKBProperty.rebrand_application_title);
                if (title.trim().length() > 0) {
                    PKBMain.shell.setText(title);
                }

                // Saved before the base directory cache is reset, so the new resources directory
                // is already on disk and in the table.
                saveProperties();

                PKBFileLink.resetCacheBaseDir();

                shell.close();
            }
        });

    }

    /**
     * Creates a help icon label that shows a balloon tip with the given text. The tip is kept in
     * the label's data under "tip" so the mouse handlers can find it.
     */
    private static Label createTooltip(String text, final Shell shell) {
        final Label labelIcon = new Label(shell, SWT.NONE);

        final ToolTip tip = new ToolTip(shell, SWT.BALLOON | SWT.ICON_INFORMATION);
        tip.setMessage(text);
        labelIcon.setData("tip", tip);
        labelIcon.setImage(Resources.IMAGE_HELP);
        labelIcon.addMouseListener(new MouseListener() {

            public void mouseDoubleClick(MouseEvent ev) {
                ToolTip tip = (ToolTip) labelIcon.getData("tip");
                if (tip != null) {
                    // The tip is placed 2 pixels past the help image's right edge and 5 pixels
                    // down from the icon's top. An icon at (150, 30) with a 16-pixel-wide image
                    // gives shell point (168, 35), which toDisplay converts.
                    tip.setLocation(shell.toDisplay(labelIcon.getLocation().x + Resources.IMAGE_HELP.getBounds().width + 2,
                            labelIcon.getLocation().y + 5));
                    tip.setVisible(true);
                }
            }

            public void mouseDown(MouseEvent ev) {
            }

            // Showing the tip on mouse up makes a single click enough; mouse down does nothing.
            public void mouseUp(MouseEvent ev) {
                ToolTip tip = (ToolTip) labelIcon.getData("tip");
                if (tip != null) {
                    tip.setLocation(shell.toDisplay(labelIcon.getLocation().x + Resources.IMAGE_HELP.getBounds().width + 2,
                            labelIcon.getLocation().y + 5));
                    tip.setVisible(true);
                }
            }

        });
        // Leaving the icon hides the tip, so it is visible only while the pointer stays over it.
        labelIcon.addListener(SWT.MouseExit, new Listener() {
            @Override
            public void handleEvent(Event e) {
                ToolTip tip = (ToolTip) labelIcon.getData("tip");
                if (tip != null && tip.isVisible()) {
                    tip.setVisible(false);
                }
            }
        });

        return labelIcon;
    }

    /**
     * Keys and defaults stored per PKB in pkb_data.config. A key's string is what appears in that
     * file, so renaming it would orphan saved values.
     */
    public static interface PKBProperty {

        public static final String rebrand_application_title             = "rebrand_application_title";
        public static final String pkb_external_resources_base_dir      = "pkb-external-resources-base-dir";

        public static final String DEFAULT_rebrand_application_title             = "Knife Enterprise Knowledge Base";
        /**
         * Stored literally. The placeholder is not expanded anywhere in this class.
         */
        public static final String DEFAULT_pkb_external_resources_base_dir      = "${pkb.base}";

        public final static String TOOLTIP_rebrand_application_title             = "You can customize title of the application.\n";
        public final static String TOOLTIP_pkb_external_resources_base_dir      = "Directory where you can put your resource files like images or documents.\n"
                                                                                        + "Default value is ${pkb.base} which is current PKB directory.\n"
                                                                                        + "If the value is sub directory of ${pkb.base}/data dir, PKB backup/restore process will include those resources automatically.";
    }

    /**
     * Keys and defaults written to pkb.config. The misspelled "minnimize" key string is what
     * existing files contain, so it has to stay as written.
     */
    public static interface GlobalProperty {
        public static final String minnimize_to_systray   = "minnimize-to-systray";
        public static final String highlight_keywords     = "highlight-keywords";
        public static final String no_wrap_view_knowledge = "no-wrap-view-knowledge";
        public static final String no_wrap_edit_knowledge = "no-wrap-edit-knowledge";
        public static final String view_knowledge_font    = "view-knowledge-font";
        public static final String auto_complete_keywords = "auto-complete-keywords";
        public static final String nav_panel_tabs_at_startup = "nav-panel-tabs-at-startup";

        public static final String retain_left_panel_width = "retain_left_panel_width";
        public static final String retain_right_panel_width = "retain_right_panel_width";
        public static final String retain_window_x = "retain_window_x";
        public static final String retain_window_y = "retain_window_y";
        public static final String retain_window_width = "retain_window_width";
        public static final String retain_window_height = "retain_window_height";
        public static final String retain_window_maximized = "retain_window_maximized";

        public static final String DEFAULT_minnimize_to_systray                  = "true";
        public static final String DEFAULT_highlight_keywords                    = "true";
        public static final String DEFAULT_no_wrap_view_knowledge                = "false";
        public static final String DEFAULT_no_wrap_edit_knowledge                = "false";
        public static final String DEFAULT_auto_complete_keywords                = "true";
        public static final String DEFAULT_view_knowledge_font_Windows           = "font-family:Courier New;font-size:10pt;";
        public static final String DEFAULT_view_knowledge_font_Linux             = "font-family:DejaVu Sans Mono;font-size:10pt;";
        public static final String DEFAULT_nav_panel_tabs_at_startup              = "Search,Content";

        /**
         * These defaults are typed numbers and booleans rather than strings, and resetProperties
         * does not put them into the table.
         */
        public static final int DEFAULT_retain_left_panel_width = 200;
        public static final int DEFAULT_retain_right_panel_width = 400;
        public static final int DEFAULT_retain_window_x = 75;
        public static final int DEFAULT_retain_window_y = 50;
        public static final int DEFAULT_retain_window_width = 600;
        public static final int DEFAULT_retain_window_height = 500;
        public static final boolean DEFAULT_retain_window_maximized = false;
        
        public final static String TOOLTIP_minnimize_to_systray                  = "Minimize to system tray.";
        public final static String TOOLTIP_highlight_keywords                    = "Highlight search keywords in different colors.";
        public final static String TOOLTIP_no_wrap_view_knowledge                = "Long text line will not wrap to next line when view knowledge item.";
        public final static String TOOLTIP_no_wrap_edit_knowledge                = "Long text line will not wrap to next line when edit knowledge item.";
        public final static String TOOLTIP_view_knowledge_font                    = "none";
        public final static String TOOLTIP_auto_complete_keywords                = "Automatically suggest keywords as you type in the search box.";
        public final static String TOOLTIP_nav_panel_tabs_at_startup             = "none";
    }
}
