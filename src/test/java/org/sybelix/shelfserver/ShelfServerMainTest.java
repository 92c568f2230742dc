/*
 * Starts the server through the same entry point main uses, with a server name and password set,
 * then requests the welcome page, ShelfName.xml and the logo. It checks that the name and the
 * password-required flag appear in ShelfName.xml. It also checks that the logo, requested by a
 * reserved path, is byte for byte the Icon.png resource.
 */
package org.sybelix.shelfserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Starts the real server the way main does and checks the pages a reading app asks for first.
 */
public class ShelfServerMainTest {

    private static String s_base;

    @BeforeClass
    public static void start() throws Exception {
        File cfg = TestSupport.configure("shelf.servername=Test Shelf", "shelf.password=abc123",
                "disable.update.check=true");
        // Creates a books folder inside the config dir before the server starts.
        new File(cfg, "books").mkdirs();
        s_base = "http://127.0.0.1:" + TestSupport.startServer();
    }

    @Test
    public void servesWelcomeShelfNameAndLogo() throws Exception {
        TestSupport.Response welcome = TestSupport.get(s_base + "/");
        assertEquals(200, welcome.status);
        assertTrue(welcome.text().contains("<h1>Welcome!</h1>"));

        String name = TestSupport.get(s_base + "/ShelfName.xml").text();
        assertTrue(name, name.contains("<name>Test Shelf</name>"));
        assertTrue(name, name.contains("<password-required>true</password-required>"));

        TestSupport.Response logo = TestSupport.get(s_base + "/FileSend?p="
                + TestSupport.hex("/##ShelfServerLogo##"));
        assertEquals(200, logo.status);
        try (InputStream is = ShelfServerMainTest.class.getResourceAsStream("/Icon.png")) {
            assertArrayEquals(TestSupport.readAll(is), logo.body);
        }
    }
}
