/*
 * Resolves the application's folders from two JVM system properties: user.dir as the base and
 * derby.system.home as the data folder, which setPKBDataPath writes. The String getters normalize
 * through FileUtil, while the File getters wrap the raw property. The resource folder comes from a
 * preference in which the ${pkb.base} placeholder is expanded, and a leading ${pkb.base} plus
 * separator plus data is mapped to the data folder rather than to the base.
 */
package org.sf.pkb.util;

import java.io.File;

import org.sf.pkb.gui.PreferenceDialog;
import org.sf.pkb.util.io.FileUtil;

public class PKBDirUtil {
    public String getPKBBasePath () {
        String path =  System.getProperty("user.dir");
    	return FileUtil.normalizePath(path);
    }

    public File getPKBBaseDir () {
    	String path =  System.getProperty("user.dir");
    	return new File(path);
    }

    public File getPKBBaseFile (String fileName) {
    	String path =  System.getProperty("user.dir");
    	return new File(path, fileName);
    }
    
    /**
     * Derby reads derby.system.home to place its databases, so this must run before the embedded
     * engine starts.
     */
    public void setPKBDataPath (String path) {
    	System.setProperty("derby.system.home", path);
    }

    public String getPKBDataPath () {
        String path =  System.getProperty("derby.system.home");
    	return FileUtil.normalizePath(path);
    }

    public File getPKBDataDir () {
    	String path =  System.getProperty("derby.system.home");
    	return new File(path);
    }

    public File getPKBDataFile (String relativePath) {
    	String path =  System.getProperty("derby.system.home");
    	return new File(path, relativePath);
    }

    public File getPKBResourceDir () {
    	String baseDir = PreferenceDialog.getProperty(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir);

    	baseDir = FileUtil.normalizePath(baseDir.trim());
    	String dataPath = "${pkb.base}" + File.separator + "data";
    	// The data form is tested first, so "${pkb.base}" + separator + "data/res" becomes the
    	// data path plus "/res", even when the data folder is not under the base. The plain
    	// placeholder then maps to the base path.
    	if (baseDir.indexOf(dataPath) >= 0) {
    		String result = P.STR.replace(baseDir, dataPath, getPKBDataPath(), false);
    		result = FileUtil.normalizePath(result);
    		return new File(result);
    	}
    	else if (baseDir.indexOf("${pkb.base}") >= 0) {
    		String result = P.STR.replace(baseDir, "${pkb.base}", getPKBBasePath(), false);
    		result = FileUtil.normalizePath(result);
    		return new File(result);
    	}
    	else 
    		return new File(baseDir);
    }

    /**
     * Same resolution as getPKBResourceDir but returns the normalized string; the two must change
     * together.
     */
    public String getPKBResourcePath () {
    	String baseDir = PreferenceDialog.getProperty(PreferenceDialog.PKBProperty.pkb_external_resources_base_dir);

    	baseDir = FileUtil.normalizePath(baseDir.trim());
    	String dataPath = "${pkb.base}" + File.separator + "data";
    	if (baseDir.indexOf(dataPath) >= 0) {
    		String result = P.STR.replace(baseDir, dataPath, getPKBDataPath(), false);
    		result = FileUtil.normalizePath(result);
    		return result;
    	}
    	else if (baseDir.indexOf("${pkb.base}") >= 0) {
    		String result = P.STR.replace(baseDir, "${pkb.base}", getPKBBasePath(), false);
    		result = FileUtil.normalizePath(result);
    		return result;
    	}
    	else
    		return FileUtil.normalizePath(baseDir);
    }
}
