/*
 * Chooses the log file path and routes the process's standard output and error into it.
 * configureLogging reads log.file from the properties file when that file exists, and otherwise
 * keeps the default path. It then replaces System.out and System.err with one stream built from
 * the log file and the original System.out, and finally logs a first log4j message.
 */
package org.sybelix.shelfserver;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.SplitOutputStream;

/**
 * Configures logging.
 */
public class LoggingConfigurator {
    public static void configureLogging() {
        String sLogFile = ConfigBootstrap.DEFAULT_LOG_FILE;
        FileInputStream fis = null;
        try {
            final Properties props = new Properties();
            final File propsFile = new File(ConfigBootstrap.PROPS_FILE);
            if (propsFile.exists()) {
                fis = new FileInputStream(propsFile);
                props.load(fis);
                sLogFile = props.getProperty(ConfigBootstrap.LOG_FILE,
                        ConfigBootstrap.DEFAULT_LOG_FILE);

            }
        } catch (final IOException ex) {
            // A read error keeps the default path, so logging setup still goes ahead.
            System.err.println("Error reading config file: " + ex.getMessage());
        } finally {
            Closer.close(fis);
        }
        try {
            final OutputStream loggerStream = new BufferedOutputStream(new FileOutputStream(new File(
                    sLogFile)));
            // Flushed at every line, so the last lines before an exit or a crash reach the file.
            final PrintStream splitOut = new PrintStream(new SplitOutputStream(loggerStream, System.out), true);
            // System.out was read above, before it is replaced here, so the split stream writes to
            // the original console rather than into itself.
            System.setErr(splitOut);
            System.setOut(splitOut);
        } catch (final IOException ex) {
            // If the file cannot be opened, System.out and System.err are left as they were.
            System.err.println("Error setting up log file.");
        }
        System.setProperty("shelfserver.log.file", sLogFile);
        Logger.getLogger("").info("Log4j configured.");
    }
}
