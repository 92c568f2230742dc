package tamirhassan.pdf2html;
import java.io.File;
import java.io.IOException;
import org.sybelix.shelfserver.model.BookMetadataModel;
// TEMPORARY SKELETON - to be replaced
public class Pdf2Html {
    public static BookMetadataModel decodePdf(File p_pdf, File p_html, boolean p_images, File p_cover) throws IOException { throw new IOException("TODO"); }
}
