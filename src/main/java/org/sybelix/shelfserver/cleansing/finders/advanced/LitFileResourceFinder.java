package org.sybelix.shelfserver.cleansing.finders.advanced;

import java.io.File;
import java.io.FileInputStream;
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

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.nest.NestUtils;
import org.sybelix.shelfserver.cleansing.CharsetDetector;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.XmlUtil;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

/** Serves a LIT file by exploding it with convertlit into a temp directory and reading the .opf
 * package file it writes there.
 */
public class LitFileResourceFinder implements PluckerProvider
{

    private static final Logger LOGGER = LoggerFactory.getLogger(LitFileResourceFinder.class.getName());
    private static final String DC_NAMESPACE = "http://purl.org/dc/elements/";
    private final ArchiveFile m_file;
    private File m_extractedDir = null;
    /** The package file read from the exploded directory. */
    private Document m_opfDoc;
    /** The root URI is the first HTML item of the spine, relative to the exploded directory. */
    private URI m_rootUri;
    /** The other HTML items of the manifest. */
    private List<URI> m_pageUriList = new ArrayList<URI>();
    /** The image items of the manifest. */
    private List<URI> m_imageUriList = new ArrayList<URI>();
    private final Map<URI, String> m_charsets = new HashMap<URI, String>();

    public LitFileResourceFinder(ArchiveFile p_lit)
    {
        m_file = p_lit;
    }

    /**
     * Detected per page as HtmlFileResourceFinder does: the page's own charset declaration, else a
     * scan of its bytes. UTF-8 when the page can't be read.
     */
    public String getCharEncodingForUri(URI p_uri)
    {
        String sCharset = m_charsets.get(p_uri);
        if (sCharset == null)
        {
            InputStream is = null;
            try
            {
                is = getInputStreamForUri(p_uri);
                sCharset = CharsetDetector.detectHtmlEncoding(is);
                if (CharsetDetector.NOMATCH.equals(sCharset))
                {
                    Closer.close(is);
                    is = getInputStreamForUri(p_uri);
                    sCharset = CharsetDetector.detectEncoding(is);
                }
            } catch (IOException ex)
            {
                LOGGER.warn("Error determining HTML charset for URI " + p_uri + " " + ex.getMessage());
                sCharset = "UTF-8";
            } finally
            {
                Closer.close(is);
            }
            m_charsets.put(p_uri, sCharset);
        }
        return sCharset;
    }

    public InputSource getInputSourceForUri(URI p_uri) throws IOException
    {
        final InputStream is = getInputStreamForUri(p_uri);
        if (is == null)
        {
            return null;
        }

        final String sEncoding = getCharEncodingForUri(p_uri);
        final Reader rdr = new InputStreamReader(is, sEncoding);

        // Create an InputSource from the InputStream.
        final InputSource isrc = new InputSource(rdr);
        isrc.setEncoding(sEncoding);
        return isrc;
    }

    /**
     * The first call triggers the explosion. URIs are paths relative to the exploded directory and
     * must stay inside it.
     */
    public InputStream getInputStreamForUri(URI p_uri) throws IOException
    {
        explodeLit();
        if (p_uri.getPath() == null)
        {
            throw new IOException("Resource is not a path in the book: " + p_uri);
        }
        final File fRes = new File(m_extractedDir, p_uri.getPath());
        // Canonical paths resolve ".." and links; the trailing separator also rejects a sibling
        // whose name starts the same.
        final String sBase = m_extractedDir.getCanonicalPath() + File.separator;
        if (!fRes.getCanonicalPath().startsWith(sBase))
        {
            throw new IOException("Resource is outside the extracted directory: " + p_uri);
        }
        return new FileInputStream(fRes);
    }

    public String getName()
    {
        String sName = getBookMeta().getTitle();
        if (sName == null)
        {
            sName = m_file.getName();
        }
        return sName;
    }

    public URI getRootUri()
    {
        explodeLogged();
        return m_rootUri;
    }

    public boolean isUriPlainText(URI p_uri)
    {
        return false;  // All HTML documents handled here.
    }

    /**
     * The root is always included. Other HTML items of the manifest are included only when not
     * requested as images, and image items only when they are.
     */
    public boolean shouldIncludeUri(URI p_uri, boolean p_bIsImage)
    {
        explodeLogged();
        final URI uri = p_uri.normalize();
        return uri.equals(m_rootUri) || (!p_bIsImage && m_pageUriList.contains(uri))
            || (p_bIsImage && m_imageUriList.contains(uri));
    }

    public void populateQueue(List<URI> p_queue)
    {
        explodeLogged();
        p_queue.addAll(m_pageUriList);
    }

    public boolean handlesExternalUrls()
    {
        return false;
    }

    /**
     * Lookup order is cached metadata, then the .opf's Dublin Core, then metadata derived from the
     * file name when the .opf has no title. The result is cached and persisted.
     */
    public BookMetadataModel getBookMeta()
    {
        BookMetadataModel ret = m_file.getCachedMetadata();
        if (ret == null)
        {
            String sTitle = "";
            try
            {
                explodeLit();
                sTitle = dcValue("title");
            } catch (IOException ex)
            {
                LOGGER.info("Error reading metadata for lit", ex);
            }
            if (sTitle.length() > 0)
            {
                ret = new BookMetadataModel(sTitle);
                ret.setAuthor(dcValue("creator"));
                ret.setDescription(dcValue("description"));
                ret.setLanguage(dcValue("language"));
                ret.setDate(dcValue("date"));
            } else
            {
                ret = DefaultMetadataFinder.getMetaForFile(m_file);
            }
            m_file.setCachedMetadata(ret);
            PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
        }
        return ret;
    }

