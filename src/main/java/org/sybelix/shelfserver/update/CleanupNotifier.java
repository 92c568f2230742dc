/*
 * Removes library JARs and their .jarv companions left from builds before 2380, once an upgrade
 * from such a build has completed. updateCompelted checks the old version, and cleanup2380 finds
 * the library directory through findBaseLibraryPath and hands it to removePre2380Jars, which
 * deletes each listed file. The directory comes from the appdir system property when it is set,
 * otherwise from the classpath entry for jetty-util. Failures are only logged, and updateAvailable
 * does nothing.
 */
package org.sybelix.shelfserver.update;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Cleans up old files on an update.
 */
public class CleanupNotifier implements UpdateNotifier
{
    /* (non-Javadoc)
     * @see org.sybelix.shelfserver.update.UpdateNotifier#updateAvailable(int, boolean)
     */
    @Override
    public void updateAvailable(int p_newVersion, boolean p_isPreviouslyNotified)
    {
        // Nothing to do here
    }

    /* (non-Javadoc)
     * @see org.sybelix.shelfserver.update.UpdateNotifier#updateCompelted(int, int)
     */
    @Override
    public void updateCompelted(int p_oldVersion, int p_curVersion)
    {
        // The threshold is compared with the version that was running before the upgrade. For
        // example, going from 2300 to 2400 runs the cleanup, but going from 2380 to 2400 does not.
        if (p_oldVersion < 2380)
        {
            cleanup2380();
        }
    }

    private void cleanup2380()
    {
        // FileNotFoundException from findBaseLibraryPath is a subtype of IOException, so a missing
        // base path lands in this catch and no file is touched.
        try
        {
            String sBasePath = findBaseLibraryPath();
            removePre2380Jars(sBasePath);
        }
        catch (IOException ex)
        {
            // The upgrade goes on even if cleanup fails; the failure only produces a warning.
            LoggerFactory.getLogger(CleanupNotifier.class).warn("Error cleaning up old JARs", ex);
        }
    }
    
