/*
 * Starts one server with no password over three shelves. Books has mixed content: a text book
 * whose .meta file names a cover, a dictionary folder, a link file, a zip, a nested folder, and
 * names containing "&". Many holds 120 text files and Few holds 30. Tests call FileList,
 * DirectorySize, ShelfName.xml and the instant endpoint i, and check the XML replies by substring.
 * One test edits a row in the SQLite cache.db inside the config folder to show that a second
 * listing reads the cache. The list and status helpers build FileList URLs from a path plus extra
 * query text.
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
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sybelix.shelfserver.TestSupport;

/**
 * FileList, DirectorySize and public access through a running server with no password.
 */
public class FileListServletTest {

    /**
     * Config folder returned by TestSupport.configure; the cache test opens cache.db inside it.
     */
    private static File s_cfg;
    private static File s_books;
    /**
     * Kept apart from s_base because one test opens a raw socket to this port.
     */
    private static int s_port;
    private static String s_base;

    @BeforeClass
    public static void setUp() throws Exception {
        File root = Files.createTempDirectory("shelves").toFile();
        s_books = new File(root, "Books");
        File many = new File(root, "Many");
        File few = new File(root, "Few");
        // Writes b000.txt to b119.txt into Many and c000.txt to c029.txt into Few; the paging test
        // expects b100.txt at idx 100 and b119.txt at idx 119.
        for (int i = 0; i < 120; i++) {
            write(new File(many, String.format("b%03d.txt", i)), "x");
            if (i < 30) {
                write(new File(few, String.format("c%03d.txt", i)), "x");
            }
        }
        write(new File(s_books, "Moby_Dick.txt"), "Call me Ishmael.");
        // Three bytes starting FF D8. The .meta file names it as the cover, and the listing must
        // show it only as the book's cover and thumb.
        write(new File(s_books, "Moby_Dick.jpg"), new byte[] {(byte) 0xFF, (byte) 0xD8, 0});
        Properties meta = new Properties();
        meta.setProperty("title", "The Whale");
        meta.setProperty("author", "Herman Melville");
        meta.setProperty("cover", "Moby_Dick.jpg");
        // storeToXML writes the properties in XML form; title, author and cover are expected on
        // the Moby_Dick.txt entry.
        try (OutputStream os = new FileOutputStream(new File(s_books, "Moby_Dick.meta"))) {
            meta.storeToXML(os, null);
        }
        write(new File(s_books, "Plain.txt"), "plain");
        new File(s_books, "A&B").mkdirs();
        // The bookname line in d.ifo is expected as the bundle's dc:title, and the 5-byte d.idx as
        // item-size 5.
        write(new File(s_books, "D&Co/d.ifo"), "StarDict's dict ifo file\nversion=2.4.2\nbookname=My Dictionary\n");
        write(new File(s_books, "D&Co/d.idx"), "12345");
        write(new File(s_books, "D&Co/d.dict"), "1234567");
        write(new File(s_books, "site.sslink"), "URL=http://127.0.0.1/x\nTitle=My Site\n");
        // One 6-byte entry, expected as folder "pack.zip!" and inside it as inner.txt.pdb with
        // size 6.
        try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(s_books, "pack.zip")))) {
            zos.putNextEntry(new ZipEntry("inner.txt"));
            zos.write("inside".getBytes(StandardCharsets.UTF_8));
        }
        // 10 bytes plus 5 bytes in a subfolder, so DirectorySize must report size 15 and count 2.
        write(new File(s_books, "Sized/a.txt"), "0123456789");
        write(new File(s_books, "Sized/sub/b.txt"), "01234");

        s_cfg = TestSupport.configure("shelf.name.1=Books", "shelf.path.1=" + s_books,
                "shelf.name.2=Many", "shelf.path.2=" + many, "shelf.name.3=Few", "shelf.path.3=" + few);
        s_port = TestSupport.startServer();
        s_base = "http://127.0.0.1:" + s_port;
    }

    /**
     * Fails the test unless the status is 200. p_extra is appended raw, so it must start with "&"
     * when not empty.
     */
    private static String list(String p_path, String p_extra) throws Exception {
        TestSupport.Response r = get(s_base + "/FileList?p=" + hex(p_path) + p_extra);
        assertEquals(200, r.status);
        return r.text();
    }

    /**
     * Returns only the status, for requests that are expected to fail.
     */
    private static int status(String p_path, String p_extra) throws Exception {
        return get(s_base + "/FileList?p=" + hex(p_path) + p_extra).status;
    }

    @Test
    public void lastPageIsTheNumberOfTheLastPage() throws Exception {
        // The asserts imply 50 entries per page and zero-based pages. For 120 files, pages 0 and 1
        // hold idx 0 to 99 and page 2 holds 100 to 119, so lastpage is 2. For 30 files, lastpage
        // is 0.
        String s = list("/Many", "");
        assertTrue(s, s.contains("<count>120</count><page>0</page><lastpage>2</lastpage>"));
        s = list("/Many", "&pg=2");
        assertEquals(20, s.split("<file>").length - 1);
        assertTrue(s, s.contains("<idx>100</idx><kind>Plain Text</kind><name>b100.txt.pdb</name>"));
        assertTrue(s, s.contains("<idx>119</idx><kind>Plain Text</kind><name>b119.txt.pdb</name>"));
        // A page past lastpage is expected to answer 500.
        assertEquals(500, status("/Many", "&pg=3"));
        assertTrue(list("/Few", "").contains("<count>30</count><page>0</page><lastpage>0</lastpage>"));
        assertEquals(500, status("/Few", "&pg=1"));
    }

    @Test
    public void pathAndFilterAreEscapedOnce() throws Exception {
        // Both values arrive hex-encoded; the reply must escape "&" exactly once, as "&amp;",
        // never as "&amp;amp;".
        String s = list("/Books/A&B", "&f=" + hex("x&y"));
        assertTrue(s, s.contains("<path>/Books/A&amp;B</path>"));
        assertTrue(s, s.contains("<filter>x&amp;y</filter>"));
    }

    @Test
    public void clientPausingWhileSendingGetsAnAnswer() throws Exception {
        // Sends the request line, waits 1.5 s, then sends the headers. The server must keep
        // reading a request that arrives in parts. "Connection: close" asks it to end the
        // connection after replying.
        try (Socket sock = new Socket("127.0.0.1", s_port)) {
            OutputStream os = sock.getOutputStream();
            os.write("GET /ShelfName.xml HTTP/1.1\r\n".getBytes(StandardCharsets.US_ASCII));
            os.flush();
            Thread.sleep(1500);
            os.write("Host: 127.0.0.1\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            os.flush();
            InputStream is = sock.getInputStream();
            // ISO-8859-1 maps each byte to one char, so the status line can be checked whatever
            // bytes the body holds.
            String s = new String(TestSupport.readAll(is), StandardCharsets.ISO_8859_1);
            assertTrue(s, s.startsWith("HTTP/1.1 200"));
        }
    }

    @Test
    public void rootListsShelvesAndInstantBooks() throws Exception {
        // With no p parameter, the root is listed.
        String s = get(s_base + "/FileList").text();
        assertTrue(s, s.contains("<path>/</path>"));
        // Four entries: the three configured shelves plus _InstantBooks_.
        assertTrue(s, s.contains("<count>4</count>"));
        assertTrue(s, s.contains("<kind>Folder</kind><name>Books</name>"));
        assertTrue(s, s.contains("<kind>Folder</kind><name>_InstantBooks_</name><dc:title>_InstantBooks_</dc:title>"));
        assertTrue(s, s.contains("<recursivedl>false</recursivedl>"));
    }

    @Test
    public void folderListsBooksBundlesLinksAndArchives() throws Exception {
        // pg=-1 is echoed back as page -1. Count 7 is the nine entries in Books minus
        // Moby_Dick.jpg and Moby_Dick.meta, which the asserts below show are not listed.
        String s = list("/Books", "&pg=-1");
        assertTrue(s, s.contains("<count>7</count><page>-1</page><lastpage>0</lastpage>"));
        // 16 bytes: the listed size is the text file's length.
        int size = "Call me Ishmael.".length();
        assertTrue(s, s.contains("<kind>Plain Text</kind><name>Moby_Dick.txt.pdb</name><size>" + size
                + "</size><dc:title>The Whale</dc:title><dc:author>Herman Melville</dc:author>"
                + "<cover>Moby_Dick.jpg</cover><thumb>Moby_Dick.jpg</thumb>"));
        assertFalse(s, s.contains("<name>Moby_Dick.jpg</name>"));
        assertFalse(s, s.contains("Moby_Dick.meta</name>"));
        // The D&Co folder is listed as one bundle named D&Co.dict at idx 1, with its files as
        // bundle items.
        assertTrue(s, s.contains("<bundle><idx>1</idx><kind>StarDict Dictionary</kind><name>D&amp;Co.dict</name>"
                + "<save-name>D&amp;Co.dict</save-name><bundle-contents>"));
        assertTrue(s, s.contains("<bundle-item><item-name>d.idx</item-name><item-size>5</item-size></bundle-item>"));
        assertTrue(s, s.contains("<dc:title>My Dictionary</dc:title>"));
        assertTrue(s, s.contains("<link><idx>2</idx><name>My Site</name><url>http://127.0.0.1/x</url>"));
        assertTrue(s, s.contains("<kind>Folder</kind><name>pack.zip!</name>"));

        // The trailing "!" addresses the inside of the zip as a folder.
        s = list("/Books/pack.zip!", "");
        assertTrue(s, s.contains("<count>1</count>"));
        assertTrue(s, s.contains("<name>inner.txt.pdb</name><size>6</size>"));
        assertEquals(404, status("/Books/Nope", ""));
    }

    @Test
    public void filterMatchesNames() throws Exception {
        // "moby" matches Moby_Dick despite the case difference. "whale" appears only in the .meta
        // title and finds nothing, because this server has no metadata search.
        String s = list("/Books", "&f=" + hex("moby"));
        assertTrue(s, s.contains("<count>1</count>"));
        assertTrue(s, s.contains("<name>Moby_Dick.txt.pdb</name>"));
        assertFalse(s, list("/Books", "&f=" + hex("whale")).contains("Moby"));
    }

    @Test
    public void secondListingUsesTheCache() throws Exception {
        // Plain.txt has no .meta, so its title is the file name; this first listing is expected to
        // store its metadata in cache.db.
        assertTrue(list("/Books", "").contains("<dc:title>Plain.txt</dc:title>"));
        // Rows are matched on the end of the stored path, since the folder prefix is the temp
        // path.
        try (Connection c = DriverManager.getConnection("jdbc:sqlite:" + new File(s_cfg, "cache.db"))) {
            PreparedStatement st = c.prepareStatement("SELECT metadata FROM files WHERE path LIKE ?");
            st.setString(1, "%/Books/Plain.txt");
            ResultSet rs = st.executeQuery();
            assertTrue(rs.next());
            assertTrue(rs.getString(1), rs.getString(1).contains("Plain.txt"));
            st = c.prepareStatement("UPDATE files SET metadata = ? WHERE path LIKE ?");
            // Only the stored metadata changes; if the next listing re-read the file, the title
            // would be Plain.txt again.
            st.setString(1, rs.getString(1).replace(">Plain.txt<", ">From Cache<"));
            st.setString(2, "%/Books/Plain.txt");
            assertEquals(1, st.executeUpdate());
        }
        assertTrue(list("/Books", "").contains("<dc:title>From Cache</dc:title>"));
    }

    @Test
    public void directorySizeCountsSubfolders() throws Exception {
        // 15 bytes in 2 files, including b.txt in the sub folder.
        String s = get(s_base + "/DirectorySize?p=" + hex("/Books/Sized")).text();
        assertTrue(s, s.contains("<size>15</size><count>2</count>"));
    }

    @Test
    public void publicServerListsWithoutKeyButInstantWantsOne() throws Exception {
        // FileList needs no key on this server, but i answers 403 both without sk and with
        // sk=PUBLIC.
        assertTrue(get(s_base + "/FileList?p=" + hex("/Few")).text().contains("<count>30</count>"));
        String s = get(s_base + "/i?a=http%3A%2F%2F127.0.0.1%2F").text();
        assertTrue(s, s.contains("<action>/ERROR</action><status>403</status>"));
        s = get(s_base + "/i?sk=PUBLIC&a=http%3A%2F%2F127.0.0.1%2F").text();
        assertTrue(s, s.contains("<action>/ERROR</action><status>403</status>"));
    }
}
