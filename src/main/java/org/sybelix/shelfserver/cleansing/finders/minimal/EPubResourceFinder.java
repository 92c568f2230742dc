/*
 * Reads an ePub archive. META-INF/container.xml names the OPF package file, whose directory
 * becomes m_rootRelativePath. XPath queries over the OPF then yield the metadata, the xhtml page
 * list and the non-xhtml resource list. The root URI is the archive's own URI, and requesting it
 * returns the first manifest page; populateQueue hands all pages to the caller. Page and resource
 * lists are cached per instance, while metadata is cached on the archive file and persisted. Each
 * resource's charset is found by buffering its bytes and trying several detectors in turn, with
 * UTF-8 as the last resort.
 */
package org.sybelix.shelfserver.cleansing.finders.minimal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.namespace.NamespaceContext;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathException;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.cleansing.CharsetDetector;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.StreamUtil;
import org.sybelix.shelfserver.util.XmlUtil;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/**
 * This knows how to read metadata and resources from ePubs.
 *
 */
public class EPubResourceFinder implements PluckerProvider {

	private final ArchiveFile m_file;
	/**
	 * Directory of the OPF file inside the archive, with no trailing slash, or "" when the OPF is
	 * at the top level. It is set only as a side effect of getOpenPackageFile, so code must call
	 * that before reading this field.
	 */
	private String m_rootRelativePath;
	/** These are discovered by reading the OPF file. */
	private List<URI> m_documentUriList;
	/**
	 * Cached result of getResourceUriList; null until the first call.
	 */
	private List<URI> m_resourceUriList;
	/**
	 * Compiled once in the static block below and shared by all instances.
	 */
	private static final XPathExpression s_containerXPath;
	private static final XPathExpression s_titleXPath;
	private static final XPathExpression s_authorXPath;
	private static final XPathExpression s_identifierXPath;
	private static final XPathExpression s_languageXPath;
	private static final XPathExpression s_dateXPath;
	private static final XPathExpression s_descriptionXPath;
	private static final XPathExpression s_rightsXPath;
	private static final XPathExpression s_coverXPath;
	private static final XPathExpression s_pagesXPath;
	private static final XPathExpression s_resourcesXPath;
	private static final Logger LOGGER = LoggerFactory.getLogger(EPubResourceFinder.class.getName());

