package org.sybelix.shelfserver.cleansing.finders.advanced;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.List;
import java.util.regex.Matcher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.xml.sax.InputSource;

import tamirhassan.pdf2html.Pdf2Html;

/** Serves a PDF file by converting it to HTML and images in a temp directory.
 */
public class PdfResourceFinder implements PluckerProvider
{

    private static final Logger LOGGER = LoggerFactory.getLogger(PdfResourceFinder.class.getName());
    private final ArchiveFile m_file;
    private static final String HTML_FILENAME = "index.html";
    /** The root URI is the the top-level HTML page. */
    private URI m_rootUri;
    private File m_extractedDir = null;

    public PdfResourceFinder (ArchiveFile p_pdf)
    {
        m_file = p_pdf;

        try
        {
            // URL-encoding escapes characters that would make the URI constructor fail. For
            // example, "My Book" becomes "My+Book", and that string is what getInputStreamForUri
            // and shouldIncludeUri compare against.
            m_rootUri = new URI(URLEncoder.encode(m_file.baseName(), "UTF-8"));
        } catch (URISyntaxException ex)
        {
            LOGGER.error("Couldn't convert filename to URI.", ex);
            m_rootUri = null;
        } catch (UnsupportedEncodingException ex)
        {
            LOGGER.error("Couldn't convert filename to URI.", ex);
            m_rootUri = null;
        }

        // Fall back to "/" so m_rootUri is not left null for the equals calls made on it later.
        if (m_rootUri == null)
        {
            try
            {
                // Still something in there.
                m_rootUri = new URI("/");
            } catch (URISyntaxException ex)
            {
                m_rootUri = null;
            }
        }
    }


    public String getCharEncodingForUri(URI p_uri)
    {
        return "UTF-8"; // The converted HTML is read as UTF-8.
    }

    public InputSource getInputSourceForUri(URI p_uri) throws IOException
    {
        final InputStream is = getInputStreamForUri(p_uri);
        if (is == null)
        {
            return null;
        }

        final Reader rdr = new InputStreamReader(is, getCharEncodingForUri(p_uri));

        // Create an InputSource from the InputStream.
        return new InputSource(rdr);

    }

    /**
     * The first call triggers extraction. The root URI maps to the generated index.html, and any
     * other URI is resolved as a path inside the extracted directory.
     */
    public InputStream getInputStreamForUri(URI p_uri) throws IOException
    {
        extractPdf();
        if (m_rootUri.equals(p_uri))
        {
            final File fHtml = new File(m_extractedDir.getAbsolutePath() + File.separatorChar + HTML_FILENAME);
            return new FileInputStream(fHtml);
        } else {
            String sUri = p_uri.toString();
            sUri = sUri.replaceAll("/", "/");
            sUri = sUri.replaceAll("\\\\", Matcher.quoteReplacement("\\"));
            final File fImg = new File(m_extractedDir.getAbsolutePath() + File.separatorChar +  sUri);
            // Canonical paths resolve ".." and links, so "../x" ends up outside the base and is
            // rejected. The trailing separator also rejects a sibling whose name starts the same,
            // such as "expdf1.pdfdir2" against "expdf1.pdfdir/".
            final String sBase = m_extractedDir.getCanonicalPath() + File.separator;
            if (!fImg.getCanonicalPath().startsWith(sBase))
            {
                throw new IOException("Resource is outside the extracted directory: " + p_uri);
            }
            return new FileInputStream(fImg);

        }
    }

    public String getName()
    {
        String sName = getBookMeta().getTitle();
        if (sName == null)
        {
            sName = m_file.getName();
        }
        return sName;
    }

    public URI getRootUri()
    {
        return m_rootUri;
    }

    public boolean isUriPlainText(URI p_uri)
    {
        return false;  // All HTML documents handled here.
    }

