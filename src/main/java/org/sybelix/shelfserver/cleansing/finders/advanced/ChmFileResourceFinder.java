/*
 * Opens a CHM archive and exposes its HTML documents to a content crawler as file-scheme URIs,
 * along with metadata for the book. Disk files are opened in place; other archive entries are
 * first copied to a temporary file, which close deletes. The constructor then builds two parallel
 * path lists, lowercase and original-case. They come from the archive's hhc contents file or, when
 * none exists, from every entry. The first lowercase path becomes the root URI, and populateQueue
 * turns every lowercase path into a URI. Content is fetched by the lowercased scheme-specific part
 * and decoded with the encoding the CHM manager reports.
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import com.distantchord.io.IOUtil;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.xml.sax.InputSource;
import org.yufeng.jchmlib.ChmManager;
import org.yufeng.jchmlib.FileEntry;

public class ChmFileResourceFinder implements PluckerProvider, Closeable {

  private ChmManager m_chmMan;
  /**
   * Path of the temporary copy; it is null for disk files and after close, which tells close
   * whether there is anything to delete.
   */
  private String     m_sTempFile;
  private URI        m_rootUri;
  private final ArchiveFile m_file;

  /**
   * Lowercase document paths in contents order; entry 0 becomes the root URI and every entry is
   * queued by populateQueue.
   */
  private final ArrayList<String> m_index     = new ArrayList<String>();
  /**
   * The same paths as m_index in their original case, added in the same order so positions
   * correspond.
   */
  private final ArrayList<String> m_indexCs     = new ArrayList<String>();

  private static final Logger LOGGER = LoggerFactory.getLogger(ChmFileResourceFinder.class.getName());

  // TODO: This isn't all attributes of a param tag.  Need to fix it.
  private static final Pattern FILENAME_PATTERN = Pattern.compile(
      "<param name=\\\"Local\\\" value=\\\"([^\\\"]+)\\\"", Pattern.CASE_INSENSITIVE);


  public ChmFileResourceFinder(ArchiveFile p_file) throws IOException {
    m_file = p_file;
    
    if (p_file.isDiskFile()) {
      m_chmMan = new ChmManager(p_file.getAbsolutePath());
    } else {
      File fTmp = File.createTempFile("sscchm", ".chm");
      m_sTempFile = fTmp.getAbsolutePath();
      InputStream is = null;
      OutputStream os = null;

      try {
        is = p_file.getInputStream();
        os = new FileOutputStream(fTmp);
        // Copies the entry in 8192-byte chunks to a real file, because the manager is built from a
        // path string.
        IOUtil.transfer(is, os, 8192);
        os.flush();
        m_chmMan = new ChmManager(m_sTempFile);
      } finally {
        Closer.close(os);
        Closer.close(is);
        // m_chmMan is still null only when the copy or the manager constructor threw; that
        // exception then propagates to the caller after cleanup.
        if (m_chmMan == null) {
          // No instance is made for the caller to close, so the temp file goes now.
          close();
        }
      }
    }

    try {
      // A corrupt archive is logged rather than thrown, which leaves the index empty or partial;
      // if it is empty, the root lookup below hits IndexOutOfBoundsException and the root URI
      // stays null.
      buildDocumentIndex();
    } catch (RuntimeException ex) {
      LOGGER.error("Corrupt CHM found at " + p_file.getAbsolutePath() + ".  Error was: " + ex.getLocalizedMessage());
    }

    try {
      // With a null fragment the path becomes the scheme-specific part, so "/ch1.htm" gives
      // file:/ch1.htm.
      m_rootUri = new URI("file", m_index.get(0), null);
    } catch (URISyntaxException ex) {
      LOGGER.error("Couldn't make URI from CHM root document name.");
      m_rootUri = null;
    } catch (IndexOutOfBoundsException ex) {
      LOGGER.error("Couldn't make URI from CHM root document name.");
      m_rootUri = null;
    }
  }

  protected void buildDocumentIndex() {
    ArrayList<FileEntry> files = m_chmMan.enumerateFiles();

    String sHhc = null;
    for (FileEntry fe : files) {
      // Takes only the first entry ending in hhc; any later ones are ignored.
      if (fe.entryName.endsWith("hhc")) {
        sHhc = m_chmMan.retrieveFile(fe);
        break;
      }
    }

    if (sHhc == null) {
      // Without a contents file, index every entry in the archive.
      LOGGER.warn("No CHM index found for " + m_file.getAbsolutePath());
      for (FileEntry fe : files) {
        m_indexCs.add(fe.entryName);
        m_index.add(fe.entryName.toLowerCase());
      }
      return;
    }

    // Collect the html documents listed in the contents file.
    Matcher mat = FILENAME_PATTERN.matcher(sHhc);
    while (mat.find()) {
      String sLocalPath = mat.group(1);
      // The suffix check is case-sensitive, so a value ending in ".HTM" is skipped. A leading
      // slash is added, so "Ch1.htm" becomes "/ch1.htm" in m_index and "/Ch1.htm" in m_indexCs.
      if (sLocalPath.endsWith("html") || sLocalPath.endsWith("htm")) {
        m_index.add("/" + sLocalPath.toLowerCase());
        m_indexCs.add("/" + sLocalPath);
      }
    }

  }

  /**
   * Prefixes a slash to the relative name and asks the manager for that object; names ending in
   * pixel.gif return null without any lookup.
   */
  public byte[] findImage(String p_sName) {
    String sPartLocation = "/" + p_sName;

    // We don't want to read these in.  These image files are reserved by the
    // CHM file format and do not contain real content, just CHM metadata.
    if (sPartLocation.endsWith("pixel.gif")) {
      return null;
    }

    // Otherwise, try to get the data.
    return m_chmMan.retrieveObject(sPartLocation);
  }

  @Override
  public String getCharEncodingForUri(URI p_uri) {
    return m_chmMan.getEncoding();
  }

  @Override
  public InputSource getInputSourceForUri(URI p_uri) throws IOException {
    InputStream is = getInputStreamForUri(p_uri);
    if (is == null) {
      LOGGER.info("Couldn't find content for uri " + p_uri);
      return null;
    }

    Reader rdr = new InputStreamReader(is, getCharEncodingForUri(p_uri));
    return new InputSource(rdr);
  }

  @Override
  public InputStream getInputStreamForUri(URI p_uri) throws IOException {
    if ("file".equals(p_uri.getScheme())) {
      // Lowercased to match the lowercase index, so file:/Ch1.htm looks up /ch1.htm.
      String sName = p_uri.getSchemeSpecificPart().toLowerCase();
      return new ByteArrayInputStream(m_chmMan.retrieveObject(sName));
    } else {
      return null;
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
    return false;
  }

  @Override
  public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage) {
    return true;
  }

  @Override
  public void close() throws IOException {
    // Deletes the temporary copy, or schedules deletion at JVM exit if deletion fails; clearing
    // the path makes a second call do nothing.
    if (m_sTempFile != null) {
      File f = new File(m_sTempFile);
      if (!f.delete()) {
        f.deleteOnExit();
      }
      m_sTempFile = null;
    }
  }

  @Override
  public void populateQueue(List<URI> p_queue) {
    for (String s : m_index) {
      try {
        URI u = new URI("file", s, null);
        p_queue.add(u);
      } catch (URISyntaxException ex) {
        // An invalid path is logged and skipped, so the rest of the index is still queued.
        LOGGER.info("Index for " + m_file.getName() + " contained invalid URI " + s);
      }
    }
  }

  @Override
  public boolean handlesExternalUrls() {
    return false;
  }

  @Override
  public BookMetadataModel getBookMeta() {
    // Cached metadata wins; otherwise it is derived by DefaultMetadataFinder, cached on the file
    // and persisted.
    BookMetadataModel ret = m_file.getCachedMetadata();

    if (ret == null) {
      ret = DefaultMetadataFinder.getMetaForFile(m_file);
      m_file.setCachedMetadata(ret);
      PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
    }

    return ret;
  }

}
