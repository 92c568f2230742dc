package org.sybelix.shelfserver.update;

/**
 * Utility class that checks to see if we're running under GetDown.
 */
public final class GetDownChecker
{
 
    public static boolean isInGetDown()
    {
        // Any non-empty appdir property counts as running under GetDown. The value itself is not
        // checked.
        return System.getProperty(GetDownNotifier.APPDIR_PROPERTY, "").length() > 0;
    }
}
