/*
 * Starts and stops the server while capturing log4j messages, then expects the DNS-SD registration
 * and its removal to be logged, no fallback message, and the zero-conf failure flag still clear.
 */
package org.sybelix.shelfserver;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The server registers its store name over DNS-SD when it starts and withdraws it when it stops.
 */
public class ZeroConfTest {

    @Test
    public void registersAndUnregistersWithoutFallback() throws Exception {
        TestSupport.configure("shelf.servername=ZeroConf Shelf", "disable.update.check=true");
        // Capture starts before the server starts, so the registration message is not missed.
        List<String> log = TestSupport.captureLog();
        int port = TestSupport.startServer();
        // Stopping right after start means both log lines must be written by the time stopServer
        // returns.
        ShelfServerMain.getInstance().stopServer();

        assertTrue(log.toString(), log.contains("mDNS registration for ZeroConf Shelf on port " + port + " completed."));
        assertTrue(log.toString(), log.contains("mDNS registration removed"));
        assertFalse(log.toString().contains("Falling back"));
        assertFalse(ShelfConfiguration.getInstance().isZeroConfFailed());
    }
}
