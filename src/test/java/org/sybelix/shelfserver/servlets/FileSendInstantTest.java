/*
 * Starts a server with the key KEY1 over a temp shelf holding a PNG, a 3000-byte .mobi, a
 * generated EPUB, text, RTF, a Word sample and an .info file. It also starts a small JDK
 * HttpServer serving one HTML page for the instant-book tests. Most requests go through send,
 * which adds the key. Replies are compared byte for byte, after gzip or deflate decoding, or
 * parsed with PdbReader for name, type, creator and text. The instant tests read the .url file
 * written under the config folder and the log captured by TestSupport. tearDown stops only the
 * page server.
 */
package org.sybelix.shelfserver.servlets;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sybelix.shelfserver.PdbReader;
import org.sybelix.shelfserver.TestSupport;
import org.sybelix.shelfserver.TestSupport.Response;
import org.sybelix.shelfserver.cleansing.finders.minimal.EPubResourceFinder;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Validator;

/**
 * FileSend and InstantBooks through the running server.
 */
public class FileSendInstantTest {

    /**
     * Given to configure as shelf.password and appended as sk by send and by the instant requests.
     */
    private static final String KEY = "KEY1";
    private static File s_cfg;
    private static File s_shelf;
    private static String s_base;
    /**
     * Serves the page that the instant tests fetch; stopped in tearDown.
     */
    private static HttpServer s_web;
    /**
     * Full URL of that page, passed URL-encoded as the a parameter of /i.
     */
    private static String s_page;

    @BeforeClass
    public static void setUp() throws Exception {
        s_shelf = Files.createTempDirectory("shelf").toFile();
        s_cfg = TestSupport.configure("shelf.name.1=Books", "shelf.path.1=" + s_shelf.getAbsolutePath(),
                "shelf.password=" + KEY);
        TestSupport.write(new File(s_shelf, "pic.png"), resource("/Icon.png"));
        // Fills the bytes with a fixed pattern, so the byte-for-byte and decompression checks
        // compare against known content; .mobi is expected to be streamed unchanged.
        byte[] mobi = new byte[3000];
        for (int i = 0; i < mobi.length; i++) {
            mobi[i] = (byte) (i * 7);
        }
        TestSupport.write(new File(s_shelf, "book.mobi"), mobi);
        TestSupport.write(new File(s_shelf, "tiny.epub"), epub());
        TestSupport.write(new File(s_shelf, "note.txt"), "Plain text words\n");
        TestSupport.write(new File(s_shelf, "styled.rtf"), "{\\rtf1\\ansi {\\b Rich} text words\\par}");
        TestSupport.write(new File(s_shelf, "sample.doc"), resource("/sample.doc"));
        TestSupport.write(new File(s_shelf, "about.info"), "Info file words\n");
        // Maps one path to the page bytes; its title "Local Page" is what the instant tests expect
        // as the book title.
        s_web = TestSupport.serve(Map.of("/p.html", ("<html><head><title>Local Page</title></head>"
                + "<body><p>Instant page words</p></body></html>").getBytes(StandardCharsets.UTF_8)));
        s_page = "http://127.0.0.1:" + s_web.getAddress().getPort() + "/p.html";
        s_base = "http://127.0.0.1:" + TestSupport.startServer();
    }

    @AfterClass
    public static void tearDown() {
        s_web.stop(0);
    }

    /**
     * Reads a test resource from the classpath into bytes.
     */
    private static byte[] resource(String p_name) throws Exception {
        return TestSupport.readAll(FileSendInstantTest.class.getResourceAsStream(p_name));
    }

