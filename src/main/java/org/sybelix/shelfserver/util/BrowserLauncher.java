package org.sybelix.shelfserver.util;

import java.awt.Desktop;
import java.net.URI;

import org.slf4j.LoggerFactory;

/**
 * Opens web pages in the desktop browser.
 */
public final class BrowserLauncher {

    private BrowserLauncher() {
    }

    /**
     * Opens the page; a failure is logged.
     *
     * @param p_sUrl the page to open.
     */
    public static void openURL(String p_sUrl) {
        try {
            Desktop.getDesktop().browse(new URI(p_sUrl));
        } catch (Exception ex) {
            LoggerFactory.getLogger(BrowserLauncher.class).error("Unable to open " + p_sUrl + " in a browser", ex);
        }
    }
}
