/*
 * Builds one folder per book format on the shelf Books: a small .lit file, two HTML pages linking
 * to each other, a multipart MHT page with two PNG parts and an FB2 book with a base64 cover. It
 * then starts the server on that shelf. The tests request the folder listings and the FileSend
 * conversions, parse the answers with PdbReader, and check titles, text, links and images. One
 * test uses LitFileResourceFinder directly to check that paths cannot climb out of its exploded
 * directory. Images are compared byte for byte with PNGs regenerated by png().
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sybelix.shelfserver.PdbReader;
import org.sybelix.shelfserver.TestSupport;
import org.sybelix.shelfserver.util.ArchiveFile;

/**
 * LIT, MHT, HTML and FB2 books through the server, one folder per book under the shelf Books.
 */
public class HtmlBookFormatsTest {

    private static File s_shelf;
    private static String s_base;

    @BeforeClass
    public static void setUp() throws Exception {
        s_shelf = Files.createTempDirectory("htmlshelf").toFile();
        // The content is 23 characters long, which matches the <size>23</size> and the "23 bytes"
        // page text expected below.
        TestSupport.write(new File(s_shelf, "lit/Book.lit"), "ITOLITLS twenty-three b");
        TestSupport.write(new File(s_shelf, "html/page.html"),
            "<HTML><HEAD><TITLE>Shouting Title</TITLE></HEAD><BODY><P>Hello</P>"
            + "<P><a href='next.html'>next</a> <a href='#top'>top</a></P></BODY></HTML>");
        TestSupport.write(new File(s_shelf, "html/next.html"), "<p>Second</p><a href='page.html'>back</a>");
        TestSupport.write(new File(s_shelf, "mht/page.mht"), String.join("\r\n",
            "Subject: Saved", "MIME-Version: 1.0",
            "Content-Type: multipart/related; type=\"text/html\"; boundary=\"B\"", "",
            "--B", "Content-Type: text/html; charset=\"utf-8\"",
            // A saved page names its web address; img/a.png resolves against it to a part.
            "Content-Location: http://example.org/saved/page.html",
            "Content-Transfer-Encoding: quoted-printable", "",
            // The part's charset wins over the page's own (wrong) one.
            "<html><head><meta http-equiv=3D\"Content-Type\" content=3D\"text/html; charset=3D=",
            "iso-8859-1\"><title>Saved Page</title></head><body><p>Caf=C3=A9 text</p>",
            "<img src=3D\"img/a.png\"><img src=3D\"cid:pic2@x\"></body></html>",
            "--B", "Content-Type: image/png", "Content-Transfer-Encoding: base64",
            "Content-Location: http://example.org/saved/img/a.png", "", Base64.getMimeEncoder().encodeToString(png(Color.RED)),
            "--B", "Content-Type: image/png", "Content-Transfer-Encoding: base64",
            "Content-ID: <pic2@x>", "", Base64.getMimeEncoder().encodeToString(png(Color.BLUE)),
            "--B--", ""));
        // The FB2 holds a title, an emphasis and a strong run, an empty-line, a poem and a cover
        // image that refers to a binary element by id.
        TestSupport.write(new File(s_shelf, "fb2/book.fb2"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<FictionBook xmlns=\"http://www.gribuser.ru/xml/fictionbook/2.0\" xmlns:l=\"http://www.w3.org/1999/xlink\">"
            + "<description><title-info><book-title>Fiction Title</book-title>"
            + "<coverpage><image l:href=\"#cover.png\"/></coverpage></title-info></description>"
            + "<body><section><title><p>Chapter One</p></title><p>Plain <emphasis>and</emphasis> <strong>bold</strong></p>"
            + "<empty-line/><poem><stanza><v>Verse line</v></stanza></poem></section></body>"
            + "<binary id=\"cover.png\" content-type=\"image/png\">"
            + Base64.getMimeEncoder().encodeToString(png(Color.GREEN)) + "</binary></FictionBook>");
        TestSupport.configure("shelf.name.1=Books", "shelf.path.1=" + s_shelf.getAbsolutePath());
        s_base = "http://127.0.0.1:" + TestSupport.startServer();
    }

    /**
     * A 4x4 RGB image with one pixel set, so each colour gives different PNG bytes and each stored
     * image can be matched to its source.
     */
    private static byte[] png(Color p_color) throws IOException {
        BufferedImage img = new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB);
        img.setRGB(1, 1, p_color.getRGB());
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(img, "png", bos);
        return bos.toByteArray();
    }

    private static PdbReader send(String p_sPath) throws IOException {
        // Requests the book under its shelf path with sk=PUBLIC and parses the whole response body
        // as a Plucker document.
        return PdbReader.read(TestSupport.get(s_base + "/FileSend?sk=PUBLIC&p=" + TestSupport.hex(p_sPath)).body);
    }

