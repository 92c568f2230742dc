/*
 * Renders a folder entry as a dir element carrying index, kind, name and any metadata, and looks
 * up that metadata in a cache first. On a cache miss it asks FolderResourceFinder, then stores any
 * result on the ArchiveFile and persists it. When nothing is found and the folder is the
 * instant-book root, it builds a fixed description instead. Archive files shown as directories get
 * a trailing '!' on their name, and the reported size is always 0.
 */
package org.sybelix.shelfserver.model;

import org.sybelix.shelfserver.cleansing.finders.advanced.FolderResourceFinder;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.DocumentType;
import org.sybelix.shelfserver.util.TagPrinter;
import org.sybelix.shelfserver.util.UrlFileManager;

/**
 * Model for rendering a directory/virtual file as XML.
 */
public class DirectoryModel extends DirectoryItemModel {
    /**
     * Creates a minimal DirectoryModel by giving the ArchiveFile that holds the file contents.
     * 
     * @param p_file an ArchiveFile to back the directory item
     */
    public DirectoryModel(ArchiveFile p_file) {
        super(p_file);
    }

    @Override
    public String getContainerTag() {
        return "dir";
    }

    @Override
    public void writeXml(TagPrinter p_tw, int p_index) {
        p_tw.print("<" + getContainerTag() + ">");
        p_tw.print("idx", p_index);

        p_tw.print("kind", getKind(), false);
        p_tw.print("name", getName(), false);

        // Metadata is fetched once into a local, because a cache miss runs the finder and a
        // persistence save, and a second call would repeat that work.
        final BookMetadataModel md = getMetaData();
        if (md != null)
            md.writeToXmlStream(p_tw);
        p_tw.print("</" + getContainerTag() + ">");
    }

    @Override
    public String getKind() {
        return "Folder";
    }

    @Override
    public BookMetadataModel getMetaData() {
        final ArchiveFile f = getArchiveFile();
        final BookMetadataModel meta = f.getCachedMetadata();
        if (meta != null)
            return meta;

        final FolderResourceFinder frf = new FolderResourceFinder(getArchiveFile());
        final BookMetadataModel dat = frf.getBookMeta();

        if (dat != null) {
            f.setCachedMetadata(dat);
            // Only finder results are cached and saved. The built-in InstantBooks description
            // below is rebuilt on every call and never cached.
            PersistenceManager.getInstance().saveCachedMetadata(f, null);
            return dat;
        }

        // Reached only when the finder returned null. getName() here includes the '!' suffix for
        // archive files.
        if (UrlFileManager.INSTANTBOOK_ROOT_NAME.equals(getName())) {
            BookMetadataModel dat2 = new BookMetadataModel(UrlFileManager.INSTANTBOOK_ROOT_NAME);
            dat2.setAuthor("Various");
            dat2.setDate("Right Now!");
            dat2.setDescription("The InstantBooks folder contains converted websites that you add "
                + "through the ShelfServer window on your computer.  Just click the "
                + "'Instant Book' button in ShelfServer, paste in a URL, and download a fresh "
                + "copy of it any time from this folder.");
            dat2.setRights("Your websites, converted on-the-fly");
            dat2.setCover("##ShelfServerLogo##");
            dat2.setThumb("##ShelfServerLogo##");

            return dat2;
        }
        // dat is null at this point, so such folders write no metadata tags.
        return dat;
    }

    @Override
    public long getSize() {
        return 0;
    }

    @Override
    public String getName() {
        String sName = getArchiveFile().getName();

        // archive files shown as directories get a trailing '!'
        final DocumentType dt = getDocType();
        // For example, books.zip identified as ARCHIVE_FILE is listed as books.zip!
        if (dt == DocumentType.ARCHIVE_FILE)
            sName = sName + "!";

        return sName;
    }

}
