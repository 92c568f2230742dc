package org.sybelix.shelfserver.util;

import java.io.File;
import java.io.FilenameFilter;

import org.apache.commons.vfs.FileFilter;
import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileSelectInfo;

public class StardictFilesFilter implements FilenameFilter, FileFilter {
	/**
	 * Only the last dot segment counts as the extension, and it is lowercased and trimmed. For
	 * example "words.DZ" is accepted, ".ifo" splits into "" and "ifo" and is rejected, and "dict"
	 * with no dot is rejected.
	 */
	public boolean accept(File p_dir, String p_name) {
		String[] sParts = p_name.split("\\.");
    // Must be at least 2 parts and first part cannot be zerolength
    //
		if(sParts.length<2 || sParts[0].length() == 0) return false;
		
    String sExt = sParts[sParts.length-1].toLowerCase().trim();
		return "dz".equals(sExt) ||
           "ifo".equals(sExt) ||
           "dict".equals(sExt)  ||
           "idx".equals(sExt);

	}

	public boolean accept(FileSelectInfo p_fileInfo) {
    FileName name = p_fileInfo.getFile().getName();
    if(name == null) return false;
		// The directory argument is ignored, so null is passed. Only the base name is tested, as
		// in the name rule above.
		return accept(null, name.getBaseName());
	}
}
