/*
 * Treats a web page as a book. The root URL comes either from a saved InstantBook file or from a
 * URL and title passed in directly, and every resource is fetched over HTTP on demand.
 * getInputSourceForUri takes the charset from the Content-Type header. Failing that, it spools the
 * response to a temp file and runs HTML and content detection on the copy. close deletes the
 * newest temp file. Only the root page and images are included.
 */
package org.sybelix.shelfserver.cleansing.finders.minimal;

import com.distantchord.io.IOUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.sybelix.shelfserver.cleansing.CharsetDetector;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.model.InstantBook;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.XmlUtil;
import org.xml.sax.InputSource;

public class UrlFileResourceFinder implements PluckerProvider {

   private static final Logger LOGGER = Logger.getLogger(UrlFileResourceFinder.class.getName());

   /**
    * Null when the finder was built from a URL and title, and then getBookMeta neither reads nor
    * writes cached metadata.
    */
   private final ArchiveFile m_file;
   private final String m_url;
   /**
    * Not final: readDocumentTitle fills it from the page when it is null or empty.
    */
   private String m_name;
   private final URI m_root;
   /**
    * Spool of the latest response that had no charset in its header; reset to null when a later
    * response declares one.
    */
   private File m_tempFile;

   public UrlFileResourceFinder(ArchiveFile p_file) throws IOException {

      m_file = p_file;
      // The whole InstantBook is read from the file to get the URL and title, and the title may be
      // missing.
      InstantBook book = InstantBook.readFromStream(m_file.getName(), null, m_file.getInputStream());
      m_url = book.getUrl();
      m_name = book.getTitle();
      // URI.create throws an unchecked IllegalArgumentException for a malformed URL string.
      m_root = URI.create(m_url);
   }

   // For use without a backing archive file.
   public UrlFileResourceFinder(String p_sUrl, String p_sTitle) {

      m_file = null;
      m_name = p_sTitle;
      m_url = p_sUrl;
      m_root = URI.create(p_sUrl);
   }

   /**
    * The value is fixed; getInputSourceForUri decodes each response with its own detected charset
    * and does not consult this.
    */
   @Override
   public String getCharEncodingForUri(URI p_uri) {
      // We always UTF-8 here - no need to check.
      return "utf-8";
   }

   @Override
   public InputSource getInputSourceForUri(URI p_uri) throws IOException {

      // The cast requires an HTTP or HTTPS URI; for other schemes, such as file, the connection is
      // not an HttpURLConnection.
      HttpURLConnection conn = (HttpURLConnection) p_uri.toURL().openConnection();

      String sContentType = conn.getContentType();

      // Attempt to find defined charset in content headers
      String sEncoding = CharsetDetector.NOMATCH;
      if (sContentType != null && sContentType.length() > 0) {
         // For text/html; charset="UTF-8" the group captures UTF-8. Plain text/html does not match
         // and leaves NOMATCH.
         Pattern pat = Pattern.compile(".*charset\\s*=\\s*\"?([A-Za-z0-9_\\-]+)\"?.*",
               Pattern.CANON_EQ | Pattern.DOTALL | Pattern.MULTILINE | Pattern.CASE_INSENSITIVE);
         Matcher mat = pat.matcher(sContentType);
         if (mat.matches()) {
            sEncoding = mat.group(1);
         }
      }

      // If we didn't find encoding in header, we need to make a temp file
      // and try to determine encoding by analysis.
      if (CharsetDetector.NOMATCH.equals(sEncoding)) {

         // The body is spooled because the connection stream can be read only once, and the
         // detectors below each open the copy again.
         m_tempFile = File.createTempFile("instantBook",".tmp");
         FileOutputStream fos = null;
         try {
            fos = new FileOutputStream(m_tempFile);
            IOUtil.transfer(conn.getInputStream(), fos, 8192);
         }
         finally {
            Closer.close(fos);
         }

         // Determine encoding from HTML heuristics
         if (CharsetDetector.NOMATCH.equals(sEncoding)) {
            InputStream is = null;
            try {
               is = new FileInputStream(m_tempFile);
               sEncoding = CharsetDetector.detectHtmlEncoding(is);
            }
            finally {
               Closer.close(is);
            }
         }

         // Determine encoding by content analysis.
         if (CharsetDetector.NOMATCH.equals(sEncoding)) {
            InputStream is = null;
            try {
               is = new FileInputStream(m_tempFile);
               sEncoding = CharsetDetector.detectEncoding(is);
            }
            finally {
               Closer.close(is);
            }
         }

         // When both detectors fail, the response is decoded as ISO-8859-1.
         if (CharsetDetector.NOMATCH.equals(sEncoding)) {
            sEncoding = "ISO-8859-1";
         }
      }
      else {
         // A temp file from an earlier call holds another response.
         m_tempFile = null;
      }

      InputStream is = null;
      try {
         
         // Return a stream reading from the saved temp file, if we have one
         if (m_tempFile != null) {
            is = new FileInputStream(m_tempFile);
         }
         else {
            is = conn.getInputStream();
         }
         // The returned reader owns the stream, and the caller must close it. An unknown charset
         // name throws here, and finally still runs.
         Reader rdr = new InputStreamReader(is, sEncoding);
         return new InputSource(rdr);
      }
      finally {
         // deleteOnExit only marks the file for removal when the JVM ends; close deletes the
         // current file earlier.
         if (m_tempFile != null) {
            // this will take care of the temp file if an exception was thrown above
            m_tempFile.deleteOnExit();
         }
      }
   }

