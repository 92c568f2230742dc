package org.sybelix.shelfserver.model;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.sybelix.shelfserver.cleansing.ContentProcessor;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.DocumentType;
import org.sybelix.shelfserver.util.FileIdentifier;
import org.sybelix.shelfserver.util.FilenameAdjuster;
import org.sybelix.shelfserver.util.ServerPluckerProviderFinder;
import org.sybelix.shelfserver.util.TagPrinter;

/**
 * Model for rendering a file as XML.
 */
public class FileModel extends DirectoryItemModel {
    /**
     * The save name to give to this file in the reader.
     */
    private String m_saveName;

    /**
     * Creates a minimal FileModel by giving the ArchiveFile that holds the file contents.
     * 
     * @param p_file an ArchiveFile to back the directory item
     */
    public FileModel(ArchiveFile p_file) {
        super(p_file);
    }

    @Override
    public String getContainerTag() {
        return "file";
    }

    @Override
    public void writeXml(TagPrinter p_tw, int p_index)
        throws IOException {
        p_tw.print("<" + getContainerTag() + ">");
        p_tw.print("idx", p_index);

        p_tw.print("kind", getKind(), false);
        // The adjusted filename is written as is here, whereas getName() encodes '/' as %2F.
        p_tw.print("name", FilenameAdjuster.adjustFilename(getArchiveFile()), false);
        p_tw.print("size", getSize());

        // INFO documents get an empty marker tag.
        if (getDocType() == DocumentType.INFO)
            p_tw.print("<info/>");

        // getMetaData is called twice here, and each call re-reads the properties file or reparses
        // the document.
        if (getMetaData() != null)
            getMetaData().writeToXmlStream(p_tw);

        p_tw.print("</" + getContainerTag() + ">");
    }

    @Override
    public String getKind() {
        return FileIdentifier.identifyFileHumanReadable(getArchiveFile(), false);
    }

    public String getSaveName() {
        return m_saveName;
    }

    public void setSaveName(String p_saveName) {
        m_saveName = p_saveName;
    }

    @Override
    public long getSize() {
        return getArchiveFile().length();
    }

    @Override
    public BookMetadataModel getMetaData() {
        // Declared outside the try so the finally block can close it even when loadFromXML throws.
        InputStream propsIs = null;
        try {
            BookMetadataModel dat = null;

            // a sidecar properties file wins over metadata parsed from the document
            propsIs = getArchiveFile().getPropertiesInputStream();
            if (propsIs != null) {
                final Properties props = new Properties();
                props.loadFromXML(propsIs);
                dat = new BookMetadataModel(props);
            } else {
                // An IOException from the resource finder triggers the plucker fallback below.
                try {
                    final ContentProcessor prov =
                        FileIdentifier.resourceFinderForFile(getArchiveFile());
                    dat = prov.getBookMeta();
                }
                catch (final IOException ex) {
                    // fall back to a plucker provider
                    try {
                        final PluckerProvider pProv =
                            ServerPluckerProviderFinder.pluckerProviderForFile(getArchiveFile());
                        dat = pProv.getBookMeta();
                    }
                    catch (final IOException ex2) {
                        // When both lookups fail, dat stays null and null is returned.
                        getLogger().error(
                            "Found neither resource finder nor plucker provider for file "
                                + getArchiveFile().getAbsolutePath());
                    }

                }
            }
            return dat;
        }
        catch (final IOException ex) {
            // Only reached for errors reading or parsing the properties file. The method then
            // returns null.
            getLogger().warn(
                "Error reading properties file for " + getArchiveFile().getAbsolutePath() + ": "
                    + ex.getLocalizedMessage());
        }
        finally {
            Closer.close(propsIs);
        }
        return null;

    }

    /**
     * If the adjusted name is "a/b.pdb", the result is "a%2Fb.pdb". TagPrinter does the XML
     * escaping.
     */
    @Override
    public String getName() {
        // path separators are encoded as %2F
        return FilenameAdjuster.adjustFilename(getArchiveFile()).replaceAll("/", "%2F");
    }

    @Override
    public Set<DirectoryItemModel> claimedItemSet(List<DirectoryItemModel> p_allItems) {
        final Set<DirectoryItemModel> ret = new HashSet<DirectoryItemModel>();

        final BookMetadataModel meta = getMetaData();

        // if there is no meta data then don't bother suppressing files
        if (meta == null)
            return ret;

        // Either may be "" or null. isPathEqual treats both as matching nothing.
        final String sThumb = meta.getThumb();
        final String sCover = meta.getCover();

        // we also need to suppress our properties file

        final ArchiveFile af = getArchiveFile();

        String sPropsName = "";
        // Stays "" when there is no archive file, and "" never matches.
        if (af != null)
            sPropsName = af.getPropertiesFileName();

        for (final DirectoryItemModel mdl : p_allItems) {
            // An item never claims itself, even when its own path matches.
            if (mdl == this)
                continue;

            // Matched by path suffix, so a directory-prefixed art name such as "Book/x.jpg" claims
            // the item whose absolute path ends with it.
            if (mdl.isPathEqual(sCover) || mdl.isPathEqual(sThumb) || mdl.isPathEqual(sPropsName))
                ret.add(mdl);
        }
        return ret;
    }
}
