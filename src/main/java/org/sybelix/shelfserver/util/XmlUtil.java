/*
 * Parses XML into a namespace-aware DOM, reads values from it with precompiled XPath expressions,
 * serializes a DOM node, and extracts the title of an HTML page through a NekoHTML reader that
 * feeds TitleHandler. Parse and transform failures are rethrown as IOException carrying only the
 * cause's message, while XPath failures are logged and give a null result.
 */
package org.sybelix.shelfserver.util;

import com.distantchord.html.NekoHtmlReader;
import com.distantchord.xml.AbstractXMLReader;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class XmlUtil {
  private static final Logger s_logger = LoggerFactory.getLogger(XmlUtil.class.getName());

  private static final String XML_ERROR = "Error parsing XML File";

  private XmlUtil()
  {

  }

  /**
   * Both file overloads open a stream and pass it to the stream overload, which closes it.
   */
  public static Document readXmlDocument(ArchiveFile p_file)
      throws IOException {
      return readXmlDocument(p_file.getInputStream());
  }

  public static Document readXmlDocument(File p_file)
      throws IOException {
      return readXmlDocument(new FileInputStream(p_file));
  }

  public static Document readXmlDocument(InputStream p_is)
      throws IOException {
    try {
      final DocumentBuilderFactory docFactory = DocumentBuilderFactory
          .newInstance();
      // Without namespace awareness, XPath expressions with namespace prefixes would not match
      // elements of namespaced documents.
      docFactory.setNamespaceAware(true);
      // Do not resolve external entities from untrusted documents
      docFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      docFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      DocumentBuilder builder = docFactory.newDocumentBuilder();
      return builder.parse(p_is);
    } catch (ParserConfigurationException ex) {
      throw new IOException(XML_ERROR + ": " + ex.getMessage());
    } catch (SAXException ex) {
      throw new IOException(XML_ERROR + ": " + ex.getMessage());
    } finally {
      // The stream is closed on every path, including a failed parse, so callers must not use it
      // afterwards.
      Closer.close(p_is);
    }
  }
  /**
   * Returns the value of the first matching node, which for an attribute is its text; null when
   * nothing matches or evaluation fails.
   */
  public static String extractXPathAttribute(Document p_doc,
      XPathExpression p_xpath)
  {
    try {
      Node node = (Node) p_xpath.evaluate(p_doc, XPathConstants.NODE);
      if(node == null) return null;
      return node.getNodeValue();
    } catch (XPathException ex) {
      s_logger.info("Error parsing ePub container", ex);
    }
    return null;
  }

  public static String extractXPathString(Document p_doc,
      XPathExpression p_xpath)
  {
    try {

      NodeList nodes = (NodeList) p_xpath.evaluate(p_doc,
          XPathConstants.NODESET);

      StringBuilder sb = new StringBuilder();
      for (int i = 0; i < nodes.getLength(); i++) {
        // Each value is followed by one space, so text nodes "a" and "b" give "a b " with a
        // trailing space, and no match gives "".
        sb.append(nodes.item(i).getNodeValue()).append(" ");
      }

      return sb.toString();
    } catch (XPathException ex) {
      s_logger.info(XML_ERROR, ex);
    }
    return null;
  }

  public static NodeList extractXPathNodeList(Document p_doc,
      XPathExpression p_xpath)
    {
      try {

        return (NodeList) p_xpath.evaluate(p_doc,
            XPathConstants.NODESET);

      } catch (XPathException ex) {
        s_logger.info(XML_ERROR, ex);
      }
      // Reached only when evaluation failed, so callers get null rather than an empty list.
      return null;
    }

  /**
   * <p>
   * Uses the XSLT transformer to write out a DOM node. If a stream is not
   * provided, then the node is written to System.out.
   * </p>
   *
   * @param p_root node to dump
   * @param p_stream the stream to dump data to
   * @throws IOException
   */
  public static void dumpDOMDocument(Node p_root, OutputStream p_stream)
      throws IOException
  {
    try {
      final StreamResult sr;
      // With no stream, output goes to System.out after a blank-line separator.
      if (p_stream == null) {
        sr = new StreamResult(System.out);
        System.out.println("\n");
      } else {
        sr = new StreamResult(p_stream);
      }

      Transformer transformer = TransformerFactory.newInstance()
          .newTransformer();

      // Write the DOM without indentation
      transformer.setOutputProperty(OutputKeys.INDENT, "no");
      // A transformer built without a stylesheet does an identity copy, so the node is serialized
      // as it stands.
      transformer.transform(new DOMSource(p_root), sr);
    } catch (TransformerConfigurationException ex) {
      throw new IOException(ex.getMessage());
    } catch (TransformerFactoryConfigurationError ex) {
      throw new IOException(ex.getMessage());
    } catch (TransformerException ex) {
      throw new IOException(ex.getMessage());
    }
  }

    public static String extractHtmlTitle(InputSource p_inputSource, String p_rootUri) throws IOException {

        try {

            final AbstractXMLReader reader = new NekoHtmlReader();
            // Use the input source's encoding as the default, if it has one
            if (p_inputSource.getEncoding() != null) {
                reader.setProperty("http://cyberneko.org/html/properties/default-encoding", p_inputSource.getEncoding());
            }

            // The charset declared inside the page is ignored, so the encoding comes from the
            // input source or the reader's default.
            reader.setFeature("http://cyberneko.org/html/features/scanner/ignore-specified-charset", true);
            reader.setFeature("http://cyberneko.org/html/features/scanner/normalize-attrs", true);

            // The system ID is the base against which relative references in the page are
            // resolved.
            p_inputSource.setSystemId(p_rootUri);


            final TitleHandler titleHandler = new TitleHandler();
            reader.setContentHandler(titleHandler);
            reader.parse(p_inputSource);
            // Null when the page has no closed title element; the text is returned untrimmed.
            return titleHandler.getTitle();

        } catch (SAXException ex) {
            throw new IOException(ex.getLocalizedMessage());
        }
    }

}
