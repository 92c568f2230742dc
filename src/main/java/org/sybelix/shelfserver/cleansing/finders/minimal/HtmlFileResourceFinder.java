/*
 * Serves an HTML file from an archive together with the files that sit beside it. The root URI
 * maps to the HTML file itself, and any other URI is resolved against the file's parent directory.
 * Of those, only the ones that resolve to embeddable files are included. Every resource is decoded
 * with the one charset detected for the HTML file, and on the first request getBookMeta adds the
 * page title to the default metadata.
 */
package org.sybelix.shelfserver.cleansing.finders.minimal;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.cleansing.CharsetDetector;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.FileIdentifier;
import org.sybelix.shelfserver.util.XmlUtil;
import org.xml.sax.InputSource;

/**
 * Minimal resource finder for any archive directory containing an HTML file. 
 * 
 */
public class HtmlFileResourceFinder implements PluckerProvider {

   /**
    * Parent directory of the HTML file; all non-root URIs are resolved relative to it.
    */
   private final ArchiveFile m_baseDir;
   private final ArchiveFile m_file;
   private URI m_rootUri;
   
   private String m_charset;

   private static final Logger LOGGER = LoggerFactory.getLogger(HtmlFileResourceFinder.class.getName());

   public HtmlFileResourceFinder(ArchiveFile p_htmlFile) throws IOException {
     
      m_file = p_htmlFile;
      m_baseDir = p_htmlFile.getParentFile();
      
      // Charset declarations inside the HTML are tried first and content analysis second. Unlike
      // the other finders, an IOException here propagates out of the constructor.
      m_charset = CharsetDetector.detectHtmlEncoding(m_file);
      if (CharsetDetector.NOMATCH.equals(m_charset)) {
         m_charset = CharsetDetector.detectEncoding(m_file);
      }
      
      try {
         m_rootUri = m_file.toUri();         
      }
      catch (IOException ex) {
         LOGGER.error("Couldn't convert filename to URI.", ex);
         m_rootUri = null;
      }
   }

   public InputStream getHtmlStream() throws IOException {
      return m_file.getInputStream();
   }

   @Override
   public String getCharEncodingForUri(URI p_uri) {
      // The HTML file's charset is applied to every URI, including resolved neighbours.
      return m_charset;
   }

   @Override
   public InputSource getInputSourceForUri(URI p_uri) throws IOException {

      // A URI that resolves to nothing yields null, and the caller gets null instead of an empty
      // source.
      InputStream is = getInputStreamForUri(p_uri);

      if (is == null) {
         return null;
      }

      // The charset is passed by name, so an unrecognised name throws
      // UnsupportedEncodingException.
      Reader rdr = new InputStreamReader(is, getCharEncodingForUri(p_uri));
      return new InputSource(rdr);
   }

   @Override
   public InputStream getInputStreamForUri(URI p_uri) throws IOException {

      // Calling equals on p_uri means that a null root URI, left by a failed conversion, simply
      // never matches.
      if (p_uri.equals(m_rootUri)) {
         return m_file.getInputStream();
      }

      ArchiveFile resFile = ArchiveFile.resolveFromUri(m_baseDir, p_uri);
      if (resFile != null) {
         return resFile.getInputStream();
      }
      
      LOGGER.info("Failed find InputStream for URI " + p_uri);
      return null;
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
      
      // Everything should include the main doc 
      if (p_uri.equals(m_rootUri)) {
         return true;
      }

      // Is target an embeddable file?
      ArchiveFile f = ArchiveFile.resolveFromUri(m_baseDir, p_uri);
      return (f != null && FileIdentifier.isFileEmbeddable(f));
   }

   @Override
   public void populateQueue(List<URI> p_queue) {
      // No-op. Minimal impl.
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

         try {
            // The title is set only when extraction succeeds. After an IOException the default
            // title from DefaultMetadataFinder is kept and cached.
            String sTitle = XmlUtil.extractHtmlTitle(getInputSourceForUri(m_rootUri), m_rootUri.toString());
            ret.setTitle(sTitle);
         }
         catch (IOException ex) {
            LOGGER.warn("Error extracting HTML title from document");
         }
         m_file.setCachedMetadata(ret);
         PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
      }
      return ret;
   }

   @Override
   public void close() {
      // n/a
   }
}
