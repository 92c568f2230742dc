package org.sybelix.shelfserver.update;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.util.Closer;

/**
 * Writes the new version in to GetDown's <code>version.txt</code>.
 */
public class GetDownNotifier implements UpdateNotifier
{
    /** Property shared with GetDown specifying the application directory */
    protected static final String APPDIR_PROPERTY = "appdir";
    
    private static final String VERSION_TXT = "version.txt";
    private static final Logger LOGGER = LoggerFactory.getLogger(GetDownNotifier.class);

    /* (non-Javadoc)
     * @see org.sybelix.shelfserver.update.UpdateNotifier#updateAvailable(int, boolean)
     */
    @Override
    public void updateAvailable(int p_newVersion, boolean p_isPreviouslyNotified)
    {
        File fGetDownVerTxt = null;
        String sAppDir = System.getProperty(APPDIR_PROPERTY, "");
        if (sAppDir.endsWith(File.separator + "."))
        {
            sAppDir = sAppDir.substring(0, sAppDir.length()-2);
        }
        // A separator is added so the file name joins inside the directory. For example,
        // "/opt/shelf" gives "/opt/shelf/version.txt", and "." gives "./version.txt", relative to
        // the working directory.
        if (! sAppDir.endsWith(File.separator))
        {
            sAppDir += File.separator;
        }
        
        String sVerFile = sAppDir + VERSION_TXT;
        fGetDownVerTxt = new File(sVerFile);

        // Existence only picks the log level. The file is written either way and created if
        // absent.
        if (fGetDownVerTxt.exists())
        {
            LOGGER.debug("Found GetDown version file at " + sVerFile);
        }
        else
        {
            LOGGER.info("Couldn't find GetDown version file at " + fGetDownVerTxt.getAbsolutePath());
        }
        
        FileWriter writer = null;
        try
        {
            // With append false the file holds only the newest version number, with no line break.
            writer = new FileWriter(fGetDownVerTxt, false);
            writer.write(Integer.toString(p_newVersion));
            writer.flush();
            LOGGER.debug("Wrote version " + p_newVersion + " to GetDown version.txt");
        }
        catch (IOException ex)
        {
            // Write errors are logged, not thrown, so notifiers after this one still run.
            LOGGER.error("Error writing GetDown version file to " + fGetDownVerTxt.getAbsolutePath(), ex);
        }
        finally
        {
            Closer.close(writer);
        }
    }

    /* (non-Javadoc)
     * @see org.sybelix.shelfserver.update.UpdateNotifier#updateCompelted(int, int)
     */
    @Override
    public void updateCompelted(int p_oldVersion, int p_curVersion)
    {
        // No Action
    }
}
