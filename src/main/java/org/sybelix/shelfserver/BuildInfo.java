package org.sybelix.shelfserver;

/**
 * Class exposing build information.
 */
public class BuildInfo extends BuildInfoData {

    /**
     * Gets the full version of this build.
     * 
     * @return The full verison of this build.
     */
    public static String getFullVersion() {
        return VERSION;
    }

    /**
     * Gets the minor version from a version string.
     * 
     * @param p_ver The version.
     * @return The minor version.
     */
    public static int getVersion(final String p_ver) {
        final String sNonGitVersion;
        if (p_ver == null) {
            sNonGitVersion = getNonGitVersion(VERSION);
        } else {
            sNonGitVersion = p_ver;
        }
        final String[] vParts = sNonGitVersion.split("\\.");
        if (vParts.length != 3) {
            return -1;
        } else {
            String p = vParts[2];
            if (p.indexOf(" ") > 0) {
                p = p.substring(0, p.indexOf(" "));
            }
            return Integer.parseInt(p);
        }
    }

    /**
     * Gets the non-git version for a given string. For example, version 2.2.1680 [abcdef] has a
     * non-git version of 2.2.1680.
     * 
     * @param p_sVer The version.
     * @return The non-git version.
     */
    public static String getNonGitVersion(final String p_sVer) {
        if (p_sVer.indexOf(" [") >= 0) {
            return p_sVer.substring(0, p_sVer.indexOf(" ["));
        } else {
            return p_sVer;
        }
    }

}
