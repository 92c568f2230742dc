package org.sybelix.shelfserver.model;

import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.DocumentType;
import org.sybelix.shelfserver.util.FileIdentifier;
import org.sybelix.shelfserver.util.TagPrinter;

/**
 * Models a directory/file item to handle creating the xml entry or otherwise be visible in a
 * useful way.
 */
public abstract class DirectoryItemModel {
    /**
     * Our logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(DirectoryItemModel.class);

    /**
     * The absolute path of the backing file.
     */
    private String m_absPath;
    /**
     * Kept together with m_absPath, and both are set only through setArchiveFile.
     */
    private ArchiveFile m_archiveFile;

    /**
     * Creates a minimal DirectoryItemModel by giving the ArchiveFile that holds the file contents.
     * 
     * @param p_file an ArchiveFile to back the directory item
     */
    public DirectoryItemModel(ArchiveFile p_file) {
        // p_file must not be null, because setArchiveFile reads its absolute path at once.
        setArchiveFile(p_file);
    }

    /**
     * Allows rendering of the XML or other use of this item.
     * 
     * @param p_tw the target of this item 
     * @param p_index the index of this item in the source list
     * @throws java.io.IOException indicating an internal failure was encountered.
     */
    public abstract void writeXml(TagPrinter p_tw, int p_index)
        throws IOException;

    /**
     * Gets the container tag name that will be emitted around the file data.
     * 
     * @return the container tag name
     */
    public abstract String getContainerTag();

    /**
     * Gets the kind of directory entry.
     * 
     * @return the kind
     */
    public abstract String getKind();

    /**
     * Gets the logger.
     * 
     * @return the logger
     */
    public Logger getLogger() {
        return LOGGER;
    }

    /**
     * Gets the name of the file.
     * 
     * @return the name of the backing file
     */
    public String getName() {
        return getArchiveFile().getName();
    }

    /**
     * Gets the metadata of the file parsed out of its contents if possible.
     * 
     * @return the object containing the metadata derived from the source book
     */
    public abstract BookMetadataModel getMetaData();

    /**
     * Gets the type of file for the file represented by this item.
     * 
     * @return the doc type
     */
    public DocumentType getDocType() {
        // Recomputed on every call; nothing is cached.
        return FileIdentifier.identifyFile(getArchiveFile(), true);
    }

    /**
     * Gets the size of the file.
     * 
     * @return the size
     */
    public abstract long getSize();

    /**
     * Sets the source file for this item.
     * 
     * @param p_archiveFile the source file
     */
    public void setArchiveFile(ArchiveFile p_archiveFile) {
        // The path is captured here, so isPathEqual compares against the file as of the last call
        // to this setter.
        m_archiveFile = p_archiveFile;
        m_absPath = m_archiveFile.getAbsolutePath();
    }

    /**
     * Gets the source file for this item.
     * 
     * @return the source file
     */
    public ArchiveFile getArchiveFile() {
        return m_archiveFile;
    }

    /**
     * Builds a set of all files that this file model will believe it needs to suppress from a
     * standard display.
     * 
     * <p>
     * Some companion files, such as cover art files, are reloaded internally by FileModel
     * instances.
     * 
     * <p>
     * This method is called on all other files to see what other files should be removed from
     * explicit display if the current DirectoryItemModel is kept for display.
     * 
     * @param p_allItems all items that are known to exist in the same directory
     * @return a set of DirectoryItemModel instances that should not be listed individually.
     */
    public Set<DirectoryItemModel> claimedItemSet(List<DirectoryItemModel> p_allItems) {
        // By default nothing is claimed. FileModel overrides this.
        return new HashSet<DirectoryItemModel>();
    }

    /**
     * Gets whether this item is equal to some internal path.
     * 
     * @param p_path the path to check
     * @return <code>true</code> if the path is represented by this item.
     */
    public boolean isPathEqual(String p_path) {
        // This is a suffix test, not equality. "cover.jpg" matches both ".../cover.jpg" and
        // ".../bigcover.jpg". A null or blank path never matches.
        if (m_absPath == null)
            return false;
        if (p_path == null || p_path.trim().length() == 0)
            return false;

        return m_absPath.endsWith(p_path);
    }
}
