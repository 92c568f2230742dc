/*
 * Converts documents end to end: each test writes sources into one shared temp directory and runs
 * CommandLineTranslator.main with pairs of source URL and output path. It then reads the .pdb back
 * with PdbReader and checks pages, links, images and the home record. Configuration is applied
 * once before any test. One test runs main in a child JVM to check the usage message and exit
 * status, and another serves its input from a local HttpServer.
 */
package org.sybelix.shelfserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.management.ManagementFactory;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpServer;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CommandLineTranslator converting documents to Plucker, read back with PdbReader.
 */
public class CommandLineTranslatorTest {

    /**
     * Shared by all tests, so each test writes files under distinct names.
     */
    private static File s_dir;

    @BeforeClass
    public static void setUp() throws Exception {
        // The chapters test below expects records to start at h2 headings, which this setting
        // names.
        TestSupport.configure("plucker.split.tags=,h2");
        s_dir = Files.createTempDirectory("clt").toFile();
    }

    /**
     * One source/output pair per call; the output is named after the source plus ".pdb".
     */
    private static PdbReader convert(File p_src) throws Exception {
        File out = new File(s_dir, p_src.getName() + ".pdb");
        CommandLineTranslator.main(new String[] {"file://" + p_src.getAbsolutePath(), out.getPath()});
        return PdbReader.read(Files.readAllBytes(out.toPath()));
    }