	static {
		try {
			XPathFactory xPathFactory = XPathFactory.newInstance();
			XPath xpath = xPathFactory.newXPath();
			// Maps the four prefixes used in the expressions below; any other prefix resolves to
			// "", meaning no namespace. The reverse lookups are left unsupported.
			NamespaceContext ctx = new NamespaceContext() {

				public String getNamespaceURI(String p_prefix) {
					if (p_prefix == null) {
						throw new NullPointerException("Null prefix");
					}
					String ret;
					if ("odc".equals(p_prefix)) {
						ret = "urn:oasis:names:tc:opendocument:xmlns:container";
					} else if ("opf".equals(p_prefix)) {
						ret = "http://www.idpf.org/2007/opf";
					} else if ("dc".equals(p_prefix)) {
						ret = "http://purl.org/dc/elements/1.1/";
					} else if ("xml".equals(p_prefix)) {
						ret = "http://www.w3.org/XML/1998/namespace";
					} else {
						ret = "";
					}
					return ret;
				}

				public String getPrefix(String p_namespaceURI) {
					throw new UnsupportedOperationException();
				}

				public Iterator getPrefixes(String p_namespaceURI) {
					throw new UnsupportedOperationException();
				}
			};
			xpath.setNamespaceContext(ctx);
			// Picks the full-path attribute of the rootfile whose media type is the OPF package
			// type.
			s_containerXPath = xpath.compile("//odc:container/odc:rootfiles/odc:rootfile"
				+ "[@media-type='application/oebps-package+xml']" + "/@full-path");
			s_titleXPath = xpath.compile("//opf:package/opf:metadata/dc:title/text()");
			s_authorXPath = xpath.compile("//opf:package/opf:metadata/dc:creator/text()");
			// Only the first identifier carrying id PrimaryID is used.
			s_identifierXPath = xpath.compile(
				"//opf:package/opf:metadata/dc:identifier[@id='PrimaryID'][1]/text()");
			s_languageXPath = xpath.compile("//opf:package/opf:metadata/dc:language/text()");
			// Only a date marked with the original-publication event is taken.
			s_dateXPath = xpath.compile("//opf:package/opf:metadata/dc:date[@opf:event='original-publication']/text()");
			s_descriptionXPath = xpath.compile("//opf:package/opf:metadata/dc:description/text()");
			s_rightsXPath = xpath.compile("//opf:package/opf:metadata/dc:rights/text()");
			s_coverXPath = xpath.compile("//opf:package/opf:manifest/opf:item[@id='book-cover']/@href");
			// Pages and resources are split by media type. Under XPath 1.0 an item with no
			// media-type attribute fails both the = test here and the != test below, so it lands
			// in neither list.
			s_pagesXPath = xpath.compile("//opf:package/opf:manifest/opf:item[@media-type='application/xhtml+xml']");
			s_resourcesXPath = xpath.compile("//opf:package/opf:manifest/"
				+"opf:item[@media-type!='application/xhtml+xml']");
		} catch (XPathException ex) {
			LOGGER.error("Initialization error compiling container XPath in EPubResourceFinder.", ex);
			// Rethrowing makes class initialisation fail, so no instance can exist without its
			// compiled expressions.
			throw new RuntimeException(ex);
		}
	}

	public EPubResourceFinder(ArchiveFile p_file) {
		m_file = p_file;
	}

	public BookMetadataModel getBookMeta() {
		BookMetadataModel ret = m_file.getCachedMetadata();
		if (ret != null){
			 return ret;
		}
		try {
			ret = new BookMetadataModel();
			// This call also sets m_rootRelativePath, which the cover path below depends on.
			Document dataDoc = XmlUtil.readXmlDocument(getOpenPackageFile());
			ret.setTitle(XmlUtil.extractXPathString(dataDoc, s_titleXPath));
			ret.setAuthor(XmlUtil.extractXPathString(dataDoc, s_authorXPath));
			ret.setIdentifier(XmlUtil.extractXPathString(dataDoc, s_identifierXPath));
			ret.setLanguage(XmlUtil.extractXPathString(dataDoc, s_languageXPath));
			ret.setDate(XmlUtil.extractXPathString(dataDoc, s_dateXPath));
			ret.setDescription(XmlUtil.extractXPathString(dataDoc, s_descriptionXPath));
			ret.setRights(XmlUtil.extractXPathString(dataDoc, s_rightsXPath));
			String sCover = XmlUtil.extractXPathAttribute(dataDoc, s_coverXPath);
			if (sCover != null) {
				// Example: file "book.epub", OPF at "OEBPS/content.opf", href "img/c.jpg" gives
				// "book.epub!/OEBPS/img/c.jpg". With the OPF at top level it gives
				// "book.epub!//img/c.jpg".
				ret.setCover(m_file.getName() + "!/" + m_rootRelativePath + "/" + sCover);
			}
			m_file.setCachedMetadata(ret);
			PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
			return ret;
		} catch (IOException ex) {
			LOGGER.warn("Error parsing metadata from epub file: " + ex.getMessage(), ex);
			// Nothing is cached on failure, so a later call tries again. getName copes with the
			// null.
			return null;
		}
	}

