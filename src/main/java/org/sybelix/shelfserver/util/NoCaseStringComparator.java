/*
 * Orders Strings ignoring case; a null argument throws NullPointerException.
 */
package org.sybelix.shelfserver.util;

import java.util.Comparator;

/**
 * Compares two Strings
 */
public class NoCaseStringComparator implements Comparator<String> {
	public int compare(String p_s1, String p_s2) {
		return p_s1.compareToIgnoreCase(p_s2);
	}
}
