/*
 * Turns a Word document into plain UTF-8 text. Either process writes the text to a stream, or an
 * in-memory stream serves it for a URI. Both paths read the archive file again and extract
 * paragraph text with POI's WordExtractor, one paragraph per line. The root URI is the file's own
 * URI, and shouldIncludeUri accepts only that URI, while populateQueue adds nothing, so a crawler
 * sees a single plain-text document. Metadata comes from the cache or from DefaultMetadataFinder,
 * and is persisted after it is derived.
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringWriter;
import java.net.URI;
import java.util.List;

import org.apache.poi.hwpf.extractor.WordExtractor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.cleansing.ContentProcessor;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.xml.sax.InputSource;

public class DocFileResourceFinder implements ContentProcessor, PluckerProvider {

  private final ArchiveFile m_file;

  private URI m_rootUri;

  private static final Logger LOGGER = LoggerFactory.getLogger(DocFileResourceFinder.class.getName());
  
  public DocFileResourceFinder(ArchiveFile p_file) {
    m_file = p_file;
    
    try {
      // A failed conversion is logged and leaves the root URI null.
      m_rootUri = m_file.toUri();
    } catch (IOException ex) {
      LOGGER.error("Couldn't convert filename to URI.", ex);
      m_rootUri = null;
    }
  }

  @Override
  public void process(OutputStream p_os) throws IOException {
    OutputStreamWriter osw = null;
    try {
      osw = new OutputStreamWriter(p_os, "UTF-8");
      // The whole text is extracted into memory before any character reaches the writer.
      osw.write(textStringFromDoc(m_file.getInputStream()));
      osw.flush();
    } finally {
      Closer.close(osw);
    }

  }

  private String textStringFromDoc(InputStream p_is) throws IOException {
    try {
      WordExtractor wex = new WordExtractor(p_is);
      String[] arParagraphs = wex.getParagraphText();
      StringWriter sw = new StringWriter();
      // Each paragraph is followed by a newline, so paragraphs "A" and "B" give "A\nB\n".
      for (int i = 0; i < arParagraphs.length; i++) {
        sw.write(arParagraphs[i]);
        sw.write("\n");
      }
      sw.flush();
      return sw.toString();
    } catch (IllegalStateException ex) {
      LOGGER.warn("Unsupported MSWord file: " + ex.getMessage());
      return "Unsupported MSWord file: " + ex.getMessage();
    }
  }

  @Override
  public String getCharEncodingForUri(URI p_uri) {
    return "UTF-8";
  }

  @Override
  public InputSource getInputSourceForUri(URI p_uri) throws IOException {
    InputStream is = getInputStreamForUri(p_uri);
    if (is == null) {
      return null;
    }

    Reader rdr = new InputStreamReader(is, getCharEncodingForUri(p_uri));
    return new InputSource(rdr);
  }

  @Override
  public InputStream getInputStreamForUri(URI p_uri) throws IOException {
    // Every URI returns the same document text; p_uri only selects the encoding, which is always
    // UTF-8.
    InputStream fis = null;

    try {
      fis = m_file.getInputStream();
      // The text is fully extracted and encoded before the finally block closes the source, so the
      // returned byte stream does not depend on it.
      return new ByteArrayInputStream(
          textStringFromDoc(fis).getBytes(getCharEncodingForUri(p_uri)));
    } finally {
      Closer.close(fis);
    }
  }

  @Override
  public String getName() {
    return m_file.getName();

  }

  @Override
  public URI getRootUri() {
    return m_rootUri;
  }

  @Override
  public boolean isUriPlainText(URI p_uri) {
    // Every URI is reported as plain text, matching the extracted output.
    return true;
  }

  @Override
  public void populateQueue(List<URI> p_queue) {
    // Nothing to do.  Content gets processed in the process(OutputStream)
  }

  @Override
  public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage) {
    // Only the document's own URI is included.
    return m_rootUri.equals(p_uri);
  }

  @Override
  public boolean handlesExternalUrls() {
    return false;
  }

  @Override
  public BookMetadataModel getBookMeta() {
    BookMetadataModel ret = m_file.getCachedMetadata();

    if (ret == null) {
      ret = DefaultMetadataFinder.getMetaForFile(m_file);
      m_file.setCachedMetadata(ret);
      PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
    }

    return ret;
  }

  @Override
  public void close() {
    // Nothing to do.
  }


}
