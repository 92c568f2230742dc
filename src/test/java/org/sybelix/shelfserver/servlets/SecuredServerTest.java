/*
 * Starts a server whose shelf needs the key Key42, with the request log and metadata search turned
 * on. The shelf holds two text files, one of which has a .meta title. Tests check which pages
 * answer without a key, that a missing or partial key gets the 403 error XML, that the filter
 * matches metadata titles, and that a request leaves a log line.
 */
package org.sybelix.shelfserver.servlets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.sybelix.shelfserver.TestSupport.get;
import static org.sybelix.shelfserver.TestSupport.hex;
import static org.sybelix.shelfserver.TestSupport.write;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sybelix.shelfserver.TestSupport;

/**
 * A server with a password, the request log and metadata search turned on.
 */
public class SecuredServerTest {

    /**
     * Part of the error XML body for refused requests; the 403 is reported inside the XML.
     */
    private static final String DENIED = "<action>/ERROR</action><status>403</status>";

    private static String s_base;

    @BeforeClass
    public static void setUp() throws Exception {
        File books = Files.createTempDirectory("shelves").toFile();
        write(new File(books, "Moby_Dick.txt"), "Call me Ishmael.");
        write(new File(books, "Other.txt"), "other");
        Properties meta = new Properties();
        meta.setProperty("title", "The Whale");
        try (OutputStream os = new FileOutputStream(new File(books, "Moby_Dick.meta"))) {
            meta.storeToXML(os, null);
        }
        TestSupport.configure("shelf.name.1=Books", "shelf.path.1=" + books, "shelf.password=Key42",
                "shelf.request.log=true", "shelf.search.metadata=true");
        s_base = "http://127.0.0.1:" + TestSupport.startServer();
    }

    @Test
    public void fileListWantsTheKeyButWelcomeAndNameDoNot() throws Exception {
        assertTrue(get(s_base + "/").text().contains("<h1>Welcome!</h1>"));
        String s = get(s_base + "/ShelfName.xml").text();
        assertTrue(s, s.contains("<password-required>true</password-required>"));
        String sList = s_base + "/FileList?p=" + hex("/Books");
        assertTrue(get(sList).text().contains(DENIED));
        // "Key4" is a prefix of the password, so the key must match in full.
        assertTrue(get(sList + "&sk=Key4").text().contains(DENIED));
        s = get(sList + "&sk=Key42").text();
        assertFalse(s, s.contains(DENIED));
        assertTrue(s, s.contains("<path>/Books</path>"));
        // Two books; Moby_Dick.meta is not counted as one.
        assertTrue(s, s.contains("<count>2</count>"));
    }

    @Test
    public void filterMatchesTitlesWhenMetadataSearchIsOn() throws Exception {
        // "whale" occurs only in the .meta title, so this match relies on shelf.search.metadata.
        String s = get(s_base + "/FileList?sk=Key42&p=" + hex("/Books") + "&f=" + hex("whale")).text();
        assertTrue(s, s.contains("<count>1</count>"));
        assertTrue(s, s.contains("<name>Moby_Dick.txt.pdb</name>"));
    }

    @Test
    public void eachRequestIsLogged() throws Exception {
        List<String> log = TestSupport.captureLog();
        String sQuery = "p=" + hex("/Books") + "&sk=Key42";
        get(s_base + "/DirectorySize?" + sQuery);
        String sWanted = " - GET /DirectorySize?" + sQuery + " (/Books)";
        // The log line may appear after the reply, so the log is polled up to 50 times at 100 ms,
        // about 5 s in all.
        for (int i = 0; i < 50 && found(log, sWanted) == null; i++) {
            Thread.sleep(100);
        }
        String sLine = found(log, sWanted);
        // The line must be digits, then " - ", then the request and the shelf path in brackets.
        assertTrue(String.valueOf(log), sLine != null && sLine.matches("\\d+ - .*"));
    }

    private static String found(List<String> p_log, String p_end) {
        // Iterates over a copy, so a line added to the log meanwhile does not disturb the loop.
        for (String s : new ArrayList<String>(p_log)) {
            if (s.endsWith(p_end)) {
                return s;
            }
        }
        return null;
    }
}
