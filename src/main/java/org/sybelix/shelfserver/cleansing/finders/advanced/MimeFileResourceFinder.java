/*
 * Reads a MIME HTML archive once, in the constructor, and answers every later request from the
 * parsed parts. Nested multiparts are flattened into leaf parts in document order. The first
 * text/html leaf becomes the root page and the other leaves are indexed by resolved
 * Content-Location and by Content-ID. Stream, charset and inclusion requests all go through
 * findPart, which maps a URI to the root, a cid: part or a located part. Metadata comes from the
 * cache, or else from the file name with the title taken from the root page's HTML.
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Part;
import javax.mail.Session;
import javax.mail.internet.ContentType;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimePart;
import javax.mail.internet.MimeUtility;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.cleansing.CharsetDetector;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.StreamUtil;
import org.sybelix.shelfserver.util.XmlUtil;
import org.xml.sax.InputSource;

/**
 * Resource finder for a MIME HTML archive (.mht): the first text/html part is the page, and the
 * other parts are the resources it refers to by Content-Location or by cid: and Content-ID.
 */
public class MimeFileResourceFinder implements PluckerProvider {

   private final ArchiveFile m_file;
   /** The root part's Content-Location, else the file's own URI. */
   private URI m_rootUri;
   /**
    * The first text/html leaf in document order; the constructor throws rather than return with
    * this null.
    */
   private Part m_rootPart;
   /** The other parts by their Content-Location resolved against the root URI. */
   private final Map<URI, Part> m_partsByLocation = new HashMap<URI, Part>();
   /** The other parts by their Content-ID without its angle brackets. */
   private final Map<String, Part> m_partsByCid = new HashMap<String, Part>();

   private static final Logger LOGGER = LoggerFactory.getLogger(MimeFileResourceFinder.class.getName());

   /**
    * Reads the whole message.
    *
    * @throws IOException if the file can't be read as MIME or holds no HTML part.
    */
   public MimeFileResourceFinder(ArchiveFile p_mhtFile) throws IOException {

      m_file = p_mhtFile;

      // Declared outside the try so the finally can close it whether parsing succeeds or fails.
      InputStream is = null;
      try {
         is = m_file.getInputStream();
         // The session carries no settings; it is only needed to parse the message from the
         // stream.
         final MimeMessage msg = new MimeMessage(Session.getInstance(new Properties()), is);
         final List<Part> parts = new ArrayList<Part>();
         // Flattening matters because a multipart/related wrapper would otherwise be the only
         // top-level part and would never match text/html.
         collectParts(msg, parts);

         // Only the first HTML leaf becomes the root; any later HTML leaves are indexed like any
         // other resource.
         for (Part part : parts) {
            if (part.isMimeType("text/html")) {
               m_rootPart = part;
               break;
            }
         }
         if (m_rootPart == null) {
            throw new IOException("No HTML part in " + m_file.getName());
         }

         // Whitespace is already trimmed and the URI is normalized, so a location "
         // a/./b/page.htm" becomes "a/b/page.htm".
         final String sRootLocation = getLocation(m_rootPart);
         if (sRootLocation != null) {
            try {
               m_rootUri = new URI(sRootLocation).normalize();
            }
            catch (URISyntaxException ex) {
               LOGGER.warn("Invalid Content-Location " + sRootLocation + " in " + m_file.getName());
            }
         }
         // Used when the header is absent or unparsable, so m_rootUri is never null and relative
         // locations still resolve.
         if (m_rootUri == null) {
            m_rootUri = m_file.toUri();
         }

         // The root is skipped so it is reachable only through m_rootUri.
         for (Part part : parts) {
            if (part == m_rootPart) {
               continue;
            }
            final String sLocation = getLocation(part);
            if (sLocation != null) {
               try {
                  // Relative locations resolve against the root: with root "a/b/page.htm",
                  // "img/x.png" is stored as "a/b/img/x.png". When two parts share a location, the
                  // later one replaces the earlier.
                  m_partsByLocation.put(m_rootUri.resolve(new URI(sLocation)).normalize(), part);
               }
               catch (URISyntaxException ex) {
                  LOGGER.warn("Invalid Content-Location " + sLocation + " in " + m_file.getName());
               }
            }
            // A part with both headers goes into both maps.
            final String sCid = ((MimePart) part).getContentID();
            if (sCid != null) {
               // Strips one leading "<" and one trailing ">", so "<img1@x>" is stored as "img1@x"
               // and matches a request for "cid:img1@x".
               m_partsByCid.put(sCid.trim().replaceAll("^<|>$", ""), part);
            }
         }
      }
      catch (MessagingException ex) {
         throw new IOException("Error reading MIME file " + m_file.getName() + ": " + ex.getMessage());
      }
      finally {
         Closer.close(is);
      }
   }

   /**
    * Adds the leaf parts of p_part, in order, to p_parts.
    */
   private static void collectParts(Part p_part, List<Part> p_parts) throws MessagingException, IOException {
      if (p_part.isMimeType("multipart/*")) {
         final Multipart mp = (Multipart) p_part.getContent();
         for (int i = 0; i < mp.getCount(); i++) {
            collectParts(mp.getBodyPart(i), p_parts);
         }
      }
      else {
         p_parts.add(p_part);
      }
   }

