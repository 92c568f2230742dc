/*
 * Runs the shelf web app in server mode against a local MariaDB, where the user table supplies
 * logins and own shelves and an audit table records instant-book creation. setUp rebuilds both
 * tables from the project's schema file and inserts one user whose own folder holds a single book.
 * It then writes the server properties, starts the web app and starts a one-page HTTP server for
 * instant books to fetch. The tests read the shared static state: the config dir, the property
 * lines and both servers. The last test swaps the database URL in the properties file and restores
 * it afterwards.
 */
package org.sybelix.shelfserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Collections;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mortbay.jetty.Server;
import org.sybelix.shelfserver.util.UrlFileManager;

/**
 * Server mode with DBUserConfiguration and the database audit log in the web app, against the
 * local MariaDB (tables made from src/main/sql/schema.sql).
 */
public class DatabaseServerModeTest {

    /**
     * JDBC URL of the local test database; setUp adds allowMultiQueries so that the whole schema
     * file can run in one execute call.
     */
    private static final String DB = "jdbc:mariadb://127.0.0.1:3306/test";
    /**
     * Exact body a refused request returns; tests compare against it with equals, so any change in
     * whitespace or markup breaks them.
     */
    private static final String DENIED = "<response><action>/ERROR</action><status>403</status></response>";

    private static File s_cfg;
    /**
     * Kept so unreachableDatabaseAbortsInstantBook can clone the lines and restore them; that test
     * replaces the last element, so the database URL must stay last.
     */
    private static String[] s_props;
    private static String s_base;
    private static HttpServer s_web;
    private static Server s_server;

    @BeforeClass
    public static void setUp() throws Exception {
        // Two folders: the shared shelf Books holds other.txt and the user's own folder holds
        // mine.txt, so a listing of the own shelf can show which folder it came from.
        File books = Files.createTempDirectory("books").toFile();
        TestSupport.write(new File(books, "other.txt"), "other");
        File mine = Files.createTempDirectory("ann").toFile();
        TestSupport.write(new File(mine, "mine.txt"), "my own book");
        try (Connection c = DriverManager.getConnection(DB + "?allowMultiQueries=true", "root", "")) {
            // Dropping both tables first gives each run only the one inserted user and an empty
            // audit log, which the single-row check in instantBookIsAudited relies on.
            c.createStatement().execute("DROP TABLE IF EXISTS users, instant_accesslog");
            c.createStatement().execute(new String(Files.readAllBytes(new File("src/main/sql/schema.sql").toPath()),
                    StandardCharsets.UTF_8));
            PreparedStatement st = c.prepareStatement("INSERT INTO users (username, password, directory) VALUES (?, ?, ?)");
            st.setString(1, "ann");
            // The stored password has a capital S; passwordMustMatchExactly sends variants that
            // differ only in case or by a trailing space.
            st.setString(2, "Secret");
            st.setString(3, mine.getAbsolutePath() + "/");
            st.executeUpdate();
        }
        s_props = new String[] {"shelf.servermode=true", "shelf.userconfigclass=org.sybelix.shelfserver.DBUserConfiguration",
            "shelf.password=KEY", "shelf.name.1=Books", "shelf.path.1=" + books.getAbsolutePath(),
            "shelf.db.user=root", "shelf.db.password=", "shelf.db.url=" + DB};
        s_cfg = TestSupport.configure(s_props);
        int port = TestSupport.freePort();
        s_server = TestSupport.startWebApps(port);
        s_base = "http://127.0.0.1:" + port + "/shelfserver";
        // Page the instant-book request fetches; the helper server takes a random free port, which
        // the tests read back from s_web.
        s_web = TestSupport.serve(Collections.singletonMap("/p.html",
                "<html><head><title>Page</title></head><body><p>Hi</p></body></html>".getBytes(StandardCharsets.UTF_8)));
    }

    @AfterClass
    public static void tearDown() throws Exception {
        s_web.stop(0);
        s_server.stop();
    }

