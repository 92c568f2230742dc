/*
 * Converts one FictionBook XML file from the archive into XHTML and serves the base64 binaries
 * embedded in it as image streams. process sends the whole book through a bundled stylesheet to
 * the caller's stream as UTF-8. getInputSourceForUri runs a second stylesheet into memory and
 * returns the result. Image requests arrive as xmlid URIs: the first one parses the file into a
 * DOM and builds an XPath prefix, and both are kept in fields for later ids. Every read of the raw
 * file decodes it with the charset found in the constructor.
 */
package org.sybelix.shelfserver.cleansing.finders.minimal;

import com.sun.org.apache.xpath.internal.XPathAPI;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.sax.SAXSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.cleansing.CharsetDetector;
import org.sybelix.shelfserver.cleansing.ContentProcessor;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class FB2FileResourceFinder implements ContentProcessor, PluckerProvider {

   /**
    * Namespace whose bound prefix, if any, qualifies the element names in the binary lookup XPath.
    */
   private static final String FB2_NAMESPACE = "http://www.gribuser.ru/xml/fictionbook/2.0";
   
   private final ArchiveFile m_file;
   private URI m_rootUri;

   private static final Logger LOGGER = LoggerFactory.getLogger(FB2FileResourceFinder.class.getName());
   /**
    * Charset name used for every read of the raw FB2 bytes; it is set once in the constructor.
    */
   private String m_charset;
   /**
    * Parsed book, built on the first image request; null until then or while parsing has failed.
    */
   private Document m_xmlDoc;
   /**
    * XPath text up to the opening quote of the id literal, built together with m_xmlDoc.
    */
   private String m_baseXpath;
   
   public FB2FileResourceFinder(ArchiveFile p_file) {
      m_file = p_file;

      try {
         // The XML declaration's encoding takes priority, and content analysis runs only when it
         // yields NOMATCH. A read failure falls back to UTF-8 so the finder stays usable.
         m_charset = CharsetDetector.detectXmlEncoding(m_file);
         if (CharsetDetector.NOMATCH.equals(m_charset)) {
            m_charset = CharsetDetector.detectEncoding(m_file);
         }
      } catch (IOException ex) {
         m_charset = "UTF-8";
         LOGGER.error("IOException while determining character encoding for FB2 file.", ex);
      }

      try {
         // A failed conversion leaves the root URI null and is logged, not thrown.
         m_rootUri = m_file.toUri();
      } catch (IOException ex) {
         LOGGER.error("Couldn't convert filename to URI.", ex);
         m_rootUri = null;
      }
   }

   @Override
   public void process(OutputStream p_os) throws IOException {

      OutputStreamWriter osw = null;
      InputStream xslStream = null;
      Reader xmlReader = null;
      try {

         // Renders the full book, images included, as opposed to the id-only stylesheet used by
         // getInputSourceForUri.
         xslStream = this.getClass().getClassLoader()
               .getResourceAsStream("org/sybelix/shelfserver/xslt/FB2_2_xhtml-withimages.xsl");
         if (xslStream == null) {
            throw new IOException("Error getting xslt");
         }
         osw = new OutputStreamWriter(p_os, Charset.forName("UTF-8").newEncoder());

         StreamSource ssXsl = new StreamSource(new InputStreamReader(xslStream, Charset.forName("UTF-8").newDecoder()));
         // A decoder from newDecoder() reports malformed input as an error instead of substituting
         // replacement characters, so a wrong charset guess surfaces as a failure rather than as
         // garbled text.
         xmlReader = new InputStreamReader(m_file.getInputStream(), Charset.forName(
               m_charset).newDecoder());
         // Parsed through a SAX reader that skips external entities and DTDs, not through a plain
         // stream source.
         SAXSource ssXml = createBookSource(xmlReader);
         StreamResult ssOutput = new StreamResult(osw);

         Transformer tf = TransformerFactory.newInstance().newTransformer(ssXsl);
         tf.transform(ssXml, ssOutput);

         // The result's writer is osw itself, so this acts on the encoder wrapping the caller's
         // stream. The flush below and the second close in finally must cope with an already
         // closed writer.
         Closer.close(ssOutput.getWriter());

         try {
            osw.flush();
         } catch (IOException ex) {
            // If already closed, it's okay - that's what we want.
            // Just do nothing here.
         }

      } catch (TransformerConfigurationException ex) {
         // Each transformer failure type is rethrown as an IOException that carries only the
         // message text.
         throw new IOException(ex.getLocalizedMessage());
      } catch (TransformerFactoryConfigurationError ex) {
         throw new IOException(ex.getLocalizedMessage());
      } catch (TransformerException ex) {
         throw new IOException(ex.getLocalizedMessage());
      } finally {
         Closer.close(osw);
         Closer.close(xmlReader);
         Closer.close(xslStream);
      }
   }

   @Override
   public String getCharEncodingForUri(URI p_uri) {
      // The root content is a String built in memory by the transform, so the encoding is fixed
      // and does not follow m_charset.
      return "UTF-8";
   }

   @Override
   public InputSource getInputSourceForUri(URI p_uri) throws IOException {

      InputStream xslStream = null;
      Reader xmlReader = null;
      try {

         // The image-id stylesheet presumably renders binary images as references, which then come
         // back through getInputStreamForUri.
         xslStream = this.getClass().getClassLoader()
               .getResourceAsStream("org/sybelix/shelfserver/xslt/FB2_2_xhtml-imageids.xsl");
         if (xslStream == null) {
            throw new IOException("Error getting xslt");
         }
         StringWriter sw = new StringWriter();

         StreamSource ssXsl = new StreamSource(new InputStreamReader(xslStream, Charset.forName("UTF-8").newDecoder()));
         xmlReader = new InputStreamReader(m_file.getInputStream(), Charset.forName(
               m_charset).newDecoder());
         SAXSource ssXml = createBookSource(xmlReader);
         StreamResult ssOutput = new StreamResult(sw);

         Transformer tf = TransformerFactory.newInstance().newTransformer(ssXsl);
         tf.transform(ssXml, ssOutput);

         // The whole output is buffered in sw before it is wrapped, so the returned source no
         // longer depends on the file reader closed in finally.
         ssOutput.getWriter().close();

         sw.flush();

         return new InputSource(new StringReader(sw.toString()));

      } catch (TransformerConfigurationException ex) {
         throw new IOException(ex.getLocalizedMessage());
      } catch (TransformerFactoryConfigurationError ex) {
         throw new IOException(ex.getLocalizedMessage());
      } catch (TransformerException ex) {
         throw new IOException(ex.getLocalizedMessage());
      } finally {
         Closer.close(xmlReader);
         Closer.close(xslStream);
      }
   }

   /**
    * Builds a namespace-aware SAX source over the reader. Parser setup failures become
    * TransformerException, so callers catch a single type.
    */
   private static SAXSource createBookSource(Reader p_reader) throws TransformerException {
      try {
         SAXParserFactory spf = SAXParserFactory.newInstance();
         spf.setNamespaceAware(true);
         // External general and parameter entities and the external DTD are not fetched, so a
         // DOCTYPE pointing outside the file is not resolved during the transform.
         spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
         spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
         spf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
         XMLReader reader = spf.newSAXParser().getXMLReader();
         return new SAXSource(reader, new InputSource(p_reader));
      } catch (ParserConfigurationException ex) {
         throw new TransformerException(ex);
      } catch (SAXException ex) {
         throw new TransformerException(ex);
      }
   }

   @Override
   public InputStream getInputStreamForUri(URI p_uri) throws IOException {

      // The root has no raw stream here. Its content comes as transformed XHTML from
      // getInputSourceForUri.
      if (m_rootUri.equals(p_uri)) {
         return null;
      }

      // Only inline binaries addressed by xmlid are served
      if (!"xmlid".equals(p_uri.getScheme())) {
         return null;
      }

      // The scheme-specific part is percent-decoded, so xmlid:cover.jpg gives the id cover.jpg.
      String sXmlId = p_uri.getSchemeSpecificPart();
      // An id containing a quote would break out of the xpath literal
      if (sXmlId.indexOf('\'') >= 0) {
         LOGGER.warn("Invalid image id at URI " + p_uri.toString());
         return null;
      }
      // Parsing happens lazily, once per finder. A SAXException returns null and leaves m_xmlDoc
      // null, so the next request tries again; an IOException from the read propagates.
      if (m_xmlDoc == null) {
         InputStreamReader isr = null;
         try {
            DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
            docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            docBuilderFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
            // An unknown charset name makes this constructor throw UnsupportedEncodingException,
            // which reaches the caller as an IOException.
            isr = new InputStreamReader(m_file.getInputStream(), m_charset);
            m_xmlDoc = docBuilder.parse(new InputSource(isr));

            String fbPrefix = m_xmlDoc.lookupPrefix(FB2_NAMESPACE);
            StringBuilder sb = new StringBuilder();
            sb.append('/');
            // When the document binds a non-empty prefix to the namespace, that prefix qualifies
            // both location steps. With prefix fb this gives /fb:FictionBook/fb:binary[@id=' and
            // otherwise /FictionBook/binary[@id='.
            if (fbPrefix != null && fbPrefix.length() > 0) {
               sb.append(fbPrefix).append(':');
            }
            sb.append("FictionBook/");
            if (fbPrefix != null && fbPrefix.length() > 0) {
               sb.append(fbPrefix).append(':');
            }
            sb.append("binary[@id='");
            m_baseXpath = sb.toString();
         } catch (ParserConfigurationException ex) {
            LOGGER.error("Error parsing XML for image xpath - no images will be found", ex);
            return null;
         } catch (SAXException ex) {
            LOGGER.error("Error parsing XML for image xpath - no images will be found", ex);
            return null;
         } finally {
            Closer.close(isr);
         }
      }

      try {
         StringBuilder sbXpath = new StringBuilder();
         // For id cover.jpg and no prefix the full expression is
         // /FictionBook/binary[@id='cover.jpg'].
         sbXpath.append(m_baseXpath).append(sXmlId).append("']");
         // The string value of the matched element is its base64 text, which is decoded into the
         // returned bytes.
         String sMimeImage = XPathAPI.eval(m_xmlDoc, sbXpath.toString()).toString();
         return new ByteArrayInputStream(Base64.decodeBase64(sMimeImage));
      } catch (TransformerException ex) {
         LOGGER.warn("Error processing xpath for image at URI " + p_uri.toString(), ex);
      }

      return null;
   }

   @Override
   public String getName() {
      return m_file.getName();
   }

   @Override
   public void populateQueue(List<URI> p_queue) {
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
      if (m_rootUri.equals(p_uri)) {
         return true;
      }
      // If the image is inline, we include it
      if ("xmlid".equals(p_uri.getScheme())) {
         return true;
      }
      return false;
   }

   @Override
   public boolean handlesExternalUrls() {
      return false;
   }

   @Override
   public BookMetadataModel getBookMeta() {
      // A cache miss derives default metadata from the file, stores it on the ArchiveFile and asks
      // the persistence layer to save it.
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
