package org.sybelix.shelfserver.util;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.commons.vfs.FileFilter;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSelectInfo;
import org.apache.commons.vfs.FileSystemException;
import org.sybelix.shelfserver.ShelfConfiguration;
import org.sybelix.shelfserver.cleansing.ContentProcessor;
import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.advanced.FolderResourceFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;

/**
 * A filename filter used to return only files that we believe are readable books.
 *
 */
public class BookFilenameFilter implements FilenameFilter, FileFilter
{
    /** A filter for this filename filter.  Only files with this in their name will be returned. */
    
    private final String m_sFilter;
    
    /**
     * Creates an instance.
     */
    public BookFilenameFilter()
    {
        // A null filter means no name filtering.
        m_sFilter = null ;
    }
    
    /**
     * Creates an instance.
     */
    public BookFilenameFilter(String p_sFilter)
    {
        // The filter is lowercased so contains() is case-insensitive against the lowercased names
        // and URIs. A null argument throws here.
        m_sFilter = p_sFilter.toLowerCase();
    }
    
    /**
     * Decides if we will return the given filename.
     *
     * @param p_dir    is the file that points to the current directory.
     * @param p_name   is the name of the file to check.
     *
     * @return true if this is a directory or a document type we know.
     */
    @Override
    public boolean accept(
        File               p_dir, 
        String             p_name
        )
    {
        // Check the name.
        PathChecker.checkPath(p_name);
        
        // First, build the absolute path for this file
        File theFile = new File(p_dir.getAbsolutePath() + File.separatorChar + p_name);
        
        // If it's a directory then check to see if we thinkt he name is hidden.  If not show it 
        if (theFile.isDirectory()
            && !p_name.equals(".svn")) {
            // Directories other than .svn are accepted before the filter is checked.
            return true;
        }

        // Check for the filter if there is one
        if (m_sFilter != null
            && !p_name.toLowerCase().contains(m_sFilter)) {
            return false ;
        }
        
        // Otherwise we determine if this looks like a known document.  If it does, return the file
        try {
            // The one-argument constructor adds the VFS scheme prefixes for archive suffixes.
            ArchiveFile f = new ArchiveFile(theFile.getAbsolutePath());
            
            return FileIdentifier.identifyFile(f) != DocumentType.UNKNOWN;
        } catch (IOException ex) {
            // Not a usable file
        }

        return false ;
    }
    
    /**
     * Checks to see of the file represented by this FileObject is acceptable.  Folders are
     * accepted if they or one of their children match the filter; files must be of a known
     * document type and match the filter by name or, if enabled, by metadata.
     *
     * @param p_fileInfo holds the VFS file that we will detemine the status of.
     *
     * @return true if the file should be shown.
     *
     * @see FileSelectInfo#getFile()
     */
    @Override
    public boolean accept(
        FileSelectInfo         p_fileInfo
        )
    {
        ShelfConfiguration sc        = ShelfConfiguration.getInstance();
        boolean            bSearchMeta = sc.getSearchMetadata();
        
        try {
            // .svn is rejected before its type is looked up.
            if (p_fileInfo.getFile().getName().getBaseName().equals(".svn")) {
                return false ;
            }

            // Directories are shown without a filter
            if (p_fileInfo.getFile().getType().hasChildren()) {
                if (m_sFilter == null) {
                    return true;
                }
                
                // Match the filter against the folder's URI
                if (p_fileInfo.getFile().getName().getURI().toLowerCase().contains(m_sFilter)) {
                    return true;
                }
                
                // Look through all the files
                FileObject[] children = p_fileInfo.getFile().getChildren();
                for (int i = 0; i < children.length; ++i) {
                    FileObject child = children[i];
                    
                    // Does this file search?
                    if (accept(new FileSelectInfoImpl(child))) {
                        return true;
                    } else if (bSearchMeta) {
                        // Slow down a bit by using our FolderResourceFinder for each one to check
                        // for the matching properties
                        FolderResourceFinder frf = new FolderResourceFinder(new ArchiveFile(child));
                        
                        // Get the properties for the fake lrf.  This may be the native lrf for
                        // the whole folder.
                        BookMetadataModel dat = frf.getBookMeta();
                        
                        if (dat.matchesFilter(m_sFilter)) {
                            return true ;
                        }
                    } // else continue
                }

                return false ;
            } else {
                // If we have a filter, then we'll use it
                if (m_sFilter != null) {
                    // Convert the file to an ArchiveFile
                    ArchiveFile f = new ArchiveFile(p_fileInfo.getFile());
                    
                    // Skip files we can't read
                    if (FileIdentifier.identifyFile(f) == DocumentType.UNKNOWN) {
                        return false ;
                    }
                    
                    // Match the filter against the file's URI
                    if (p_fileInfo.getFile().getName().getURI().toLowerCase().contains(m_sFilter)) {
                        return true;
                    }

                    // Next, we can check the metadata if we want
                    if (bSearchMeta) {
                        // Store the stream
                        InputStream propsIs = null ;
                        
                        try {
                            BookMetadataModel dat = null ;
                            
                            // Check for props
                            propsIs = f.getPropertiesInputStream();
                            
                            // Load up our
                            if (propsIs != null) {
                                // Create the properties object and load it up
                                Properties props = new Properties();
                                // .meta files are read as XML properties.
                                props.loadFromXML(propsIs);
                                
                                dat = new BookMetadataModel(props);
                            } else {
                                // Otherwise we'll just get the meta from he object
                                try {
                                    // Maybe we have a ResourceFinder for the thing
                                    ContentProcessor prov = FileIdentifier.resourceFinderForFile(f);
                                    
                                    dat = prov.getBookMeta();                                    
                                } catch (IOException ex) {
                                    // If not, we need to get the metadata from the cleansed
                                    // Plucker data.
                                    PluckerProvider pProv = ServerPluckerProviderFinder.pluckerProviderForFile(f);
                                
                                    // This runs only when no resource finder exists for the file.
                                    // An IOException from here falls to the outer catch and
                                    // rejects the file.
                                    dat = pProv.getBookMeta();
                                }
                            }
                            
                            // Use the dat if we have it
                            if (dat != null
                                && dat.matchesFilter(m_sFilter)) {
                                return true ;
                            } else {
                                return false ;
                            }
                        } catch (IOException ex) {
                            return false ;
                        } finally {
                            Closer.close(propsIs);
                        }
                    }
                    
                    // With a filter set and metadata search off, a name mismatch rejects the file.
                    return false ;
                } else {
                    // Convert the file to an ArchiveFile
                    ArchiveFile f = new ArchiveFile(p_fileInfo.getFile());
                    
                    // Only accept files of a known document type
                    return FileIdentifier.identifyFile(f) != DocumentType.UNKNOWN;
                }
            }
        } catch (FileSystemException ex) {
            // Not a usable file
        }
        
        // Reached only after a file system error, which rejects the entry.
        return false ;
    }
}