    /**
     * A small 3x2 PNG. Tests compare the stored image with these exact bytes, so the translator
     * must keep the PNG unchanged.
     */
    private static byte[] png() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", bos);
        return bos.toByteArray();
    }

    @Test
    public void textAndHtmlBecomePluckerDocuments() throws Exception {
        // The expected text shows the blank line collapsing to one newline, the trailing newline
        // dropping and the non-ASCII letter kept.
        PdbReader txt = convert(TestSupport.write(new File(s_dir, "plain.txt"), "First line\nsecond l\u00efne\n\nNext para\n"));
        assertEquals("Data", txt.getType());
        assertEquals("Plkr", txt.getCreator());
        assertEquals("plain.txt", txt.getName());
        Integer page = txt.findPageContaining("First line");
        assertEquals("First line\nsecond l\u00efne\nNext para", txt.getPageText(page));

        byte[] png = png();
        TestSupport.write(new File(s_dir, "pic.png"), png);
        TestSupport.write(new File(s_dir, "two.html"), "<html><body><p>Second page text</p></body></html>");
        File one = TestSupport.write(new File(s_dir, "one.html"), "<html><head><title>T</title></head><body>"
            + "<p>Page <b>one</b> text <a href=\"two.html\">go</a></p><img src=\"pic.png\"></body></html>");
        PdbReader html = convert(one);
        // Inline markup flattens into the page text ("Page <b>one</b> text <a>go</a>" gives "Page
        // one text go"), and the img adds no text.
        Integer first = html.findPageContaining("Page one text go");
        Integer second = html.findPageContaining("Second page text");
        assertNotNull(first);
        assertNotNull(second);
        // The image is not counted as a page link, so the first page links only to the second.
        assertEquals(List.of(second), html.getPageLinks(first));
        assertEquals(1, html.getImages().size());
        assertArrayEquals(png, html.getImages().values().iterator().next());
        // the home page is the table of contents
        assertEquals(List.of(first, second), html.getPageLinks(html.getHomeRecordId()));
    }

    @Test
    public void missingPageAndUnreadableImageAreLeftOut() throws Exception {
        TestSupport.write(new File(s_dir, "bad.png"), "not an image");
        // A directory named like a page exists by name but can't be read as one, so its link must
        // be dropped.
        new File(s_dir, "gone.html").mkdir(); // included by name, but can't be read
        TestSupport.write(new File(s_dir, "here.html"), "<p>Here</p>");
        // "here.html#x" still links to the here page despite the fragment; bad.png isn't an image
        // and nothing.png doesn't exist.
        PdbReader r = convert(TestSupport.write(new File(s_dir, "holes.html"), "<p>Start <a href=\"gone.html\">gone</a>"
            + " <a href=\"here.html#x\">here</a><img src=\"bad.png\"><img src=\"nothing.png\"> end</p>"));
        Integer page = r.findPageContaining("Start gone here end");
        assertEquals(List.of(r.findPageContaining("Here")), r.getPageLinks(page));
        assertTrue(r.getImages().isEmpty());
    }

    @Test
    public void longPageIsContinuedAndSplitTagsStartRecords() throws Exception {
        StringBuilder sb = new StringBuilder();
        // About 110,000 characters of text, enough to need continuation records.
        for (int i = 0; i < 3000; i++) {
            sb.append("Line ").append(i).append(" of a long plain text page\n\n");
        }
        PdbReader txt = convert(TestSupport.write(new File(s_dir, "long.txt"), sb.toString()));
        Integer page = txt.findPageContaining("Line 0 of");
        // The first and last lines report the same page id, so the continuation records count as
        // one page.
        assertEquals(page, txt.findPageContaining("Line 2999 of"));
        assertEquals(sb.toString().trim().replace("\n\n", "\n"), txt.getPageText(page));

        PdbReader html = convert(TestSupport.write(new File(s_dir, "chapters.html"), "<h1>Book</h1><p>intro</p>"
            + "<h2>Chap <i>A</i></h2><p>a text</p><h2>Chap B</h2><p>b text</p>"));
        List<Integer> toc = html.getPageLinks(html.getHomeRecordId());
        assertEquals(3, toc.size());
        assertEquals("Book\nChap A\nChap B", html.getPageText(html.getHomeRecordId()));
        // Text read from the first record runs on through the continuation records, while the
        // third entry's text starts at its own heading.
        assertEquals("Book\nintro\nChap A\na text\nChap B\nb text", html.getPageText(toc.get(0)));
        assertEquals("Chap B\nb text", html.getPageText(toc.get(2)));
        // A page found by its text is identified by its first record, even when the text lies in a
        // later record.
        assertEquals(toc.get(0), html.findPageContaining("b text"));
    }

    @Test
    public void folderIsRefusedAndTheNextPairStillRuns() throws Exception {
        File folder = new File(s_dir, "folder");
        folder.mkdir();
        File out = new File(s_dir, "after.pdb");
        // Two pairs in one call: the folder pair is refused and only the second pair's output is
        // checked.
        CommandLineTranslator.main(new String[] {"file://" + folder.getAbsolutePath(), new File(s_dir, "folder.pdb").getPath(),
            "file://" + TestSupport.write(new File(s_dir, "after.txt"), "After the folder\n").getAbsolutePath(), out.getPath()});
        assertNotNull(PdbReader.read(Files.readAllBytes(out.toPath())).findPageContaining("After the folder"));
    }

    @Test
    public void oddArgumentCountPrintsUsage() throws Exception {
        // main runs in a separate JVM because the test checks its exit status.
        List<String> cmd = new ArrayList<String>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
            System.getProperty("java.class.path")));
        // Passes on the parent's module flags such as "--add-opens", so the child runs with the
        // same access.
        for (String s : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
            if (s.startsWith("--add-")) {
                cmd.add(s);
            }
        }
        // Three arguments leave one path without a partner, which is what triggers the usage
        // message.
        cmd.addAll(List.of(CommandLineTranslator.class.getName(), "a", "b", "c"));
        Process proc = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // The output is read before waitFor, so the child can't block on a full pipe.
        String sOut = new String(TestSupport.readAll(proc.getInputStream()), StandardCharsets.UTF_8);
        assertEquals(1, proc.waitFor());
        assertTrue(sOut, sOut.startsWith("Usage:"));
    }

    @Test
    public void epubAndWebPageBecomePluckerDocuments() throws Exception {
        // A minimal EPUB: container.xml points to OEBPS/content.opf, whose manifest lists two
        // chapters and which has no spine.
        File epub = new File(s_dir, "book.epub");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(epub))) {
            String[][] entries = {{"META-INF/container.xml", "<container xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
                + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/>"
                + "</rootfiles></container>"},
                {"OEBPS/content.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\">"
                + "<dc:title>Zip Book</dc:title></metadata><manifest>"
                + "<item id=\"c1\" href=\"ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
                + "<item id=\"c2\" href=\"ch2.xhtml\" media-type=\"application/xhtml+xml\"/></manifest></package>"},
                {"OEBPS/ch1.xhtml", "<html><body><p>Epub first chapter</p></body></html>"},
                {"OEBPS/ch2.xhtml", "<html><body><p>Epub second chapter</p></body></html>"}};
            for (String[] e : entries) {
                zip.putNextEntry(new ZipEntry(e[0]));
                zip.write(e[1].getBytes(StandardCharsets.UTF_8));
            }
        }
        PdbReader r = convert(epub);
        // The document name comes from dc:title, not from the file name.
        assertEquals("Zip Book", r.getName());
        assertNotNull(r.findPageContaining("Epub first chapter"));
        assertNotNull(r.findPageContaining("Epub second chapter"));

        byte[] png = png();
        HttpServer srv = TestSupport.serve(Map.of("/web.html", "<p>Served page</p><img src=\"p.png\">".getBytes(StandardCharsets.UTF_8),
            "/p.png", png));
        try {
            File out = new File(s_dir, "web.pdb");
            // The port is read from the running server rather than fixed.
            CommandLineTranslator.main(new String[] {"http://127.0.0.1:" + srv.getAddress().getPort() + "/web.html", out.getPath()});
            PdbReader web = PdbReader.read(Files.readAllBytes(out.toPath()));
            assertNotNull(web.findPageContaining("Served page"));
            assertArrayEquals(png, web.getImages().values().iterator().next());
        } finally {
            // Runs in finally so a failing assertion doesn't leave the server running; 0 means no
            // wait.
            srv.stop(0);
        }
    }
}