    /**
     * Besides the root, only URIs ending in ".png" or ".jpg" are accepted. The test is
     * case-sensitive, so ".PNG" and ".jpeg" are excluded.
     */
    public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage)
    {
        if (m_rootUri.equals(p_uri))
        {
            return true;
        }

        if (p_uri.toString().endsWith(".png") || p_uri.toString().endsWith(".jpg"))
        {
            return true;
        }

        return false; //todo: there should be a hierarchy to define what is a valid resource to include.
    }

    public void populateQueue(List<URI> p_queue)
    {
        // nop, there is only one root.
    }

    public boolean handlesExternalUrls()
    {
        return false;
    }

    /**
     * Lookup order is cached metadata, then metadata read from the PDF during extraction, then
     * metadata derived from the file name.
     */
    public BookMetadataModel getBookMeta()
    {

        BookMetadataModel ret  = m_file.getCachedMetadata();

        if (ret == null )
        {
            //make sure the PDF is extracted so we get meta and cover.
            try
            {
                // Throwable is caught so that a failed conversion still reaches the file-name
                // fallback below.
                extractPdf();
                ret = m_file.getCachedMetadata();
            } catch (Throwable ex)
            {
                LOGGER.info("Error reading metadata for pdf",ex);
            }
         }

        // The fallback is cached and persisted, so later calls return it without attempting
        // extraction again.
        if (ret == null )
        {
            //if still not available, just extract from filename.
            ret = DefaultMetadataFinder.getMetaForFile(m_file);
            m_file.setCachedMetadata(ret);
            PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
        }

        return ret;
    }

    /**
     * Conversion runs at most once per instance. m_extractedDir is assigned only after decodePdf
     * returns, so a failed conversion is attempted again on the next call. The directory of a
     * failed conversion is removed.
     */
    public void extractPdf() throws IOException
    {
        if (m_extractedDir==null)
        {
            //todo: this is expensive, need to refactor this.
            File fPdfFile = null;
            File fTempExtractDir = null;
            try
            {
                fPdfFile = m_file.getRealFile(".pdf");
                // A temp file is created and then replaced by a directory of the same name to get
                // a unique path. Failures of delete or mkdirs are only logged.
                fTempExtractDir = File.createTempFile("expdf", ".pdfdir");
                if (!fTempExtractDir.delete())
                {
                    LOGGER.error("Error removing temp file");
                }
                if (!fTempExtractDir.mkdirs())
                {
                    LOGGER.error("Error creating temp dir");
                }
                // The HTML goes to index.html in the temp directory. The cover image is written
                // beside the source file at its absolute path plus ".cover.png", with the first
                // "file:" removed.
                BookMetadataModel meta = Pdf2Html.decodePdf(fPdfFile, new File(fTempExtractDir.getAbsoluteFile() + File.separator + HTML_FILENAME),true, new File(m_file.getAbsolutePath().replaceFirst("file:", "") +  ".cover.png"));
                //if we absorbed metadata from pdf then use it.
                if (m_file.getCachedMetadata()==null)
                {
                    m_file.setCachedMetadata(meta);
                    PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
                }
                // PDF metadata is stored only when none is cached, so existing metadata is not
                // overwritten.
                m_extractedDir =fTempExtractDir ;
            }
            finally
            {
                // The real file is released even when conversion throws.
                if (fPdfFile != null)
                {
                    m_file.releaseRealFile(fPdfFile);
                }
                if (m_extractedDir == null && fTempExtractDir != null)
                {
                    LitFileResourceFinder.removeDir(fTempExtractDir);
                }
            }
        }
    }

    /**
     * Removes the extracted directory with its files; what can't be deleted now is deleted at JVM
     * exit. Clearing the field means a later request extracts again into a new directory.
     */
    public void close()
    {
        if (m_extractedDir != null)
        {
            //delete the dir.
            LitFileResourceFinder.removeDir(m_extractedDir);
            m_extractedDir=null;
        }
    }

}