	public String getCharEncodingForUri(URI p_uri) {
		// Buffer the content, then try each detector in turn on it.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		InputStream inS = null;
		try {
			inS = getInputStreamForUri(p_uri);
			// The resource is read fully into memory once, so every detector below sees the same
			// bytes.
			StreamUtil.copy(inS, bos);
		} catch (IOException ex) {
			LOGGER.warn("Fatal Error determining HTML charset for URI " + p_uri + " " + ex.getMessage());
			return "UTF-8";
		} finally {
			Closer.close(inS);
		}
		ByteArrayInputStream is = new ByteArrayInputStream(bos.toByteArray());
		bos = null;
		try {
			try {
				String sEncoding = CharsetDetector.detectXmlEncoding(is);
				if (!(CharsetDetector.NOMATCH.equals(sEncoding))) {
					return sEncoding;
				}
			} catch (IOException ex) {
				LOGGER.warn("Error determining HTML charset for URI " + p_uri + " " + ex.getMessage());
			}
		} finally {
			// Closing a ByteArrayInputStream has no effect, so the reset() calls that follow still
			// rewind to the start of the buffer.
			Closer.close(is);
		}
		try {
			try {
				// Detectors are tried in a fixed order of preference, and the first answer other
				// than NOMATCH wins. An IOException from one detector only moves on to the next.
				is.reset();
				String sEncoding = CharsetDetector.detectHtmlEncoding(is);
				if (!(CharsetDetector.NOMATCH.equals(sEncoding))) {
					return sEncoding;
				}
			} catch (IOException ex) {
				LOGGER.warn("Error determining HTML charset for URI " + p_uri + " " + ex.getMessage());
			}
		} finally {
			Closer.close(is);
		}
		try {
			try {
				is.reset();
				String sEncoding = CharsetDetector.detectEncoding(is);
				if (!(CharsetDetector.NOMATCH.equals(sEncoding))) {
					return sEncoding;
				}
			} catch (IOException ex) {
				LOGGER.warn("Error determining scanned charset for URI " + p_uri + " " + ex.getMessage());
			}
		} finally {
			Closer.close(is);
		}
		try {
			try {
				is.reset();
				String sEncoding = new CharsetDetector().detectMozilla(is);
				if (!(CharsetDetector.NOMATCH.equals(sEncoding))) {
					return sEncoding;
				}
			} catch (IOException ex) {
				LOGGER.warn("Error determining scanned charset for URI " + p_uri + " " + ex.getMessage());
			}
		} finally {
			Closer.close(is);
		}
		LOGGER.error("Can't determine charset for URI " + p_uri);
		return "UTF-8";
	}

	public InputSource getInputSourceForUri(URI p_uri) throws IOException {
		final InputStream is = getInputStreamForUri(p_uri);
		if (is == null) {
			return null;
		}

		// This opens and reads the same resource a second time, separately from the stream above.
		String sEncoding = getCharEncodingForUri(p_uri);
		final Reader rdr = new InputStreamReader(is, sEncoding);

		// Create an InputSource from the InputStream.
		InputSource isrc = new InputSource(rdr);
		// Since a Reader is supplied, the parser decodes through it; the encoding set here only
		// records the charset.
		isrc.setEncoding(sEncoding);
		return isrc;
	}

	public InputStream getInputStreamForUri(URI p_uri) throws IOException {
		if (getRootUri().equals(p_uri)) {
			// The root stands for the first xhtml page in manifest order. If the manifest lists
			// none, get(0) throws IndexOutOfBoundsException.
			return m_file.getZipContents(getDocumentUriList().get(0).toString()).getInputStream();
		}
		// Other URIs are archive entry paths as built by getUriList, for example
		// "OEBPS/text/ch1.xhtml".
		return m_file.getZipContents(p_uri.toString()).getInputStream();
	}

	public String getName() {
		BookMetadataModel meta = getBookMeta();
		// The title itself may still be null when the OPF has no dc:title.
		return meta == null ? m_file.getName() : meta.getTitle();
	}

	public URI getRootUri() {
		try {
			return m_file.toUri(); // Root is original filename.
		} catch (IOException ex) {
			LOGGER.warn("Couldn't create root URI?", ex);
			return null;
		}
	}

