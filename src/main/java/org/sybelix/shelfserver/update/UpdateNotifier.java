package org.sybelix.shelfserver.update;

/**
 * Implemented when an object wishes to be notified about an update.
 *
 */
public interface UpdateNotifier
{
    /**
     * Called when an update is available.  This may be called before
     * the object is registered.
     * 
     * @param p_newVersion The new version.
     * @param p_isPreviouslyNotified <code>true</code> if the user has already seen this update
     */
    public void updateAvailable(int p_newVersion, boolean p_isPreviouslyNotified);
    
    /**
     * Called when ShelfServer has been updated.
     */
    public void updateCompelted(int p_oldVersion, int p_curVersion);
}
