/*
 * Registers update notifiers, tells them about a completed upgrade at startup, and runs a
 * background thread that polls a web server for newer build numbers. startUpdateThread registers
 * the notifiers and compares the running build with the last one recorded in the configuration. It
 * then starts the daemon checker unless checks are disabled. The checker passes any newer number
 * to every registered notifier and records it. Shared state is the static notifier list, the
 * thread handle and the remembered update version, all changed only in synchronized methods.
 */
package org.sybelix.shelfserver.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.BuildInfo;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.util.Closer;

/**
 * Utility class that checks for ShelfServer updates and notifies users.
 * 
 */
public final class UpdateCheck implements UpdateNotifier
{
    private static final Logger LOGGER = LoggerFactory.getLogger(UpdateCheck.class);
    private static final ShelfConfiguration CONFIG = ShelfConfiguration.getInstance();
    
    /**
     * This is read and replaced only inside the synchronized startUpdateThread, so two concurrent
     * starts cannot both create a thread.
     */
    private static Thread s_updateThread = null;

    /** The version of the available update */
    private static int s_updateVersion = ShelfConfiguration.getInstance().getLastUpdateNotification(); 
    
    /**
     * A copy-on-write list lets the checker thread iterate without locking. A notifier added or
     * removed during a loop is not seen until the next pass.
     */
    static List<UpdateNotifier> s_notifyList = new CopyOnWriteArrayList<UpdateNotifier>();
    
    /**
     * Utility class thread function.
     */
    private static final class UpdateCheckerThread implements Runnable
    {
        private static final Logger LOGGER = LoggerFactory.getLogger(UpdateCheckerThread.class);
        
        public UpdateCheckerThread()
        {
            super();
        }

        /* (non-Javadoc)
         * @see java.lang.Runnable#run()
         */
        public void run()
        {
            ShelfConfiguration config = ShelfConfiguration.getInstance();
            boolean bShouldRun = true;
            
            // Sleep before check since this is called during app startup
            try
            {
                Thread.sleep(10000);
            }
            catch (InterruptedException ex)
            {
                bShouldRun = false;
            }
            
            while (bShouldRun)
            {
                try
                {
                    int nVer = getLatestUpdateVersion();
                    // This is computed before the configuration is updated below. For example, if
                    // the last notification was 2400 and the server reports 2410, the flag is
                    // false. Once 2410 has been stored, next week's identical answer gives true.
                    boolean bPrevNote = nVer <= config.getLastUpdateNotification();
                    // A value of -1 means that no newer build is available, so neither the
                    // notifiers nor the configuration are touched.
                    if (nVer > 0)
                    {
                        for (UpdateNotifier note : s_notifyList)
                        {
                           note.updateAvailable(nVer, bPrevNote);
                        }
                        
                        config.setLastUpdateNotification(nVer);
                        config.writeConfigFile();
                    }
                    
                    // Sleep for one week ...
                    Thread.sleep(604800000);
                }
                catch (InterruptedException ex)
                {
                    bShouldRun = false;
                }
                catch (IOException ex)
                {
                    LOGGER.debug("Error during update check", ex);
                    try
                    {
                        // Something wrong sleep 10 min
                        Thread.sleep(600000);
                    }
                    catch (InterruptedException ex1)
                    {
                        bShouldRun = false;
                    }
                }
            }
        }
    }

