/*
 * Stand-in for the pdf2html library (tamirhassan.pdf2html), which no registry serves: only the
 * member that ShelfServer calls, written from its callers. Text extraction, page rendering and
 * image decoding are handed on to Apache PDFBox.
 */
package tamirhassan.pdf2html;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.cos.COSName;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentInformation;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDResources;
import org.apache.pdfbox.pdmodel.graphics.PDXObject;
import org.apache.pdfbox.pdmodel.graphics.image.PDImageXObject;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.tools.PDFText2HTML;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.util.Closer;

/**
 * Converts a PDF to an HTML page with its images beside it.
 */
public class Pdf2Html {

    private static final Logger LOGGER = LoggerFactory.getLogger(Pdf2Html.class.getName());

    /**
     * Writes the text of p_pdf to p_html as UTF-8 HTML and reads its metadata.
     *
     * @param p_pdf the PDF file
     * @param p_html the HTML file to write
     * @param p_images whether to write each page's images as PNG files beside p_html and place
     *            an img tag for each at the end of its page
     * @param p_cover where to write page 1 as a PNG image, or <code>null</code> for no cover
     * @return the title, author and subject (as description) of the document; the title is
     *         null when the document has none, and cover and thumb name the cover file once written
     * @throws IOException when the PDF can't be read or the HTML can't be written
     */
    public static BookMetadataModel decodePdf(File p_pdf, File p_html, boolean p_images, File p_cover)
            throws IOException {
        final PDDocument doc = Loader.loadPDF(p_pdf);
        Writer wr = null;
        try {
            wr = new OutputStreamWriter(new FileOutputStream(p_html), StandardCharsets.UTF_8);
            new HtmlWriter(p_images ? p_html.getParentFile() : null).writeText(doc, wr);
            wr.flush();

            final PDDocumentInformation info = doc.getDocumentInformation();
            // p_pdf may be a temp copy, so its name is not the book's: no title gives null.
            final String sTitle = orEmpty(info.getTitle());
            final BookMetadataModel ret = new BookMetadataModel(sTitle.length() > 0 ? sTitle : null);
            ret.setAuthor(orEmpty(info.getAuthor()));
            ret.setDescription(orEmpty(info.getSubject()));

            if (p_cover != null && doc.getNumberOfPages() > 0) {
                try {
                    final BufferedImage img = new PDFRenderer(doc).renderImage(0);
                    if (ImageIO.write(img, "png", p_cover)) {
                        ret.setCover(p_cover.getName());
                        ret.setThumb(p_cover.getName());
                    }
                } catch (IOException ex) {
                    LOGGER.warn("Couldn't write cover " + p_cover + ": " + ex.getLocalizedMessage());
                }
            }
            return ret;
        } finally {
            Closer.close(wr);
            doc.close();
        }
    }

    private static String orEmpty(String p_s) {
        return p_s == null ? "" : p_s.trim();
    }

    /**
     * PDFBox's HTML text writer that, given an image dir, also writes the images of each page
     * there and places an img tag for each before the page's end.
     */
    private static final class HtmlWriter extends PDFText2HTML {

        private final File m_imageDir;
        private PDPage m_page;

        HtmlWriter(File p_imageDir) throws IOException {
            m_imageDir = p_imageDir;
        }

        @Override
        protected void startPage(PDPage p_page) throws IOException {
            m_page = p_page;
            super.startPage(p_page);
        }

        @Override
        protected void writePageEnd() throws IOException {
            if (m_imageDir != null && m_page != null) {
                writeImages(m_page.getResources());
            }
            super.writePageEnd();
        }

        private void writeImages(PDResources p_res) throws IOException {
            if (p_res == null) {
                return;
            }
            int nImage = 0;
            for (COSName name : p_res.getXObjectNames()) {
                final PDXObject xo = p_res.getXObject(name);
                if (!(xo instanceof PDImageXObject)) {
                    continue;
                }
                nImage++;
                final String sName = "page" + getCurrentPageNo() + "_" + nImage + ".png";
                try {
                    final BufferedImage img = ((PDImageXObject) xo).getImage();
                    if (ImageIO.write(img, "png", new File(m_imageDir, sName))) {
                        output.write("<p><img src=\"" + sName + "\"></p>" + LINE_SEPARATOR);
                    }
                } catch (IOException ex) {
                    LOGGER.warn("Couldn't write PDF image " + sName + ": " + ex.getLocalizedMessage());
                }
            }
        }
    }
}