    @Test
    public void userListsOwnShelfFirst() throws Exception {
        String root = TestSupport.get(s_base + "/FileList?u=ann&sk=Secret").text();
        // The first name element in the root listing must be the user's own shelf, so the own
        // shelf comes ahead of the configured Books shelf.
        Matcher m = Pattern.compile("<name>([^<]*)</name>").matcher(root);
        assertTrue(root, m.find());
        assertEquals(IUserConfiguration.MY_SHELF_NAME, m.group(1));
        assertTrue(root, root.contains("<name>Books</name>"));
        // p carries the hex form of "/" plus the own shelf name, the same encoding the reading app
        // sends.
        String own = TestSupport.get(s_base + "/FileList?u=ann&sk=Secret&p="
                + TestSupport.hex("/" + IUserConfiguration.MY_SHELF_NAME)).text();
        assertTrue(own, own.contains("mine") && !own.contains("other"));
    }

    @Test
    public void passwordMustMatchExactly() throws Exception {
        assertEquals(DENIED, TestSupport.get(s_base + "/FileList?u=ann&sk=secret").text());
        // %20 decodes to a space, so this sends "Secret " with a trailing blank, which must be
        // refused like the lower-case variant.
        assertEquals(DENIED, TestSupport.get(s_base + "/FileList?u=ann&sk=Secret%20").text());
    }

    @Test
    public void instantBookIsAudited() throws Exception {
        String url = "http://127.0.0.1:" + s_web.getAddress().getPort() + "/p.html";
        TestSupport.Response r = TestSupport.get(s_base + "/i?u=ann&sk=Secret&a=" + url);
        assertTrue(r.text(), r.text().contains("InstantBook Created"));
        assertTrue(instantBookFor(url));
        try (Connection c = DriverManager.getConnection(DB, "root", "")) {
            PreparedStatement st = c.prepareStatement("SELECT action, username, remote_address, access_date"
                    + " FROM instant_accesslog WHERE url = ?");
            st.setString(1, url);
            ResultSet rs = st.executeQuery();
            // After the first row, !rs.next() checks that this URL produced exactly one audit row,
            // with a timestamp set.
            assertTrue(rs.next());
            assertEquals("InstantBookCreation", rs.getString(1));
            assertEquals("ann", rs.getString(2));
            assertEquals("127.0.0.1", rs.getString(3));
            assertTrue(rs.getTimestamp(4) != null && !rs.next());
        }
    }

    @Test
    public void unreachableDatabaseAbortsInstantBook() throws Exception {
        // freePort closes its socket before returning, so nothing listens on this port and a JDBC
        // connection to it fails.
        int closed = TestSupport.freePort();
        String[] props = s_props.clone();
        // The last property line is the database URL, so only the database moves and the rest of
        // the configuration stays as setUp wrote it.
        props[props.length - 1] = "shelf.db.url=jdbc:mariadb://127.0.0.1:" + closed + "/test";
        TestSupport.writeProps(s_cfg, props);
        try {
            // The "?down" query makes this URL differ from the one in instantBookIsAudited;
            // because instantBookFor matches the whole "URL=...\r\n" line, a book left by that
            // test, run in any order, cannot satisfy or spoil this check.
            String url = "http://127.0.0.1:" + s_web.getAddress().getPort() + "/p.html?down";
            // Authenticates with the server key KEY instead of the user's password, and sends '?'
            // as %3F so that it stays inside the a parameter's value.
            TestSupport.Response r = TestSupport.get(s_base + "/i?u=ann&sk=KEY&a=" + url.replace("?", "%3F"));
            assertEquals(500, r.status);
            assertTrue(r.text(), r.text().contains("Auditing failed"));
            // A failed audit must leave no instant book behind, not only return 500.
            assertTrue(!instantBookFor(url));
        } finally {
            // Restoring the original lines in finally keeps a failed assertion from leaving the
            // other tests pointed at the closed port.
            TestSupport.writeProps(s_cfg, s_props);
        }
    }

    private static boolean instantBookFor(String p_url) throws Exception {
        // Instant books are files in the folder named by INSTANTBOOK_ROOT_NAME inside the config
        // dir; each one is scanned for a line "URL=" + address ending in CRLF.
        File[] files = new File(s_cfg, UrlFileManager.INSTANTBOOK_ROOT_NAME).listFiles();
        for (File f : files) {
            if (new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8).contains("URL=" + p_url + "\r\n")) {
                return true;
            }
        }
        return false;
    }
}