    /**
     * The trimmed text of the first Dublin Core element of that name in the .opf (1.0 or 1.1,
     * whatever its case), or "" when there is none.
     */
    private String dcValue(String p_sName)
    {
        final NodeList elements = m_opfDoc.getElementsByTagName("*");
        for (int i = 0; i < elements.getLength(); i++)
        {
            final Element el = (Element) elements.item(i);
            if (el.getNamespaceURI() != null && el.getNamespaceURI().startsWith(DC_NAMESPACE)
                && p_sName.equalsIgnoreCase(el.getLocalName()))
            {
                return el.getTextContent().trim();
            }
        }
        return "";
    }

    private void explodeLogged()
    {
        try
        {
            explodeLit();
        } catch (IOException ex)
        {
            LOGGER.error("Error exploding lit " + m_file.getName(), ex);
        }
    }

    /**
     * Explosion runs at most once per instance. m_extractedDir is assigned only after the package
     * is read, so a failed explosion is attempted again on the next call.
     */
    public void explodeLit() throws IOException
    {
        if (m_extractedDir == null)
        {
            File fLitFile = null;
            File fTempExtractDir = null;
            try
            {
                fLitFile = m_file.getRealFile(".lit");
                // A temp file is replaced by a directory of the same name to get a unique path.
                fTempExtractDir = File.createTempFile("exlit", ".litdir");
                if (!fTempExtractDir.delete())
                {
                    LOGGER.error("Error removing temp file");
                }
                if (!fTempExtractDir.mkdirs())
                {
                    LOGGER.error("Error creating temp dir");
                }
                NestUtils.runNested(NestUtils.SupportedClasses.ConvertLit,
                    NestUtils.fixedNativePath(fLitFile.getAbsolutePath()),
                    NestUtils.fixedNativePath(fTempExtractDir.getAbsolutePath()) + "/");
                readPackage(fTempExtractDir);
                m_extractedDir = fTempExtractDir;
            } finally
            {
                if (fLitFile != null)
                {
                    m_file.releaseRealFile(fLitFile);
                }
                if (m_extractedDir == null && fTempExtractDir != null)
                {
                    removeDir(fTempExtractDir);
                }
            }
        }
    }

    /**
     * Reads the .opf convertlit wrote into p_dir: the root is the first HTML item of the spine,
     * else of the manifest; the other HTML items are the pages and the image items the images.
     */
    private void readPackage(File p_dir) throws IOException
    {
        File fOpf = null;
        final File[] files = p_dir.listFiles();
        for (int i = 0; files != null && i < files.length && fOpf == null; i++)
        {
            if (files[i].getName().toLowerCase().endsWith(".opf"))
            {
                fOpf = files[i];
            }
        }
        if (fOpf == null)
        {
            throw new IOException("No .opf found after converting " + m_file.getName());
        }
        final Document doc = XmlUtil.readXmlDocument(fOpf);

        final Map<String, URI> htmlItems = new HashMap<String, URI>();
        final List<URI> pages = new ArrayList<URI>();
        final List<URI> images = new ArrayList<URI>();
        final NodeList items = doc.getElementsByTagNameNS("*", "item");
        for (int i = 0; i < items.getLength(); i++)
        {
            final Element item = (Element) items.item(i);
            final String sType = item.getAttribute("media-type").toLowerCase();
            try
            {
                final URI uri = new URI(item.getAttribute("href")).normalize();
                if (sType.contains("html") || "text/x-oeb1-document".equals(sType))
                {
                    htmlItems.put(item.getAttribute("id"), uri);
                    pages.add(uri);
                } else if (sType.startsWith("image/"))
                {
                    images.add(uri);
                }
            } catch (URISyntaxException ex)
            {
                LOGGER.warn("Invalid href in lit package: " + item.getAttribute("href"));
            }
        }

        URI root = null;
        final NodeList itemRefs = doc.getElementsByTagNameNS("*", "itemref");
        for (int i = 0; i < itemRefs.getLength() && root == null; i++)
        {
            root = htmlItems.get(((Element) itemRefs.item(i)).getAttribute("idref"));
        }
        if (root == null && !pages.isEmpty())
        {
            root = pages.get(0);
        }
        if (root == null)
        {
            throw new IOException("No HTML page in the package of " + m_file.getName());
        }
        pages.remove(root);

        m_opfDoc = doc;
        m_rootUri = root;
        m_pageUriList = pages;
        m_imageUriList = images;
    }

    /** Removes the directory with everything in it, deferring to JVM exit what can't go now. */
    static void removeDir(File p_dir)
    {
        final File[] files = p_dir.listFiles();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].isDirectory())
            {
                removeDir(files[i]);
            } else if (!files[i].delete())
            {
                files[i].deleteOnExit();
            }
        }
        if (!p_dir.delete())
        {
            p_dir.deleteOnExit();
        }
    }

    /**
     * Removes the exploded directory. A later request explodes the book again.
     */
    public void close()
    {
        if (m_extractedDir != null)
        {
            removeDir(m_extractedDir);
            m_extractedDir = null;
            m_charsets.clear();
        }
    }

}