    private static String list(String p_sPath) throws IOException {
        return TestSupport.get(s_base + "/FileList?sk=PUBLIC&p=" + TestSupport.hex(p_sPath)).text();
    }

    @Test
    public void fileListTitlesALitWithoutOpfTitleByItsFileName() throws Exception {
        // The stand-in converter is given a temp copy and writes no title into the .opf.
        String xml = list("/Books/lit/");
        assertTrue(xml, xml.matches("(?s).*<name>Book.lit.pdb</name><size>23</size><dc:title>Book.lit</dc:title>.*"));
    }

    @Test
    public void fileSendOfALitGivesTheExplodedPageAndRemovesTheDirectory() throws Exception {
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // Snapshot of the temp dir before the send; afterwards any new entry ending in .litdir
        // means the exploded directory was left behind.
        List<String> before = Arrays.asList(tmp.list());
        PdbReader pdb = send("/Books/lit/Book.lit");
        assertEquals("Book.lit", pdb.getName());
        assertEquals("23 bytes", pdb.getText());
        for (String sName : tmp.list()) {
            assertTrue(sName, before.contains(sName) || !sName.endsWith(".litdir"));
        }
    }

    @Test
    public void litResourcesStayInsideTheExplodedDirectory() throws Exception {
        LitFileResourceFinder finder = new LitFileResourceFinder(
            new ArchiveFile(new File(s_shelf, "lit/Book.lit").getAbsolutePath()));
        try {
            // Both the shelf and the exploded directory are in the temp dir.
            finder.getInputStreamForUri(new URI("../" + s_shelf.getName() + "/lit/Book.lit"));
            fail("read outside the directory");
        } catch (IOException ex) {
            // The refusal must be an IOException whose message contains "outside".
            assertTrue(ex.getMessage(), ex.getMessage().contains("outside"));
        } finally {
            // Closing in finally runs on every path, including an unexpected success.
            finder.close();
        }
    }

    @Test
    public void fileListShowsTheMhtPageTitle() throws Exception {
        String xml = list("/Books/mht/");
        assertTrue(xml, xml.contains("<dc:title>Saved Page</dc:title>"));
    }

    @Test
    public void fileSendOfAnMhtGivesThePageAndItsImages() throws Exception {
        PdbReader pdb = send("/Books/mht/page.mht");
        // The é only appears if the part's UTF-8 charset is used; decoding the bytes C3 A9 as
        // ISO-8859-1 gives two characters instead.
        assertTrue(pdb.getText(), pdb.getText().contains("Caf\u00e9 text"));
        // one image found by Content-Location, the other by cid:
        Collection<byte[]> images = pdb.getImages().values();
        assertEquals(2, images.size());
        for (byte[] png : new byte[][] {png(Color.RED), png(Color.BLUE)}) {
            // Each generated PNG must be among the stored images exactly as encoded, so the images
            // pass through without being re-encoded.
            assertTrue(images.stream().anyMatch(b -> Arrays.equals(b, png)));
        }
    }

    @Test
    public void fileListShowsTheHtmlTitle() throws Exception {
        // Upper-case tags: the title is found only if the reader gives lower-case names.
        String xml = list("/Books/html/");
        assertTrue(xml, xml.contains("<dc:title>Shouting Title</dc:title>"));
    }

    @Test
    public void fileSendOfAnHtmlBookWritesEachPageOnce() throws Exception {
        // A same-page anchor and a link back to the first page reach the page already written.
        PdbReader pdb = send("/Books/html/page.html");
        String text = pdb.getText();
        // indexOf equal to lastIndexOf means the text occurs at most once, so neither page was
        // written twice.
        assertEquals(text, text.indexOf("Hello"), text.lastIndexOf("Hello"));
        assertEquals(text, text.indexOf("Second"), text.lastIndexOf("Second"));
        int nFirst = pdb.findPageContaining("Hello");
        int nSecond = pdb.findPageContaining("Second");
        // The first page links only to the second, so the #top anchor adds no link, and the second
        // page links only back to the first.
        assertEquals(Arrays.asList(nSecond), pdb.getPageLinks(nFirst));
        assertEquals(Arrays.asList(nFirst), pdb.getPageLinks(nSecond));
    }

    @Test
    public void fileSendOfAnFb2GivesTheTextAndTheCover() throws Exception {
        PdbReader pdb = send("/Books/fb2/book.fb2");
        String text = pdb.getText();
        // "Plain and bold" must be one run, so emphasis and strong add no breaks, and the title,
        // chapter heading and verse all appear in the text.
        for (String s : new String[] {"Fiction Title", "Chapter One", "Plain and bold", "Verse line"}) {
            assertTrue(text, text.contains(s));
        }
        assertEquals(1, pdb.getImages().size());
        // The only stored image must be the green cover from the binary element, byte for byte.
        assertTrue(Arrays.equals(png(Color.GREEN), pdb.getImages().values().iterator().next()));
    }
}
