/*
 * Wraps one FileObject as a FileSelectInfo, so a commons-vfs FileFilter can judge that file alone,
 * at depth zero.
 */
package org.sybelix.shelfserver.util;

import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSelectInfo;
import org.apache.commons.vfs.FileSystemException;

public class FileSelectInfoImpl implements FileSelectInfo {
	private FileObject m_fo;
	
	public FileSelectInfoImpl(FileObject p_fo) {
		m_fo = p_fo;
	}
	
	public FileObject getBaseFolder() {
		try {
			// The file's parent serves as base folder; a FileSystemException while getting it
			// yields null.
			return m_fo.getParent();
		} catch (FileSystemException ex) {
			return null;
		}
	}
	
	public int getDepth() {
		return 0;
	}

	public FileObject getFile() {
		return m_fo;
	}
}
