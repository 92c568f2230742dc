package org.sybelix.shelfserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * CommandLineTranslator converting documents to Plucker, read back with PdbReader.
 */
public class CommandLineTranslatorTest {

    private static File s_dir;

    @BeforeClass
    public static void setUp() throws Exception {
        TestSupport.configure("plucker.split.tags=h2,");
        s_dir = Files.createTempDirectory("clt").toFile();
    }

    private static PdbReader convert(File p_src) throws Exception {
        File out = new File(s_dir, p_src.getName() + ".pdb");
        CommandLineTranslator.main(new String[] {"file://" + p_src.getAbsolutePath(), out.getPath()});
        return PdbReader.read(Files.readAllBytes(out.toPath()));
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(3, 2, BufferedImage.TYPE_INT_RGB), "png", bos);
        return bos.toByteArray();
    }

    @Test
    public void textAndHtmlBecomePluckerDocuments() throws Exception {
        PdbReader txt = convert(TestSupport.write(new File(s_dir, "plain.txt"), "First line\nsecond line\n\nNext para\n"));
        assertEquals("Data", txt.getType());
        assertEquals("Plkr", txt.getCreator());
        assertEquals("plain.txt", txt.getName());
        Integer page = txt.findPageContaining("First line");
        assertEquals("First line\nsecond line\nNext para", txt.getPageText(page));

        byte[] png = png();
        TestSupport.write(new File(s_dir, "pic.png"), png);
        TestSupport.write(new File(s_dir, "two.html"), "<html><body><p>Second page text</p></body></html>");
        File one = TestSupport.write(new File(s_dir, "one.html"), "<html><head><title>T</title></head><body>"
            + "<p>Page <b>one</b> text <a href=\"two.html\">go</a></p><img src=\"pic.png\"></body></html>");
        PdbReader html = convert(one);
        Integer first = html.findPageContaining("Page one text go");
        Integer second = html.findPageContaining("Second page text");
        assertNotNull(first);
        assertNotNull(second);
        assertEquals(List.of(second), html.getPageLinks(first));
        assertEquals(1, html.getImages().size());
        assertArrayEquals(png, html.getImages().values().iterator().next());
    }
}
