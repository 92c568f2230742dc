package org.sybelix.shelfserver;

import java.io.File;

/**
 * Builds up configuration information.
 */
public class ConfigBootstrap {
    /** Directory where configuration will be stored. */
    public final static String CONFIG_DIR = System.getProperty("config.dir", System.getProperty(
            "user.home", System.getProperty("java.io.tmpdir", File.separatorChar + "tmp"))
            + File.separatorChar + ".shelfserver");

    /** Full path to file containing property overrides. */
    public final static String PROPS_FILE = CONFIG_DIR + File.separatorChar + "shelfserver.properties";

    // Property names
    /** Property: Name of the log file. */
    public static final String LOG_FILE = "log.file";

    /** Default value for logfile. */
    public static final String DEFAULT_LOG_FILE = CONFIG_DIR + File.separator + "shelfserver.log";

}