   /**
    * Returns the document title. If none was given, the document is fetched
    * and its title read from the HTML.
    */
   public String readDocumentTitle() throws IOException {

      // Fetches and parses the root page only when no title was supplied. The result is stored in
      // m_name, so getName returns it afterwards.
      if (m_name == null || m_name.length() == 0) {
         m_name = XmlUtil.extractHtmlTitle(getInputSourceForUri(m_root), m_root.toString());
      }
      return m_name;
   }

   @Override
   public InputStream getInputStreamForUri(URI p_uri) throws IOException {

      try {
         HttpURLConnection conn = (HttpURLConnection) p_uri.toURL().openConnection();
         // HttpURLConnection reports a 404 as FileNotFoundException, which becomes null. Other
         // HTTP or network errors propagate as IOException.
         return conn.getInputStream();
      }
      catch (FileNotFoundException ex) {
         LOGGER.warn("404 Not Found retrieving " + p_uri.toString());
         return null;
      }
   }

   @Override
   public String getName() {
      return m_name;
   }

   @Override
   public void populateQueue(List<URI> p_queue) {
   }

   @Override
   public URI getRootUri() {
      return m_root;
   }

   @Override
   public boolean isUriPlainText(URI p_uri) {

      // The test is a plain suffix match on the path: /notes.txt is plain text, and so is
      // /fulltxt.
      if (p_uri != null && p_uri.getPath().endsWith("txt")) {
         return true;
      }
      return false;
   }

   @Override
   public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage) {
     
      if (p_uri == null) {
         return false;
      }
      // We always include the original
      if (p_uri.equals(m_root)) {
         return true;
      }
      
      // URL always includes in any images from the page.
      return p_bIsImage;
   }

   @Override
   public boolean handlesExternalUrls() {
      return true;
   }

   @Override
   public BookMetadataModel getBookMeta() {
      BookMetadataModel dat = null;
      if (m_file != null) {
         dat = m_file.getCachedMetadata();
      }
      if (dat == null) {
         // Underscores in the title become spaces, so My_Page becomes My Page. The page URL serves
         // as the identifier.
         dat = new BookMetadataModel(m_name == null ? null : m_name.replaceAll("_", " "));
         dat.setIdentifier(m_url);
         
         if (m_file != null) {
            // Art lookup, caching and persistence happen only when a backing archive file exists.
            dat.findArtForFile(m_file);
            m_file.setCachedMetadata(dat);
            PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
         }
      }
      return dat;
   }

   @Override
   public void close() {
      // Only the latest temp file is deleted here; spools from earlier calls rely on their
      // deleteOnExit marking.
      if (m_tempFile != null) {
         if (!m_tempFile.delete()) {
            LOGGER.warn("Couldn't delete URL File temp");
         }
      }
   }
}
