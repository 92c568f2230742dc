/*
 * Plain stand-in for the NestedVM build of the convertlit tool, which no registry serves (and no
 * served package decodes LIT). It does not read the book: called as "<book.lit> <outdir/>", it
 * writes into outdir an .opf without a title (the .lit it is given may be a temp copy, whose name is
 * not the book's) and one HTML page that gives the book's size in bytes.
 */
package nest.convertlit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;

import org.ibex.nestedvm.UnixRuntime;

public class ConvertLit extends UnixRuntime {

    @Override
    protected int run(String[] p_argv) {
        if (p_argv.length < 3) {
            System.err.println("usage: " + p_argv[0] + " <book.lit> <outdir/>");
            return 1;
        }
        final File lit = new File(p_argv[1]);
        final File outDir = new File(p_argv[2]);
        if (!lit.isFile()) {
            System.err.println(p_argv[0] + ": cannot read " + lit);
            return 1;
        }
        String sBase = lit.getName();
        if (sBase.lastIndexOf('.') > 0) {
            sBase = sBase.substring(0, sBase.lastIndexOf('.'));
        }
        try {
            final String sHref = escape(new URI(null, null, sBase + ".htm", null).getRawPath());
            outDir.mkdirs();
            write(new File(outDir, sBase + ".opf"), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\">\n"
                + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"/>\n"
                + "<manifest><item id=\"page\" href=\"" + sHref + "\" media-type=\"text/html\"/></manifest>\n"
                + "<spine><itemref idref=\"page\"/></spine>\n</package>\n");
            write(new File(outDir, sBase + ".htm"), "<html><head><meta http-equiv=\"Content-Type\""
                + " content=\"text/html; charset=UTF-8\"></head><body>\n"
                + "<p>" + lit.length() + " bytes</p>\n</body></html>\n");
        } catch (IOException | URISyntaxException ex) {
            System.err.println(p_argv[0] + ": " + ex.getMessage());
            return 1;
        }
        return 0;
    }

    private static String escape(String p_s) {
        return p_s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static void write(File p_file, String p_text) throws IOException {
        try (OutputStream os = new FileOutputStream(p_file)) {
            os.write(p_text.getBytes(StandardCharsets.UTF_8));
        }
    }
}