    /**
     * Single point to start the update thread.
     */
    public static synchronized void startUpdateThread()
    {
        if (GetDownChecker.isInGetDown())
        {
            registerUpdateNotifier(new GetDownNotifier());
        }

        if (GuiNotifier.isGuiActive())
        {
            registerUpdateNotifier(new GuiNotifier());
        }
        
        registerUpdateNotifier(new CleanupNotifier());
        registerUpdateNotifier(new LogUpdateNotifier());
        
        int nCurVersion = BuildInfo.getVersion(null);
        int nLastVersion = CONFIG.getLastVersionRun();
        // The completed-upgrade path runs only when the build number has gone up since the last
        // run, and only after the notifiers above are registered. If the configuration write
        // fails, no notifier hears of the upgrade.
        if (nCurVersion > nLastVersion)
        {
            CONFIG.setLastVersionRun(nCurVersion);
            try
            {
                CONFIG.writeConfigFile();

                for (UpdateNotifier note : s_notifyList)
                {
                    note.updateCompelted(nLastVersion, nCurVersion);
                }
            }
            catch (IOException ex)
            {
                LOGGER.error("Unable to write configuration file", ex);
            }
        }
        
        if (ShelfConfiguration.getInstance().isUpdateCheckDisabled())
        {
            LoggerFactory.getLogger(UpdateCheck.class).info("Update check disabled by configuration file");
            return;
        }

        // A new thread is made only when none exists or the previous one has ended, for example
        // after an interrupt. Repeat calls therefore never run two checkers.
        if (s_updateThread == null || (! s_updateThread.isAlive()))
        {
            s_updateThread = new Thread(new UpdateCheckerThread());
            s_updateThread.setDaemon(true);
            s_updateThread.setName("Update Checker");
            s_updateThread.setPriority(Thread.MIN_PRIORITY);
            s_updateThread.start();
        }
    }

    /**
     * Registers an update notifier.
     */
    public static synchronized void registerUpdateNotifier(UpdateNotifier p_note)
    {
        // A notifier that registers late is told about the remembered version at once. Because
        // that value starts as the last stored notification, the flag is normally true, unless
        // setUpdateAvailable has raised it above the stored value.
        if (s_updateVersion > 0)
        {
            boolean bPrevNote = (s_updateVersion <= ShelfConfiguration.getInstance().getLastUpdateNotification());
            p_note.updateAvailable(s_updateVersion, bPrevNote);
        }
        
        s_notifyList.add(p_note);
    }
    
    /**
     * Unregisters an update notifier.
     */
    public static synchronized void unregisterUpdateNotifier(UpdateNotifier p_note)
    {
        s_notifyList.remove(p_note);
    }
    
    /**
     * Single point to set the update version
     */
    public static synchronized void setUpdateAvailable(int p_newVersion)
    {
        s_updateVersion = p_newVersion;
    }
    
    @Override
    public void updateAvailable(int p_newVersion, boolean p_isPreviouslyNotified)
    {
        // Used as a notifier, this class only records the version for later registrations.
        setUpdateAvailable(p_newVersion);
    }

    @Override
    public void updateCompelted(int p_oldVersion, int p_curVersion)
    {
    }

    /**
     * Checks the server for a new version.
     * 
     * @return The new version ID or <code>-1</code> if there was no new version.
     */
    public static int getLatestUpdateVersion() throws IOException
    {
        long nCurVersion = BuildInfo.getVersion(null);
        String sUpdateUrl = "http://www.readerapp.example/webstart/";
        if (! sUpdateUrl.endsWith("/"))
        {
            sUpdateUrl += "/";
        }
        
        // For example, build 2400 gives "version.txt?v=2400&b=release", because the base address
        // does not contain "beta".
        sUpdateUrl += "version.txt?v=" + nCurVersion + "&b=" + (("http://www.readerapp.example/webstart/".contains("beta")) ? "beta" : "release");
        BufferedReader rdr = null;
        
        try
        {
            HttpURLConnection conn = (HttpURLConnection) (new URL(sUpdateUrl).openConnection());
            // An HTTP error status or an unreachable host throws IOException here. The checker
            // thread then retries after ten minutes.
            InputStream is = conn.getInputStream();
            rdr = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String sLine = rdr.readLine();
            if (sLine == null || sLine.trim().length() == 0)
            {
                return -1;
            }
            
            int nNewVersion = Integer.parseInt(sLine.trim());
            // A server number equal to or below the running build counts as no update.
            if (nNewVersion <= nCurVersion)
            {
                return -1;
            }

            return nNewVersion;
        }
        catch (MalformedURLException | NumberFormatException ex)
        {
            // A bad URL or a reply that is not a number becomes an IOException, so callers handle
            // a single failure type.
            throw new IOException(ex.getLocalizedMessage());
        }
        finally
        {
            // This runs on every exit path, including the early -1 returns.
            Closer.close(rdr);
        }
    }
}
