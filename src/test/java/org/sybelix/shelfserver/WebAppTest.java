/*
 * Deploys the web app as a container would, with the server's own port also set as the network
 * port, and checks ShelfName.xml both under /shelfserver and at the root. It then rewrites the
 * server name in the properties file. The old name must remain until /reconfig is called with the
 * server key, and the new name must appear after that call.
 */
package org.sybelix.shelfserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.mortbay.jetty.Server;

/**
 * The web application as a container runs it: src/main/webapp/WEB-INF/web.xml in a Jetty 6
 * WebAppContext at /shelfserver, beside the container's ROOT.
 */
public class WebAppTest {

    @Test
    public void webAppRunsInServerModeAndReconfigures() throws Exception {
        int port = TestSupport.freePort();
        // networkport equals the container port so the fileops-url in ShelfName.xml can be checked
        // for ":port/shelfserver/".
        File cfg = TestSupport.configure("shelf.servername=Web One", "shelf.password=KEY",
                "shelf.networkport=" + port);
        Server server = TestSupport.startWebApps(port);
        try {
            String base = "http://127.0.0.1:" + port + "/shelfserver";
            String name = TestSupport.get(base + "/ShelfName.xml").text();
            assertTrue(name, name.contains("<name>Web One</name>"));
            assertTrue(name, name.contains(":" + port + "/shelfserver/</fileops-url>"));
            // the start-up listener wrote the same answer to ROOT, at the server's root
            assertEquals(name, TestSupport.get("http://127.0.0.1:" + port + "/ShelfName.xml").text());

            TestSupport.writeProps(cfg, "shelf.servername=Web Two", "shelf.password=KEY",
                    "shelf.networkport=" + port);
            // Without sk the reload is refused with the standard 403 body, and the next assertion
            // shows the rewritten file has not been applied.
            assertEquals("<response><action>/ERROR</action><status>403</status></response>",
                    TestSupport.get(base + "/reconfig").text());
            assertTrue(TestSupport.get(base + "/ShelfName.xml").text().contains("<name>Web One</name>"));
            assertEquals("Config reloaded", TestSupport.get(base + "/reconfig?sk=KEY").text().trim());
            name = TestSupport.get(base + "/ShelfName.xml").text();
            assertTrue(name, name.contains("<name>Web Two</name>"));
        } finally {
            // Stopping in finally frees the port even when an assertion fails.
            server.stop();
        }
    }
}
