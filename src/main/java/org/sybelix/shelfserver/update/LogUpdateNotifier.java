/*
 * Writes update events to the log. A newly available version gives a warning plus the current and
 * latest build numbers. A completed upgrade gives one info line with both versions.
 */
package org.sybelix.shelfserver.update;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.BuildInfo;

/**
 * Simple notifier that logs the user the new version is available.
 *
 */
public class LogUpdateNotifier implements UpdateNotifier
{
    /* (non-Javadoc)
     * @see org.sybelix.shelfserver.update.UpdateNotifier#updateAvailable(int, boolean)
     */
    @Override
    public void updateAvailable(int p_newVersion, boolean p_isPreviouslyNotified)
    {
        // Repeat notices for a version that was already announced are dropped, so the warning
        // appears once per new build number.
        if (! p_isPreviouslyNotified)
        {
            Logger logger = LoggerFactory.getLogger(LogUpdateNotifier.class);
            logger.warn("A new version of ShelfServer is available for download now.");
            logger.info("  Current Build : " + BuildInfo.getVersion(BuildInfo.VERSION));
            logger.info("   Latest Build : " + p_newVersion);
        }
    }

    /* (non-Javadoc)
     * @see org.sybelix.shelfserver.update.UpdateNotifier#updateCompelted(int, int)
     */
    @Override
    public void updateCompelted(int p_oldVersion, int p_curVersion)
    {
        // Unlike updateAvailable, this logs on every call.
        Logger logger = LoggerFactory.getLogger(LogUpdateNotifier.class);
        logger.info("Successfully updated from version " + p_oldVersion + " to version " + p_curVersion);
    }
}
