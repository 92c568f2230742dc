/*
 * Serves an RTF file as one HTML page. Each stream request reads the whole RTF with Swing's RTF
 * editor kit into a styled document, writes that document out with the HTML editor kit, and
 * returns the result as in-memory UTF-8 bytes. The root URI is the archive file's own URI, and it
 * is the only URI accepted for inclusion. There is no queue to fill and nothing to release on
 * close. Metadata comes from the archive file's cache, or else from DefaultMetadataFinder, and is
 * then cached and persisted.
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;

import javax.swing.text.BadLocationException;
import javax.swing.text.DefaultStyledDocument;
import javax.swing.text.html.HTMLEditorKit;
import javax.swing.text.rtf.RTFEditorKit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.xml.sax.InputSource;

/**
 * Serves RTF files.
 */
public class RtfFileResourceFinder implements PluckerProvider
{

    private final ArchiveFile m_file;
    /** The root URI is the original file path. */
    private URI m_rootUri;
    private final Logger m_logger = LoggerFactory.getLogger(RtfFileResourceFinder.class.getName());

    /**
     * Serves the given RTF file.
     */
    public RtfFileResourceFinder(ArchiveFile p_file)
    {
        m_file = p_file;
        try
        {
            // If this fails the root stays null, and shouldIncludeUri then rejects every URI.
            m_rootUri = m_file.toUri();
        } catch (IOException ex)
        {
            m_logger.error("Couldn't convert filename to URI.", ex);
            m_rootUri = null;
        }
    }

    /**
     * Reads in the RTF and builds an html doc from it. Loads it all into memory.
     *
     */
    private String htmlStringFromRtf(final InputStream p_is) throws IOException
    {
        // A fresh pair of kits and a fresh document on each call, so conversions share no state.
        final RTFEditorKit rtfKit = new RTFEditorKit();
        final HTMLEditorKit htmlKit = new HTMLEditorKit();

        final DefaultStyledDocument doc = new DefaultStyledDocument();
        try
        {
            //read the rtf stream and write the html stream.
            rtfKit.read(p_is, doc, 0);
            StringWriter tempOut = new StringWriter();
            htmlKit.write(tempOut, doc, 0, doc.getLength());
            tempOut.flush();
            return tempOut.toString();

        } catch (BadLocationException ex)
        {
            // Only the exception message is carried into the IOException.
            throw new IOException(ex.getMessage());
        }
    }

    public String getCharEncodingForUri(URI p_uri)
    {
        //the generated html is encoded as utf-8
        return "UTF-8";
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

    public InputStream getInputStreamForUri(URI p_uri) throws IOException
    {
        InputStream fis = null;
        try
        {
            fis = m_file.getInputStream();
            // The URI is not looked at, so every request gets the full converted document. The
            // bytes are encoded with the charset that getInputSourceForUri later decodes with, so
            // both must keep agreeing.
            return new ByteArrayInputStream(htmlStringFromRtf(fis).getBytes(this.getCharEncodingForUri(p_uri)));
        } finally
        {
            // Closing here is fine because the HTML is fully buffered before the method returns.
            Closer.close(fis);
        }
    }

    public String getName()
    {
        return m_file.getName();
    }

    public URI getRootUri()
    {
        return m_rootUri;
    }

    public boolean isUriPlainText(URI p_uri)
    {
        // Never.
        return false;
    }

    public void populateQueue(List<URI> p_queue)
    {
        // nop, there is only one root.
    }

    public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage)
    {
        return m_rootUri != null && m_rootUri.equals(p_uri);
    }

    public boolean handlesExternalUrls()
    {
        // Never.
        return false;
    }

    public org.sybelix.shelfserver.model.BookMetadataModel getBookMeta()
    {
        BookMetadataModel ret = m_file.getCachedMetadata();
        if (ret == null)
        {
            // Fallback for when nothing is cached yet. The result is stored on the file and
            // persisted, so later calls skip this branch.
            ret = DefaultMetadataFinder.getMetaForFile(m_file);
            m_file.setCachedMetadata(ret);
            PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
        }
        return ret;
    }

    public void close()
    {
        // Nop
    }
}
