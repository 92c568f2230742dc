/*
 * Puts the CHM book resource and a text file named broken.chm on a shelf and starts the server. It
 * checks that the listing shows both files as .pdb entries. It then checks that FileSend of the
 * book gives a Plucker document parsed by PdbReader. In that document the pages must follow the
 * table of contents, the intro page must link to the second page, and one image must be stored.
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;
import org.sybelix.shelfserver.PdbReader;
import org.sybelix.shelfserver.TestSupport;

/**
 * CHM books through the server. book.chm (chmcmd, language 0x427 Lithuanian, so windows-1257)
 * holds Intro.htm (text with the 1257 byte 0xB8 for "ø", pic.png, a link to second.htm),
 * second.htm and a toc.hhc listing second.htm before Intro.htm.
 */
public class ChmJobTest {

    private static String s_base;

    @BeforeClass
    public static void setUp() throws Exception {
        File shelf = Files.createTempDirectory("chmshelf").toFile();
        try (InputStream is = ChmJobTest.class.getResourceAsStream("/book.chm")) {
            TestSupport.write(new File(shelf, "book.chm"), TestSupport.readAll(is));
        }
        // Plain text under a .chm name; the listing must still include it.
        TestSupport.write(new File(shelf, "broken.chm"), "not a chm");
        TestSupport.configure("shelf.name.1=Books", "shelf.path.1=" + shelf.getAbsolutePath());
        s_base = "http://127.0.0.1:" + TestSupport.startServer();
    }

    @Test
    public void fileListListsTheBook() throws Exception {
        String xml = TestSupport.get(s_base + "/FileList?sk=PUBLIC&p=" + TestSupport.hex("/Books/")).text();
        // Listed names get .pdb appended, while the title stays the plain file name.
        assertTrue(xml, xml.contains("<name>book.chm.pdb</name><size>10816</size><dc:title>book.chm</dc:title>"));
        // a file that is no CHM is still listed
        assertTrue(xml, xml.contains("<name>broken.chm.pdb</name>"));
    }

    @Test
    public void fileSendGivesPagesInContentsOrderWithImage() throws Exception {
        // FileSend is asked for the path without .pdb, while the listing showed the name with
        // .pdb.
        TestSupport.Response r = TestSupport.get(s_base + "/FileSend?sk=PUBLIC&p=" + TestSupport.hex("/Books/book.chm"));
        assertEquals(200, r.status);
        PdbReader pdb = PdbReader.read(r.body);
        String text = pdb.getText();
        int nSecond = text.indexOf("Second page text.");
        int nIntro = text.indexOf("First page by S\u00f8ren.");
        // The table of contents puts second.htm first, so its text must come before the intro
        // text, which in turn must decode to the ø character.
        assertTrue(text, nSecond >= 0 && nIntro > nSecond);
        Integer intro = pdb.findPageContaining("First page by");
        // The link from Intro.htm to second.htm must become a record link from the intro page to
        // the uid of the page holding the second text.
        assertTrue(pdb.getPageLinks(intro).contains(pdb.findPageContaining("Second page text.")));
        assertEquals(1, pdb.getImages().size());
    }
}
