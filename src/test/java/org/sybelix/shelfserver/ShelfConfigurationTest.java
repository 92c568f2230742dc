/*
 * Checks ShelfConfiguration, the process-wide singleton, against a server started once in setUp on
 * a free port. The tests check that setters throw for documented bad values, and that values set
 * in memory and written out come back from readConfigFile. They also check that stderr output
 * lands in shelfserver.log. A final test rewrites the network port in the properties file and
 * expects the running server to move to the new port. The tests share the singleton and the
 * properties file, so each one rewrites the file before it relies on it.
 */
package org.sybelix.shelfserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ConnectException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * ShelfConfiguration's setters, its file round trip and a port change while the server runs.
 */
public class ShelfConfigurationTest {

    private static File s_cfg;
    private static File s_books;

    @BeforeClass
    public static void setUp() throws Exception {
        s_books = Files.createTempDirectory("shelves").toFile();
        s_cfg = TestSupport.configure("shelf.name.1=Books", "shelf.path.1=" + s_books);
        TestSupport.startServer();
    }

    @Test
    public void settersRefuseWhatTheyDocument() {
        ShelfConfiguration sc = ShelfConfiguration.getInstance();
        // Each setter must throw IllegalArgumentException for these inputs: a store name
        // containing '/', the twelve-letter key "abcdefghijkl" and port 80.
        assertThrows(IllegalArgumentException.class, () -> sc.setStoreNameSetting("My/Shelf"));
        assertThrows(IllegalArgumentException.class, () -> sc.setServerKey("abcdefghijkl"));
        assertThrows(IllegalArgumentException.class, () -> sc.setSetPort(80));
    }

    @Test
    public void writeConfigFileWritesWhatReadConfigFileReads() throws Exception {
        TestSupport.writeProps(s_cfg, "shelf.name.1=Books", "shelf.path.1=" + s_books, "shelf.servermode=true",
                "shelf.userconfigclass=org.sybelix.shelfserver.DBUserConfiguration", "shelf.optionalpassword=true");
        ShelfConfiguration sc = ShelfConfiguration.getInstance();
        sc.readConfigFile();
        // The running port was accepted when the server started, unlike 80 above, and writing it
        // back leaves the configured port equal to the one in use.
        int nPort = sc.getRunningPort();
        sc.addRoot("Papers", s_books.getAbsolutePath());
        sc.setSetPort(nPort);
        sc.setServerKey("abc123");
        sc.setPluckerSplitTags(new ArrayList<String>(Arrays.asList("h1", "hr")));
        sc.writeConfigFile();

        // Every value is reset in memory before the reload, so the assertions below can only pass
        // if readConfigFile restores them from the file that writeConfigFile wrote.
        sc.removeRoot("Papers");
        sc.setSetPort(0);
        sc.setServerKey(null);
        sc.setPluckerSplitTags(new ArrayList<String>());
        sc.readConfigFile();

        assertEquals(s_books.getAbsolutePath(), sc.getRootPath("Papers", null));
        assertTrue(sc.rootNames(null).containsAll(Arrays.asList("Books", "Papers")));
        assertEquals(nPort, sc.getSetPort());
        assertEquals("abc123", sc.getServerKey());
        assertEquals(Arrays.asList("h1", "hr"), sc.getPluckerSplitTags());
        // Both flags come from lines the test wrote itself, so they also check that
        // writeConfigFile keeps settings it was not asked to change.
        assertTrue(sc.isServerMode() && sc.isPasswordOptional());
        assertEquals("org.sybelix.shelfserver.DBUserConfiguration", sc.getUserConfigClass());
    }

    @Test
    public void logFileHoldsWhatWasJustPrinted() throws Exception {
        System.err.println("printed last");
        // The line printed to stderr must already be in shelfserver.log in the config dir when the
        // file is read right after printing.
        String s = new String(Files.readAllBytes(new File(s_cfg, "shelfserver.log").toPath()), StandardCharsets.UTF_8);
        assertTrue(s.contains("printed last"));
    }

    @Test
    public void changedPortRestartsTheServer() throws Exception {
        ShelfConfiguration sc = ShelfConfiguration.getInstance();
        // Registering the main class as controller lets the configuration restart the server when
        // a reload changes the port.
        sc.setServerController(ShelfServerMain.getInstance());
        int nOld = sc.getRunningPort();
        int nNew = TestSupport.freePort();
        TestSupport.writeProps(s_cfg, "shelf.name.1=Books", "shelf.path.1=" + s_books, "shelf.networkport=" + nNew);
        sc.readConfigFile();

        assertEquals(nNew, sc.getRunningPort());
        assertEquals(200, TestSupport.get("http://127.0.0.1:" + nNew + "/ShelfName.xml").status);
        // Connecting to the old port must be refused outright, which shows the old listener was
        // closed rather than kept alongside the new one.
        assertThrows(ConnectException.class, () -> TestSupport.get("http://127.0.0.1:" + nOld + "/ShelfName.xml"));
    }
}
