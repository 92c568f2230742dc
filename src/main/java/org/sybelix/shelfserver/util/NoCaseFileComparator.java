/*
 * Orders ArchiveFiles by name ignoring case, so "b.txt" sorts before "C.txt".
 */
package org.sybelix.shelfserver.util;

import java.util.Comparator;

/**
 * Compares two ArchiveFiles using their getName()
 */
public class NoCaseFileComparator implements Comparator<ArchiveFile> {
	public int compare(final ArchiveFile p_f1, final ArchiveFile p_f2) {
		// Rejects nulls here, with a message, before getName is called.
		if (p_f1 == null || p_f2 == null) {
			throw new NullPointerException("Neither object may be null."); //$NON-NLS-1$
		}
		return p_f1.getName().compareToIgnoreCase(p_f2.getName());
	}
}