    /**
     * Deletes the JARs (and their .jarv files) shipped before r2380 from the given directory.
     */
    private void removePre2380Jars(String p_basePath)
    {
        Logger logger = LoggerFactory.getLogger(CleanupNotifier.class);
        logger.info("Cleaning up files from r2380");
        
        // Each name appears twice, once as the .jar and once as its .jarv file. Names are joined
        // to the base directory exactly as written, so the case of each letter matters on
        // case-sensitive file systems.
        String [] arJars = { 
            "activation.jar",
            "activation.jarv",
            "annotations.jar",
            "annotations.jarv",
            "bcmail-jdk15-140.jar",
            "bcmail-jdk15-140.jarv",
            "bcprov-jdk15-140.jar",
            "bcprov-jdk15-140.jarv",
            "chardet.jar",
            "chardet.jarv",
            "commons-codec.jar",
            "commons-codec.jarv",
            "commons-collections-3.2.1.jar",
            "commons-collections-3.2.1.jarv",
            "commons-lang-2.4.jar",
            "commons-lang-2.4.jarv",
            "commons-vfs-1.0.jar",
            "commons-vfs-1.0.jarv",
            "cssparser-0.9.5.jar",
            "cssparser-0.9.5.jarv",
            "dns_sd.jar",
            "dns_sd.jarv",
            "dnssd-native.jar",
            "dnssd-native.jarv",
            "FontBox-0.1.0-dev.jar",
            "FontBox-0.1.0-dev.jarv",
            "forms_rt.jar",
            "forms_rt.jarv",
            "getdown-rt.jar",
            "getdown-rt.jarv",
            "icu4j-4_0_1.jar",
            "icu4j-4_0_1.jarv",
            "icu4j-charsets-4_0_1.jar",
            "icu4j-charsets-4_0_1.jarv",
            "jakarta-oro-2.0.8.jar",
            "jakarta-oro-2.0.8.jarv",
            "jchm.jar",
            "jchm.jarv",
            "jcl-over-slf4j-1.5.3.jar",
            "jcl-over-slf4j-1.5.3.jarv",
            "jdom.jar",
            "jdom.jarv",
            "jetty-6.1.19.jar",
            "jetty-6.1.19.jarv",
            "jetty-util-6.1.19.jar",
            "jetty-util-6.1.19.jarv",
            "jetty-util5-6.1.19.jar",
            "jetty-util5-6.1.19.jarv",
            "jhall.jar",
            "jhall.jarv",
            "jpedal_deps.jar",
            "jpedal_deps.jarv",
            "jul-to-slf4j-1.5.3.jar",
            "jul-to-slf4j-1.5.3.jarv",
            "junit-4.0.jar",
            "junit-4.0.jarv",
            "log4j-1.2.15.jar",
            "log4j-1.2.15.jarv",
            "mail.jar",
            "mail.jarv",
            "nekohtml.jar",
            "nekohtml.jarv",
            "PDFBox-0.7.3.jar",
            "PDFBox-0.7.3.jarv",
            "poi-3.5-beta1-20080718.jar",
            "poi-3.5-beta1-20080718.jarv",
            "poi-contrib-3.5-beta1-20080718.jar",
            "poi-contrib-3.5-beta1-20080718.jarv",
            "poi-scratchpad-3.5-beta1-20080718.jar",
            "poi-scratchpad-3.5-beta1-20080718.jarv",
            "proxool-0.9.1.jar",
            "proxool-0.9.1.jarv",
            "proxool-cglib.jar",
            "proxool-cglib.jarv",
            "sac.jar",
            "sac.jarv",
            "servlet-api-2.5-20081211.jar",
            "servlet-api-2.5-20081211.jarv",
            "slf4j-api-1.5.3.jar",
            "slf4j-api-1.5.3.jarv",
            "slf4j-log4j12-1.5.3.jar",
            "slf4j-log4j12-1.5.3.jarv",
            "smalljs.jar",
            "smalljs.jarv",
            "sqlitejdbc-v056.jar",
            "sqlitejdbc-v056.jarv",
            "tagsoup.jar",
            "tagsoup.jarv",
            "xercesImpl.jar",
            "xercesImpl.jarv",
            "xml-apis.jar",
            "xml-apis.jarv",
            "xml-writer.jar",
            "xml-writer.jarv"
        };
        
        // Every name is tried in turn. A file that is already gone or cannot be removed does not
        // stop the loop.
        for (String sJar : arJars)
        {
            String sPath = p_basePath + File.separatorChar + sJar;
            logger.info("Cleaning " + sPath);
            // File.delete reports failure by returning false, without throwing. A warning is
            // logged for a missing file just as for a locked one.
            if (! new File(p_basePath + File.separatorChar + sJar).delete())
            {
                logger.warn("  -- Unable to delete " + sPath);
            }
        }
    }

    /**
     * Determines the base library path from the GetDown application directory,
     * or else by searching the classpath for jetty-util.
     */
    static String findBaseLibraryPath() throws FileNotFoundException
    {
        // An empty default means that an unset property and a property set to an empty string both
        // fall through to the classpath search.
        String sAppDir = System.getProperty(GetDownNotifier.APPDIR_PROPERTY, "");
        if (sAppDir.length() > 0)
        {
            // For example, an appdir of "/opt/shelf" gives "/opt/shelf/lib". Nothing checks that
            // this directory exists.
            return sAppDir + File.separator + "lib";
        }
        
        // Otherwise the first classpath entry with a directory whose file name starts with
        // jetty-util decides it. For example, "/srv/lib/jetty-util-6.1.19.jar" gives "/srv/lib".
        String sCP = System.getProperty("java.class.path", "");
        // The classpath is split on the platform path separator, which is ":" on Unix and ";" on
        // Windows.
        String [] arPaths = sCP.split(File.pathSeparator);
        for (String sPath : arPaths)
        {
            // If the entry has no separator, the index is -1 and the whole entry becomes the file
            // name. The test on the next lines then rejects it, because no directory can be
            // derived from it.
            int nLastSlash = sPath.lastIndexOf(File.separatorChar);
            String sFilename = sPath.substring(nLastSlash+1);
            if (nLastSlash >= 0 && sFilename.startsWith("jetty-util"))
            {
                return sPath.substring(0, nLastSlash);
            }
        }

        // An empty classpath, or one with no jetty-util entry that names its directory, ends here,
        // and the caller only logs it.
        throw new FileNotFoundException ("Unable to find base path for update cleanup.");
    }
}
