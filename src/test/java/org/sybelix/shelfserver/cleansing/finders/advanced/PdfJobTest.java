/*
 * Builds three shelves in temporary folders and starts the server once for all tests. The first
 * holds a two-page PDF with a document-info title and author, and an 8x8 image on page two. The
 * second is a symbolic link to that same folder, and the third holds a one-page PDF with no title.
 * Each test talks to the server over HTTP and shares s_base. FileList replies are checked for
 * metadata and the generated cover, FileSend replies are parsed with PdbReader for text, image
 * count and name, and the system temp folder is compared before and after a send.
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.junit.BeforeClass;
import org.junit.Test;
import org.sybelix.shelfserver.PdbReader;
import org.sybelix.shelfserver.TestSupport;

/**
 * PDF books through the server, on a two-page PDF with an image on page 2, a title and an author.
 */
public class PdfJobTest {

    /**
     * Base URL of the server started in setUp, built from the port that startServer returns.
     */
    private static String s_base;

    @BeforeClass
    public static void setUp() throws Exception {
        File shelf = Files.createTempDirectory("pdfshelf").toFile();
        try (PDDocument doc = new PDDocument()) {
            // Pages run from 1 to 2, so the texts shown are "Text of page 1" and "Text of page 2",
            // which the send test expects joined by a newline. Only page 2 gets the image, so the
            // converted PDB must carry exactly one image.
            for (int i = 1; i <= 2; i++) {
                PDPage page = new PDPage();
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    cs.newLineAtOffset(72, 700);
                    cs.showText("Text of page " + i);
                    cs.endText();
                    if (i == 2) {
                        BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
                        cs.drawImage(LosslessFactory.createFromImage(doc, img), 72, 500, 40, 40);
                    }
                }
            }
            doc.getDocumentInformation().setTitle("The Title");
            doc.getDocumentInformation().setAuthor("Ann Author");
            doc.save(new File(shelf, "My Book.pdf"));
        }
        // A second shelf on the same folder lists it anew, as after a restart: the server keeps
        // the first listing of a folder.
        File again = new File(shelf.getParentFile(), shelf.getName() + "-again");
        // Needs a file system that supports symbolic links; the Again shelf reads the very same
        // files under a different path.
        Files.createSymbolicLink(again.toPath(), shelf.toPath());
        // A PDF whose document info has no title.
        File plain = Files.createTempDirectory("pdfplain").toFile();
        try (PDDocument doc = new PDDocument()) {
            doc.addPage(new PDPage());
            doc.save(new File(plain, "Harbour.pdf"));
        }
        // Shelves are given as numbered name and path pairs; the number ties each name to its
        // path.
        TestSupport.configure("shelf.name.1=Books", "shelf.path.1=" + shelf.getAbsolutePath(),
                "shelf.name.2=Again", "shelf.path.2=" + again.getAbsolutePath(),
                "shelf.name.3=Plain", "shelf.path.3=" + plain.getAbsolutePath());
        s_base = "http://127.0.0.1:" + TestSupport.startServer();
    }

    @Test
    public void fileListShowsMetadataAndCover() throws Exception {
        // This listing runs before the Again listing in this method, and it is expected to write
        // "My Book.pdf.cover.png" into the shelf folder beside the book.
        String xml = TestSupport.get(s_base + "/FileList?sk=PUBLIC&p=" + TestSupport.hex("/Books/")).text();
        assertTrue(xml, xml.contains("<dc:title>The Title</dc:title><dc:author>Ann Author</dc:author>"));
        assertTrue(xml, xml.contains("<cover>My Book.pdf.cover.png</cover>"));
        // the cover written by the first listing is claimed by the book from then on
        xml = TestSupport.get(s_base + "/FileList?sk=PUBLIC&p=" + TestSupport.hex("/Again/")).text();
        // A count of 1 means only the PDF is listed, even though the cover PNG now sits in the
        // shared folder.
        assertTrue(xml, xml.contains("<count>1</count>"));
        assertFalse(xml, xml.contains("<name>My Book.pdf.cover.png"));
    }

    @Test
    public void fileSendGivesTextAndImageAndRemovesTheDirectory() throws Exception {
        // The temp folder is listed before the send, so entries that existed beforehand are
        // excused in the check below.
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        List<String> before = Arrays.asList(tmp.list());
        TestSupport.Response r = TestSupport.get(s_base + "/FileSend?sk=PUBLIC&p=" + TestSupport.hex("/Books/My Book.pdf"));
        assertEquals(200, r.status);
        PdbReader pdb = PdbReader.read(r.body);
        assertTrue(pdb.getText(), pdb.getText().contains("Text of page 1\nText of page 2"));
        assertEquals(1, pdb.getImages().size());
        // Any new entry ending in ".pdfdir" means the conversion left its working directory
        // behind.
        for (String sName : tmp.list()) {
            assertTrue(sName, before.contains(sName) || !sName.endsWith(".pdfdir"));
        }
    }

    @Test
    public void aPdfWithoutTitleIsListedAndSentUnderItsFileName() throws Exception {
        // The converter reads a temp copy, whose name must not become the title.
        String xml = TestSupport.get(s_base + "/FileList?sk=PUBLIC&p=" + TestSupport.hex("/Plain/")).text();
        // Harbour.pdf has no title in its document info, so the listing must have no dc:title
        // element at all.
        assertTrue(xml, xml.contains("<name>Harbour.pdf.pdb</name>") && !xml.contains("<dc:title>"));
        TestSupport.Response r = TestSupport.get(s_base + "/FileSend?sk=PUBLIC&p=" + TestSupport.hex("/Plain/Harbour.pdf"));
        // The PDB name must be the shelf file's name.
        assertEquals("Harbour.pdf", PdbReader.read(r.body).getName());
    }
}