    /**
     * Builds an EPUB in memory. container.xml points at OEBPS/content.opf, whose dc:title "Tiny
     * Epub" and single chapter c1.xhtml are checked after conversion.
     */
    private static byte[] epub() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            entry(zos, "META-INF/container.xml", "<?xml version=\"1.0\"?><container version=\"1.0\" "
                    + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles><rootfile "
                    + "full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                    + "</rootfiles></container>");
            entry(zos, "OEBPS/content.opf", "<?xml version=\"1.0\"?><package xmlns=\"http://www.idpf.org/2007/opf\" "
                    + "version=\"2.0\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>Tiny "
                    + "Epub</dc:title></metadata><manifest><item id=\"c1\" href=\"c1.xhtml\" "
                    + "media-type=\"application/xhtml+xml\"/></manifest></package>");
            entry(zos, "OEBPS/c1.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?><html "
                    + "xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>c</title></head><body>"
                    + "<p>Epub chapter words</p></body></html>");
        }
        return bos.toByteArray();
    }

    /**
     * closeEntry ends each entry before the next putNextEntry starts one.
     */
    private static void entry(ZipOutputStream p_zos, String p_name, String p_text) throws Exception {
        p_zos.putNextEntry(new ZipEntry(p_name));
        p_zos.write(p_text.getBytes(StandardCharsets.UTF_8));
        p_zos.closeEntry();
    }

    /**
     * The varargs go to TestSupport.get as extra headers, written as name then value, as in
     * "Accept-Encoding", "gzip, deflate".
     */
    private static Response send(String p_path, String... p_headers) throws Exception {
        return TestSupport.get(s_base + "/FileSend?p=" + TestSupport.hex(p_path) + "&sk=" + KEY, p_headers);
    }

    /**
     * Read through the response's connection; getHeaderField returns null when the header is
     * absent.
     */
    private static String disposition(Response p_r) {
        return p_r.conn.getHeaderField("Content-Disposition");
    }

    @Test
    public void streamedFilesAreSentByteForByte() throws Exception {
        Response r = send("/Books/pic.png");
        assertArrayEquals(resource("/Icon.png"), r.body);
        assertEquals("attachment; filename=pic.png", disposition(r));

        byte[] mobi = Files.readAllBytes(new File(s_shelf, "book.mobi").toPath());
        assertArrayEquals(mobi, send("/Books/book.mobi").body);
        // With gzip and deflate both offered, gzip is expected. With deflate alone, the body must
        // be a zlib stream that InflaterInputStream decodes.
        r = send("/Books/book.mobi", "Accept-Encoding", "gzip, deflate");
        assertEquals("gzip", r.conn.getHeaderField("Content-Encoding"));
        assertArrayEquals(mobi, TestSupport.readAll(new GZIPInputStream(new ByteArrayInputStream(r.body))));
        r = send("/Books/book.mobi", "Accept-Encoding", "deflate");
        assertEquals("deflate", r.conn.getHeaderField("Content-Encoding"));
        assertArrayEquals(mobi, TestSupport.readAll(new InflaterInputStream(new ByteArrayInputStream(r.body))));
    }

    @Test
    public void epubIsSentAsIsToNewClients() throws Exception {
        // With sv=102 the EPUB is sent unchanged under its own name. Without sv, the same file is
        // converted and sent as tiny.pdb.
        Response r = TestSupport.get(s_base + "/FileSend?sv=102&p=" + TestSupport.hex("/Books/tiny.epub") + "&sk=" + KEY);
        assertArrayEquals(Files.readAllBytes(new File(s_shelf, "tiny.epub").toPath()), r.body);
        assertEquals("attachment; filename=tiny.epub", disposition(r));

        r = send("/Books/tiny.epub");
        assertEquals("attachment; filename=tiny.pdb", disposition(r));
        PdbReader pdb = PdbReader.read(r.body);
        assertEquals("Tiny Epub", pdb.getName().trim());
        assertTrue(pdb.getText(), pdb.getText().contains("Epub chapter words"));
    }

    @Test
    public void epubWithoutPackageAndLinkWithoutTitleAreListed() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        try (ZipOutputStream zos = new ZipOutputStream(bos)) {
            // The container names no package, yet the listing must still show the book.
            // EPubResourceFinder must then fall back to the file name "bare.epub".
            entry(zos, "META-INF/container.xml", "<container/>");
        }
        File epub = TestSupport.write(new File(s_shelf, "odd/bare.epub"), bos.toByteArray());
        // A shortcut with a URL but no Title line, which must still be listed as link.url.pdb.
        TestSupport.write(new File(s_shelf, "odd/link.url"), "[InternetShortcut]\r\nURL=http://127.0.0.1/x\r\n");
        String xml = TestSupport.get(s_base + "/FileList?p=" + TestSupport.hex("/Books/odd/") + "&sk=" + KEY).text();
        assertTrue(xml, xml.contains("<name>bare.epub.pdb</name>") && xml.contains("<name>link.url.pdb</name>"));
        assertEquals("bare.epub", new EPubResourceFinder(new ArchiveFile(epub.getAbsolutePath())).getName());
    }

    @Test
    public void documentsAreConvertedToPlucker() throws Exception {
        assertEquals("attachment; filename=note.pdb", disposition(send("/Books/note.txt")));
        // Each pair is a shelf file and a phrase expected in its converted text; the RTF group
        // "{\b Rich}" must come out as plain "Rich".
        String[][] cases = {{"note.txt", "Plain text words"}, {"styled.rtf", "Rich text words"},
            {"sample.doc", "Word paragraph one"}, {"about.info", "Info file words"}};
        for (String[] c : cases) {
            PdbReader pdb = PdbReader.read(send("/Books/" + c[0]).body);
            // Type and creator are joined, so both fields are checked at once.
            assertEquals("DataPlkr", pdb.getType() + pdb.getCreator());
            assertTrue(c[0] + ": " + pdb.getText(), pdb.getText().contains(c[1]));
        }
    }

    @Test
    public void missingOrUnconvertibleFileIsAnError() throws Exception {
        // 404 for a file not on the shelf; 500 for a .doc whose bytes are not a Word file.
        assertEquals(404, send("/Books/missing.pdb").status);
        TestSupport.write(new File(s_shelf, "broken.doc"), "not a Word file");
        assertEquals(500, send("/Books/broken.doc").status);
    }

    @Test
    public void dictionaryCoverIsThePng() throws Exception {
        // words.dict is not on the shelf. The ##DictionaryCover## path must still return the
        // dictionaryCover.png resource, named thumb.png.
        Response r = send("/Books/words.dict/##DictionaryCover##");
        assertArrayEquals(resource("/dictionaryCover.png"), r.body);
        assertEquals("attachment; filename=thumb.png", disposition(r));
    }

    @Test
    public void instantBookFileAndAuditLine() throws Exception {
        // Captured before the request, so the audit line it writes lands in this list.
        List<String> log = TestSupport.captureLog();
        String a = URLEncoder.encode(s_page, "UTF-8");
        assertEquals(200, TestSupport.get(s_base + "/i?a=" + a + "&sk=" + KEY).status);
        // The file goes under _InstantBooks_ in the config folder and takes its name from the page
        // title: "Local Page" becomes Local_Page.url. Its lines end in CRLF.
        String text = new String(Files.readAllBytes(new File(s_cfg, "_InstantBooks_/Local_Page.url").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(text, text.contains("\r\nURL=" + s_page + "\r\nTitle=Local Page\r\n"));
        assertTrue(log.toString(), log.contains("Instant Book created by @127.0.0.1 for URL " + s_page));

        // t overrides the page title, so both the file name and the Title line become "Given".
        TestSupport.get(s_base + "/i?a=" + a + "&t=Given&sk=" + KEY);
        text = new String(Files.readAllBytes(new File(s_cfg, "_InstantBooks_/Given.url").toPath()),
                StandardCharsets.UTF_8);
        assertTrue(text, text.contains("Title=Given\r\n"));
    }

    @Test
    public void instantStreamIsPluckerOfThePage() throws Exception {
        // s=1 returns the converted page as a PDB attachment; its file name is
        // Validator.safeFilename of the page URL plus ".pdb".
        Response r = TestSupport.get(s_base + "/i?s=1&a=" + URLEncoder.encode(s_page, "UTF-8") + "&sk=" + KEY);
        assertEquals("attachment; filename=" + Validator.safeFilename(s_page) + ".pdb", disposition(r));
        PdbReader pdb = PdbReader.read(r.body);
        assertEquals("Local Page", pdb.getName());
        assertTrue(pdb.getText(), pdb.getText().contains("Instant page words"));
    }
}