	public boolean handlesExternalUrls() {
		return false; // All resources are inside.
	}

	public boolean isUriPlainText(URI p_uri) {
		// There may be processing instructions, but not likely.
		return false;
	}

	/**
	 * Re-reads container and OPF on each call, and prefixes each href with the OPF directory.
	 * Example: directory "OEBPS" and href "ch1.xhtml" give "OEBPS/ch1.xhtml". An empty directory
	 * gives "/ch1.xhtml".
	 */
	private List<URI> getUriList(XPathExpression p_xPath) {
		final List<URI> ret = new ArrayList<>(25);
		try {
			Document opfDoc = XmlUtil.readXmlDocument(getOpenPackageFile());
			NodeList items = XmlUtil.extractXPathNodeList(opfDoc, p_xPath);
			for (int i = 0; i < items.getLength(); i++) {
				Node node = items.item(i);
				NamedNodeMap attribs = node.getAttributes();
				try {
					// An item with no href makes getNamedItem return null; the resulting
					// NullPointerException is caught below and only that item is skipped.
					ret.add(new URI(m_rootRelativePath + "/" + attribs.getNamedItem("href").getNodeValue()));
				} catch (DOMException ex) {
					LOGGER.warn("DOMException retrieving href for page item.", ex);
				} catch (URISyntaxException ex) {
					LOGGER.warn("DOMException retrieving href for page item.", ex);
				} catch (NullPointerException ex) {
					LOGGER.warn("DOMException retrieving href for page item.", ex);
				}
			}
		} catch (IOException ex) {
			// On a read failure the list is returned empty or partial, and the callers cache it as
			// it is.
			LOGGER.error("Error reading OPF package file", ex);
		}
		return ret;
	}

	/**
	 * Returns list of all the content pages in the ebook.
	 */
	private List<URI> getDocumentUriList() {
		if (m_documentUriList != null) {
			return m_documentUriList;
		}
		// An empty result is cached too, so a failed read is not retried by this instance.
		final List<URI> ret = getUriList(s_pagesXPath);
		m_documentUriList = ret;
		return ret;
	}

	/**
	 * Lists all the resources media in the ebook. All resources of non-xhtml
	 * media type.
	 */
	private List<URI> getResourceUriList() {
		if (m_resourceUriList != null) {
			return m_resourceUriList;
		}
		final List<URI> ret = getUriList(s_resourcesXPath);
		m_resourceUriList = ret;
		return ret;
	}

	public void populateQueue(List<URI> p_queue) {
		// Adds every page, including the first one, which the root URI also serves.
		p_queue.addAll(getDocumentUriList());
	}

	public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage) {
		// local resources only.
		if (getRootUri().equals(p_uri) || (!p_bIsImage && getDocumentUriList().contains(p_uri))
			|| (p_bIsImage && getResourceUriList().contains(p_uri))) {
			return true;
		} else {
			return false;
		}
	}

	private ArchiveFile getOpenPackageFile() throws IOException {
		Document doc = XmlUtil.readXmlDocument(getContainerFile());
		String sOpfFilePath = XmlUtil.extractXPathAttribute(doc, s_containerXPath);
		if (sOpfFilePath == null) {
			throw new IOException("The container file names no package file");
		}

		// Store the current directory path of the OPF file.
		int nLastSlash = sOpfFilePath.lastIndexOf('/');
		if (nLastSlash >= 0) {
			m_rootRelativePath = sOpfFilePath.substring(0, nLastSlash);
		} else {
			m_rootRelativePath = "";
		}

		// The package path is looked up with a leading slash, the same form used for the container
		// file.
		return m_file.getZipContents("/" + sOpfFilePath);
	}

	private ArchiveFile getContainerFile() throws IOException {
		return m_file.getZipContents("/META-INF/container.xml");
	}

	/**
	 * No streams or temporary files are held between calls.
	 */
	public void close() {
		// nothing to do.
	}
}
