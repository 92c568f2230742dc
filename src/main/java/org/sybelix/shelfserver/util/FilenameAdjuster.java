package org.sybelix.shelfserver.util;

public final class FilenameAdjuster {
	
	/**
	 * Appends the extension matching the file's type, unless the name already ends with it.
	 */
	public static String adjustFilename(ArchiveFile p_fDoc) {
		String sFullName = p_fDoc.getName();
		String sNewExt = FileIdentifier.adjustedExtension(p_fDoc);
		int nDot = sFullName.lastIndexOf('.');
		String sOldExtension = nDot >= 0 ? sFullName.substring(nDot) : "";
		if (sNewExt != null && !sNewExt.equals(sOldExtension)) {
			return sFullName + sNewExt;
		} else {
			return sFullName;
		}
	}
}
