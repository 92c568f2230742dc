/*
 * Null-tolerant string helpers: a default for null, and character replacement for file names and
 * log lines, where null becomes "".
 */
package org.sybelix.shelfserver.util;

public final class Validator {

    public static String defString(String p_in, String p_def) {
        if (p_in==null) return p_def;
        return p_in;
    }

    public static String safeFilename(String p_in) {
        if (p_in==null) return "";
        return p_in.replaceAll("[^A-Za-z_@\\.-]+", "_");
    }

    public static String safeLogString(String p_in) {
        if (p_in==null) return "";
        return p_in.replaceAll("[\\n\\r\\[\\]]+", "_");
    }

}
