/*
 * Copies files referenced by PKB file links from an import source directory to an import
 * destination directory while HTML content is processed. The overridden processPKBFileLink reduces
 * each link to a relative path and copies each distinct path once. isInside confines both ends to
 * their directories. IMPORT_SRC_DIR and IMPORT_DEST_DIR must be set before processing starts.
 */
package org.sf.pkb.contentprocess.forimport;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.sf.pkb.contentprocess.ProcessHTMLContent;
import org.sf.pkb.link.PKBLink;
import org.sf.pkb.util.io.FileUtil;

public class ProcessHTMLContentForImportPKBFile extends ProcessHTMLContent {
    /**
     * Relative paths already handled by this instance. A path is recorded before the copy is
     * attempted, so a missing or failing file is not tried again.
     */
    private HashSet<String> m_processed = new HashSet<String>();
    
    public File IMPORT_SRC_DIR = null; 
    public File IMPORT_DEST_DIR = null;
    
    @Override
    protected void processPKBFileLink(StringBuffer out, String url) {
        try {
            PKBLink link = new PKBLink(url);
            String path = link.getPath();
            path = FileUtil.normalizePath(path);
            // Drops one leading img or file folder, so img/a.png becomes a.png and resolves
            // directly under the import directories.
            if (path.startsWith("img"+File.separator)) {
                path = path.substring("img".length()+File.separator.length());
            } else if (path.startsWith("file"+File.separator)) {
                path = path.substring("file".length()+File.separator.length());
            }
            
            if (!m_processed.contains(path)) {
                m_processed.add(path);
            
                File srcFile = new File(IMPORT_SRC_DIR, path);
                File destFile = new File(IMPORT_DEST_DIR, path);
                if (isInside(IMPORT_SRC_DIR, srcFile) && isInside(IMPORT_DEST_DIR, destFile) && srcFile.exists()) {
                    File destDir = destFile.getParentFile();
                    if (!destDir.exists()) { destDir.mkdirs(); }
                    FileUtil.copyFile(srcFile, destFile, true);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Compares canonical paths so that .. segments cannot escape dir. The appended separator keeps
     * /imp2/x from matching /imp. A null dir means the current working directory.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = (dir == null ? new File("") : dir).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
}