   private static String getLocation(Part p_part) throws MessagingException {
      // With a null delimiter only the first Content-Location header is returned. It is trimmed
      // because surrounding spaces would make URI parsing fail.
      final String sLocation = ((MimePart) p_part).getHeader("Content-Location", null);
      return sLocation == null ? null : sLocation.trim();
   }

   /**
    * The root part, the part with that cid:, or the part with that location; null if the file
    * holds none.
    */
   private Part findPart(URI p_uri) {
      // The root is tested first, so it is found even when it also has a Content-ID or its
      // location appears among the others.
      if (p_uri.equals(m_rootUri)) {
         return m_rootPart;
      }
      // Only the scheme is compared case-insensitively; the id itself must match the stored id
      // exactly.
      if ("cid".equalsIgnoreCase(p_uri.getScheme())) {
         return m_partsByCid.get(p_uri.getSchemeSpecificPart());
      }
      // Normalizing lets "a/./x.png" match the stored "a/x.png".
      return m_partsByLocation.get(p_uri.normalize());
   }

   /**
    * The part's charset parameter, else detected as HtmlFileResourceFinder does.
    */
   @Override
   public String getCharEncodingForUri(URI p_uri) {
      final Part part = findPart(p_uri);
      // A URI the archive doesn't hold falls back to UTF-8.
      if (part == null) {
         return "UTF-8";
      }
      try {
         final String sCharset = new ContentType(part.getContentType()).getParameter("charset");
         if (sCharset != null) {
            return MimeUtility.javaCharset(sCharset);
         }

         // The bytes are buffered once because each detector consumes its stream. Both passes then
         // read fresh streams over the same array instead of decoding the part twice.
         final ByteArrayOutputStream bos = new ByteArrayOutputStream();
         final InputStream is = part.getInputStream();
         try {
            StreamUtil.copy(is, bos);
         }
         finally {
            Closer.close(is);
         }
         String sDetected = CharsetDetector.detectHtmlEncoding(new ByteArrayInputStream(bos.toByteArray()));
         if (CharsetDetector.NOMATCH.equals(sDetected)) {
            sDetected = CharsetDetector.detectEncoding(new ByteArrayInputStream(bos.toByteArray()));
         }
         return sDetected;
      }
      catch (MessagingException ex) {
         LOGGER.warn("Error determining charset for URI " + p_uri + " " + ex.getMessage());
      }
      catch (IOException ex) {
         LOGGER.warn("Error determining charset for URI " + p_uri + " " + ex.getMessage());
      }
      // Reached only after either exception has been logged.
      return "UTF-8";
   }

   @Override
   public InputSource getInputSourceForUri(URI p_uri) throws IOException {

      InputStream is = getInputStreamForUri(p_uri);

      if (is == null) {
         return null;
      }

      // The reader decodes the bytes, so the InputSource carries characters and sets no encoding
      // of its own.
      Reader rdr = new InputStreamReader(is, getCharEncodingForUri(p_uri));
      return new InputSource(rdr);
   }

   /**
    * The decoded content of the part, or null if the file holds no part for p_uri.
    */
   @Override
   public InputStream getInputStreamForUri(URI p_uri) throws IOException {

      // An unknown URI yields null rather than an exception; getInputSourceForUri passes that null
      // on.
      final Part part = findPart(p_uri);
      if (part == null) {
         LOGGER.info("Failed find InputStream for URI " + p_uri);
         return null;
      }
      try {
         // The stream returned here has the part's transfer encoding already decoded.
         return part.getInputStream();
      }
      catch (MessagingException ex) {
         throw new IOException("Error decoding part " + p_uri + ": " + ex.getMessage());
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

   /**
    * The root and the parts the file holds; image parts only when requested as images.
    */
   @Override
   public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage) {
      final Part part = findPart(p_uri);
      try {
         return part != null && (p_bIsImage || !part.isMimeType("image/*"));
      }
      catch (MessagingException ex) {
         LOGGER.warn("Error reading content type for URI " + p_uri + " " + ex.getMessage());
         return false;
      }
   }

   @Override
   public void populateQueue(List<URI> p_queue) {
      // No-op: the parts are reached from the page.
   }

   @Override
   public boolean handlesExternalUrls() {
      return false;
   }

   @Override
   public BookMetadataModel getBookMeta() {
      // The cache is checked first; parsing and persisting happen only when it holds nothing.
      BookMetadataModel ret = m_file.getCachedMetadata();
      if (ret == null) {
         ret = DefaultMetadataFinder.getMetaForFile(m_file);

         try {
            // The root page's HTML title replaces the file-name title. If reading the page fails,
            // the file-name metadata stands.
            String sTitle = XmlUtil.extractHtmlTitle(getInputSourceForUri(m_rootUri), m_rootUri.toString());
            ret.setTitle(sTitle);
         }
         catch (IOException ex) {
            LOGGER.warn("Error extracting HTML title from document");
         }
         // Stored even when title extraction failed, so the cache lookup above can find it.
         m_file.setCachedMetadata(ret);
         PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
      }
      return ret;
   }

   @Override
   public void close() {
      // n/a: the message is held in memory.
   }
}
