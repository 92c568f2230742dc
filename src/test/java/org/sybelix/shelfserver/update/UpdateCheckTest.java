/*
 * Tests the update check and its notifiers against a local HTTP server, which the JVM's proxy
 * properties make the target of plain HTTP requests. setUp gives the configuration and the appdir
 * property temp directories before any test runs. Tests set the canned answer, then read back the
 * request URI the server recorded. The test that moves appdir puts it back afterwards.
 */
package org.sybelix.shelfserver.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.TestSupport;

/**
 * The update check against a local server reached as the HTTP proxy, and the notifiers.
 */
public class UpdateCheckTest {

    private static File s_cfg;
    private static File s_appDir;
    private static HttpServer s_srv;
    /**
     * Body the local server sends back. It is volatile because the server's handler thread reads
     * it while the test thread writes it.
     */
    private static volatile String s_answer = "";
    /**
     * The last request URI the server saw. Through a proxy this is the absolute URL, so tests
     * match only on its ending.
     */
    private static volatile String s_asked = "";

    @BeforeClass
    public static void setUp() throws Exception {
        // Runs before any project class loads, as TestSupport requires for the static
        // configuration.
        s_cfg = TestSupport.configure("disable.update.check=true");
        s_appDir = Files.createTempDirectory("appdir").toFile();
        System.setProperty("appdir", s_appDir.getAbsolutePath());
        s_srv = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s_srv.createContext("/", ex -> {
            s_asked = ex.getRequestURI().toString();
            byte[] body = s_answer.getBytes(StandardCharsets.UTF_8);
            // Only paths ending in version.txt get 200. Any other path gets 404 with the same
            // body.
            ex.sendResponseHeaders(ex.getRequestURI().getPath().endsWith("version.txt") ? 200 : 404, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        s_srv.start();
        // Sends plain HTTP connections to the local server acting as a proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(s_srv.getAddress().getPort()));
    }

    @AfterClass
    public static void tearDown() {
        s_srv.stop(0);
    }

    @Test
    public void latestVersionIsNewerBuildOrMinusOne() throws Exception {
        s_answer = "3001\n";
        assertEquals(3001, UpdateCheck.getLatestUpdateVersion());
        // The check must ask for version.txt with this query. An answer equal to build 2963 must
        // then give -1.
        assertTrue(s_asked, s_asked.endsWith("version.txt?v=2963&b=release"));
        s_answer = "2963\n";
        assertEquals(-1, UpdateCheck.getLatestUpdateVersion());
    }

    @Test
    public void notifiersLogAndWriteGetDownVersion() throws Exception {
        List<String> log = TestSupport.captureLog();
        new LogUpdateNotifier().updateAvailable(3001, false);
        assertTrue(log.toString(), log.contains("   Latest Build : 3001"));
        new GetDownNotifier().updateAvailable(3001, false);
        assertEquals("3001", new String(Files.readAllBytes(new File(s_appDir, "version.txt").toPath()),
                StandardCharsets.UTF_8));
    }

    @Test
    public void dotAppDirWritesGetDownVersionInWorkingDir() throws Exception {
        File ver = new File("version.txt");
        System.setProperty("appdir", ".");
        try {
            new GetDownNotifier().updateAvailable(3002, false);
            assertEquals("3002", new String(Files.readAllBytes(ver.toPath()), StandardCharsets.UTF_8));
        } finally {
            // Restored and cleaned up in finally, so later tests write into the temp appdir again
            // and the working directory is left as it was.
            System.setProperty("appdir", s_appDir.getAbsolutePath());
            ver.delete();
        }
    }

    @Test
    public void firstRunOfNewBuildCleansOldJarsAndRecordsIt() throws Exception {
        File oldJar = TestSupport.write(new File(s_appDir, "lib/jetty-6.1.19.jar"), "old");
        File keep = TestSupport.write(new File(s_appDir, "lib/keep.jar"), "new");
        // The config holds no last.version yet, so this call counts as the first run of the build.
        // Only the old Jetty jar is expected to go.
        UpdateCheck.startUpdateThread();
        assertFalse(oldJar.exists());
        assertTrue(keep.exists());
        String props = new String(Files.readAllBytes(new File(s_cfg, "shelfserver.properties").toPath()),
                StandardCharsets.ISO_8859_1);
        assertTrue(props, props.contains("last.version=2963"));

        // The same build again, or an update from a build past 2380, cleans nothing.
        TestSupport.write(oldJar, "old");
        // last.version now reads 2963, so running the same build removes nothing.
        UpdateCheck.startUpdateThread();
        ShelfConfiguration.getInstance().setLastVersionRun(2500);
        UpdateCheck.startUpdateThread();
        assertTrue(oldJar.exists());
    }
}
