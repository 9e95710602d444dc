/*
 * Copies files referenced by PKB file links in plain text from an import source directory to an
 * import destination directory. The overridden processPKBFileLink strips a leading img or file
 * folder and copies each distinct relative path once. Both paths must pass the isInside
 * containment check first. It then reports how much of the line the link consumed. IMPORT_SRC_DIR
 * and IMPORT_DEST_DIR must be set beforehand.
 */
package org.sf.pkb.contentprocess.forimport;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;

import org.sf.pkb.contentprocess.ProcessTextContent;
import org.sf.pkb.link.PKBLink;
import org.sf.pkb.util.io.FileUtil;

public class ProcessTextContentForImportPKBFile extends ProcessTextContent {
    /**
     * Paths seen by this instance. Each path is added before copying, so a path whose copy failed
     * is skipped on later links.
     */
    private HashSet<String> m_processed = new HashSet<String>();
    
    public File IMPORT_SRC_DIR = null; 
    public File IMPORT_DEST_DIR = null;
    
    @Override
    protected int processPKBFileLink(StringBuffer out, String token, String[] keywords) {
        try {
            PKBLink link = new PKBLink(token);
            String path = link.getPath();
            path = FileUtil.normalizePath(path);
            // For example, file/doc.pdf becomes doc.pdf, relative to both import directories.
            if (path.startsWith("img"+File.separator)) {
                path = path.substring("img".length()+File.separator.length());
            } else if (path.startsWith("file"+File.separator)) {
                path = path.substring("file".length()+File.separator.length());
            }
            
            if (!m_processed.contains(path)) {
                m_processed.add(path);
            
                File srcFile = new File(IMPORT_SRC_DIR, path);
                File destFile = new File(IMPORT_DEST_DIR, path);
                // The copy happens only if both resolved paths stay inside their directories and
                // the source exists.
                if (isInside(IMPORT_SRC_DIR, srcFile) && isInside(IMPORT_DEST_DIR, destFile) && srcFile.exists()) {
                    File destDir = destFile.getParentFile();
                    if (!destDir.exists()) { destDir.mkdirs(); }
                    FileUtil.copyFile(srcFile, destFile, true);
                }
            }
        } catch(Exception ex) {
            ex.printStackTrace();
        }
        
        // This is reached even after an exception, so the caller always advances past the whole
        // link token.
        return token.length(); 
    }
    
    /**
     * Canonical paths resolve .. segments. The trailing separator stops a sibling such as /imp2
     * from matching /imp. A null dir resolves to the working directory.
     */
    private static boolean isInside(File dir, File file) throws IOException {
        String base = (dir == null ? new File("") : dir).getCanonicalPath();
        String target = file.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return target.startsWith(prefix);
    }
    
}
