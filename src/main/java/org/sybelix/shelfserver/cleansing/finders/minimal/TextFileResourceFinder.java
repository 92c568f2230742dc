/*
 * Presents a single plain-text file as a one-document book. Every URI maps to a stream over the
 * same file, and the only URI included is the file's root URI. getInputSourceForUri returns null,
 * so callers read the stream and decode it with the charset detected in the constructor.
 */
package org.sybelix.shelfserver.cleansing.finders.minimal;

import java.io.IOException;
import java.io.InputStream;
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
import org.xml.sax.InputSource;

/**
 * Minimal resource finder for a plain text file. 
 * 
 */
public class TextFileResourceFinder implements PluckerProvider {

   /**
    * Protected so that subclasses can reach the file and root URI directly.
    */
   protected final ArchiveFile m_file;
   protected URI m_rootUri;
   
   private String m_sSourceCharset;
   
   private static final Logger LOGGER = LoggerFactory.getLogger(TextFileResourceFinder.class);

   public TextFileResourceFinder(ArchiveFile p_file) {
     
      m_file = p_file;

      try {
         // Only content analysis is used, since plain text carries no encoding declaration. On
         // failure the name utf8 is used instead.
         m_sSourceCharset = CharsetDetector.detectEncoding(m_file);
      }
      catch (IOException ex) {
         LOGGER.warn("Can't determine charset for " + m_file.getAbsolutePath() + " (" + ex.getLocalizedMessage() + ")");
         m_sSourceCharset = "utf8"; // this should at least give something semi-usable
      }
      
      try {
         m_rootUri = m_file.toUri();         
      }
      catch (IOException ex) {
         LOGGER.error("Couldn't convert filename to URI.", ex);
         m_rootUri = null;
      }
   }

   @Override
   public String getCharEncodingForUri(URI p_uri) {
      return m_sSourceCharset;
   }

   @Override
   public InputSource getInputSourceForUri(URI p_uri) throws IOException {
      return null; // this signals that we want to use the stream version
   }

   @Override
   public InputStream getInputStreamForUri(URI p_uri) throws IOException {
      // p_uri is ignored: any URI, root or not, yields a new stream over the whole file.
      return m_file.getInputStream();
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
      // Callers are told to handle every URI as plain text, whatever its path.
      return true; // our sole purpose, semantically
   }

   @Override
   public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage) {
      // Text files include only themselves 
      return (m_rootUri.equals(p_uri));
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
      // Metadata is derived once per file and then read back from the file's cache.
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
      // n/a
   }
}
