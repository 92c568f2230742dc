package org.sybelix.shelfserver.util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.commons.vfs.FileFilter;
import org.apache.commons.vfs.FileName;
import org.apache.commons.vfs.FileObject;
import org.apache.commons.vfs.FileSystemException;
import org.apache.commons.vfs.FileSystemManager;
import org.apache.commons.vfs.FileType;
import org.apache.commons.vfs.NameScope;
import org.apache.commons.vfs.VFS;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;

/**
 * A proxy for a File object that represents the intersection between java.io.File, a path into a
 * simple vfs and an object that represents an Lrf.
 *
 */
public class ArchiveFile
{
    /** The VFS file represented by this object. */
    private FileObject              m_fileObject;

    /** The type of the file inside the archive. */
    private DocumentType            m_documentType;

    /** The human type of the file inside the archive. */
    private String                  m_humanDocumentType;

    /** The metadata we found once for the file */
    private BookMetadataModel       m_cachedMetadata;

    /** The manager instance we will use for the lifetime of the application. */
    private static final FileSystemManager              MANAGER     ;

    private static final Logger         LOGGER  = LoggerFactory.getLogger(ArchiveFile.class.getName());

    /**
     * Static initializer for VFS and it's manager
     */
    static {
        // Our plan here is to print a failure message and exit immediately
        // if the VFS is not returned, as the effect is the same.
        FileSystemManager man = null;

        // A null manager is rethrown here so that it reaches the same log-and-exit path as a
        // failed lookup.
        try {
            // Get the shared manager.
            man = VFS.getManager();

            if (man == null) {
                throw new FileSystemException("VFS.getManager() returned null.  Can't create VFS!");
            }
        } catch (FileSystemException ex) {
            LOGGER.error("Error creating VFS: ", ex);
            LOGGER.error("ShelfServer cannot continue after this error.  Please send this entire log file to support@reader-support.example for further assistance");
            // The exit ends the JVM, so execution only continues past the catch with a non-null
            // manager.
            System.exit(1);
        }

        // The static final field has to be definitely assigned once on every path, so it is set
        // outside the try from the local.
        MANAGER = man;
    }

    /**
     * Creates an instance of the class and extracts the virtual file from the given full path
     *
     * @param p_pathname is the pathname of the file to create.
     * @exception IOException if there is some problem with the path.
     * @see ArchiveFile#preparePathname(String)
     */
    public ArchiveFile(
        String              p_pathname      
        ) throws IOException
    {
        this(p_pathname, false);
    }

    /**
     * Creates an instance of the class and extracts the virtual file from the given full path
     *
     * @param p_pathname is the pathname of the file to create.
     * @param p_bPreProcessed is true if the filename has already had it's filename converted by a
     *               call to {@link ArchiveFile#preparePathname(String)}
     * @see ArchiveFile#preparePathname(String)
     */
    public ArchiveFile(
        String              p_pathname,
        boolean             p_bPreProcessed        
        )
    {
        // Add the VFS scheme prefixes to the front
        if (!p_bPreProcessed) {
            // Already-prefixed callers pass true so the scheme prefixes are not added a second
            // time (no "zip:zip:...").
            p_pathname = preparePathname(p_pathname);
        }

        try {
            m_fileObject = MANAGER.resolveFile(p_pathname);
        } catch (FileSystemException ex) {
            // We wrap the file system error so we can throw a more generic runtime exception
            LOGGER.error("Error creating file: " + ex.getMessage(), ex);

            // This constructor reports failure as an unchecked exception, so it declares no
            // IOException of its own.
            throw new RuntimeException("Error creating archive file for " + p_pathname);
        }
    }

    /**
     * Creates an instance of the class with the given parent file and name.
     *
     * @param p_file is the parent file for the new file
     * @param p_filename is the filename of the file to resolve from the given parent.
     * @exception IOException if the new filename is invalid
     */
    public ArchiveFile(
        ArchiveFile         p_file,
        String              p_filename
        ) throws IOException
    {
        // The name is resolved against the parent's file object and can end up outside it.
        // resolveFromUri checks that afterwards with isWithin.
        m_fileObject = p_file.getFileObject().resolveFile(p_filename);
    }

    /**
     * Creates an instance of the class that wraps the given virtual file.
     *
     * @param p_obj is the VFS file object to wrap.
     */
    public ArchiveFile(
        FileObject          p_obj        
        )
    {
        // The object may be null, as FakeArchiveFile passes it. Only getAbsolutePath, isFile,
        // listFiles, baseName and isWithin test for that.
        m_fileObject = p_obj;
    }

    /**
     * Returns the underlying file object.
     *
     * @return the file object for the underlying file.
     */
    private FileObject getFileObject()
    {
        return m_fileObject;
    }

    /**
     * Gets the size, in bytes, of the file.
     *
     *
     * @return the size of the file in bytes.
     * @exception IOException if there is an error getting the size.
     */
    public long getSize() throws IOException
    {
        return m_fileObject.getContent().getSize();
    }

    /**
     * Returns the full absolute, cleared file path
     */
    public String getAbsolutePath()
    {
        if (m_fileObject == null) {
            return null;
        }
        
        return m_fileObject.getName().getURI().replaceAll("file:///", "file:/");
    }

    /**
     * Gets the parent of the current file.
     *
     * @return the parent of the current file
     */
    public ArchiveFile getParentFile()
    {
        try {
            // Whatever getParent returns is wrapped as is, including null.
            return new ArchiveFile(m_fileObject.getParent());
        } catch (FileSystemException ex) {
            LOGGER.error("Error getting parent for " + m_fileObject.getName().getURI() + " : " + ex.getMessage());
        }

        return null;
    }

    /**
     * Gets the length of the file.
     *
     * @return the length.
     */
    public long length()
    {
        try {
            // For folders the "length" is the child count, not a byte size. On an error the method
            // returns -1.
            if (m_fileObject.getType().hasChildren()) {
                return m_fileObject.getChildren().length;
            } else {
                return m_fileObject.getContent().getSize();
            }
        } catch (FileSystemException ex) {
            LOGGER.error("Error getting length of " + m_fileObject.getName().getURI() + " : " + ex.getMessage());
        }

        return -1;
    }

    /**
     * Determines if the full path points to a file.
     *
     * @return true if this virtual path generally points to a real file.
     */
    public boolean isFile()
    {
        try {
            if (m_fileObject == null || m_fileObject.getType() == null) {
                return false;
            }

            // This runs before the hasChildren test, so a gz: or bz2: path counts as a file
            // whatever type VFS gives it.
            if (isSingleCompressedFile()) {
                return true;
            }

            return !m_fileObject.getType().hasChildren();
        } catch (FileSystemException ex) {
            LOGGER.error("Error getting type of " + m_fileObject.getName().getURI() + " : " + ex.getMessage());
        }

        // Only reached after a type lookup error, which is counted as a file. isDirectory then
        // returns false and list returns null.
        return true;
    }

    /**
     * Determines if the full path is a pointer to a compressed file
     *
     * @return true iff the communal file system has this as a compressed single file.
     */
    private boolean isSingleCompressedFile()
    {
        String sName = m_fileObject.getName().toString();

        // Only a compressed file directly on the local file system matches. A "gz:zip:..." path,
        // for example, does not.
        if (sName.startsWith("gz:file:/") || sName.startsWith("bz2:file:/")) {
            return true;
        }

        return false;
    }

    /**
     * Returns true if this object refers to a file on disk, false otehrwise
     */
    public boolean isDiskFile()
    {
        return false ;
    }

    /**
     * Determines if the full path is a directory.
     *
     * @return true if this virtual path generally points to a direcotry.
     */
    public boolean isDirectory()
    {
        // A null file object is not a file, so a FakeArchiveFile counts as a directory here.
        return !isFile();
    }

    /**
     * Lists the files in the given directory.
     *
     * @return a list of the URIs of all the files in the given directory.
     */
    public String[] list()
    {
        if (isFile()) {
            // Files give null, not an empty array.
            return null;
        }

        try {
            FileObject[] files = m_fileObject.getChildren();
            String[]     ret   = new String[files.length];

            for (int i = 0; i < files.length; ++i) {
                // These are full URIs, not the bare names that getName returns.
                ret[i] = files[i].getName().getURI();
            }

            return ret;
        } catch (FileSystemException ex) {
            LOGGER.error("Error getting list for " + m_fileObject.getName().getURI() + " : " + ex.getMessage());
        }

        return null ;
    }

    /**
     * Lists the files in the given directory that are accepted by the given filter.
     *
     * @param p_filter is a FileFilter to exclude some files
     *
     * @return a list of all the accepted files in the directory.
     */
    public ArchiveFile[] listFiles(
        FileFilter        p_filter,
        boolean           p_forceReload
        )
    {
        // Files and null objects give null, not an empty array.
        if (isFile() || m_fileObject == null) {
            return null;
        }

        FileObject[] files;
        boolean      bExcludedSome = false;
        ArrayList<ArchiveFile> ret = new ArrayList<ArchiveFile>();

        try {
            files = m_fileObject.getChildren();

            for (int i = 0; i < files.length; ++i) {
                FileObject fo = files[i];

                // BookFilenameFilter may walk a folder's whole subtree inside this call.
                if (p_filter.accept(new FileSelectInfoImpl(fo))) {
                    ret.add(new ArchiveFile(fo));
                } else {
                    // Any rejection marks the result as a partial listing for the persistence
                    // manager.
                    bExcludedSome = true;
                }
            }
        } catch (FileSystemException ex) {
            LOGGER.error("Error getting list for " + m_fileObject.getName().getURI() + " : " + ex.getMessage());
        }

        // This runs even after a listing error, with whatever children were collected. The third
        // argument is true only when the filter dropped nothing.
        PersistenceManager.getInstance().getCachedMetadata(this, ret, !bExcludedSome);

        return ret.toArray(new ArchiveFile[ret.size()]);
    }

    /**
     * @return true if the file represented by this object exists.
     */
    public boolean exists()
    {
        try {
            return m_fileObject.exists();
        } catch (FileSystemException ex) {
            LOGGER.warn("Got error checking existance of file " + m_fileObject.getName().getURI() + " : " + ex.getMessage());
        }

        return false ;
    }

    /**
     * Gets the pathname component of this file.  No more no less.
     *
     * @return the name of the file within it's parent file.
     */
    public String getName()
    {
        return lastPathComponent(m_fileObject.getName().getURI());
    }

    /**
     * Gets the last component of a path
     *
     * @param p_path is the path to pull the last component out of
     * @return is just the last component
     */
    private String lastPathComponent(
        String              p_path
        )
    {
        // Example: "file:/b/shelf/" gives "shelf", "a/b" gives "b", and a path with no slash is
        // returned whole.
        int  p     ;

        p    = p_path.lastIndexOf('/');

        if (p < 0) {
            return p_path ;
        }

        // If the file had a /, trim and recompute the file name.
        if (p == (p_path.length() - 1)) {
            // A trailing slash (a folder URI) is dropped so the folder's own name is returned
            // rather than "".
            p_path = p_path.substring(0, p_path.length() - 1);
            p = p_path.lastIndexOf('/');
        }

        return p_path.substring(p + 1);
    }

    /**
     * Gets the input stream for the file.
     *
     * @return a streame for the file
     * @exception IOException if there is any problem opening the file.
     */
    public InputStream getInputStream() throws IOException
    {
        if (isDirectory()) {
            // Directories, including a null file object, give null rather than a stream.
            return null;
        }

        return m_fileObject.getContent().getInputStream();
    }

    /**
     * Gets the base name for the file without it's extension.
     */
    public String baseName()
    {
        if (m_fileObject == null) {
            return "";
        }

        FileName fName   = m_fileObject.getName();
        String sName = fName.getBaseName();
        String sExt  = fName.getExtension();

        if (sExt.length() > 0)
        {
            // This strips the extension and its dot: "book.tar.gz" has extension "gz" and gives
            // "book.tar".
            return sName.substring(0, sName.length() - sExt.length() - 1);
        }

        return sName;
    }

    /**
     * Gets the zip contents from the current filename.  The path will use the "zip:" method to
     * extract the file from the zip.  This is used to get file properties from the zipped version
     * of the file.
     *
     * @param p_zipFilePath is the path withing the zip file for the file.
     * @return an ArchiveFile that wraps this zip file method.
     */
    public ArchiveFile getZipContents(
        String              p_zipFilePath
        ) throws IOException
    {
        // The "!" separates the archive from the path inside it. true skips preparePathname,
        // because the URI already carries its scheme.
        return new ArchiveFile("zip:" + m_fileObject.getName().getURI() + "!" + p_zipFilePath, true);
    }

    /**
     * Gets the same file with a different suffix.
     *
     * @param p_suffix is the suffix to use.  It is first appended to the filename, then resolved
     *           relative to the file, and finally used in place of the extension.
     * @return a fileObject with the same name and the given suffix or null if none exists or there
     *           is an error.
     */
    public FileObject getSuffixedFile(String p_suffix)
    {
        try {
            String sSuffix = p_suffix;

            // Handle folders a little special, because we may want to look in them for properties
            // before the first '.'.
            if (m_fileObject.getType().equals(FileType.FOLDER)
                && sSuffix.startsWith(".")) {
                // For a folder ".meta" becomes "/meta", a file named meta inside the folder.
                sSuffix = "/" + sSuffix.substring(1);
            }

            // IS it there
            FileObject fo = MANAGER.resolveFile(m_fileObject.getName().getURI() + sSuffix);
            if (!fo.exists()) {
                // Is it there relative to this file?
                fo = MANAGER.resolveFile(m_fileObject, sSuffix);
            }

            if (!fo.exists()) {
                // Does the filename without it's extension exist?
                FileName fName   = m_fileObject.getName();
                String sUri  = fName.getURI();
                String sExt  = fName.getExtension();

                if (sExt.length() > 0) {
                    sUri = sUri.substring(0, sUri.length() - sExt.length() - 1);
                }

                fo = MANAGER.resolveFile(sUri + sSuffix);
            }

            // And return it if it exists.
            return fo.exists() ? fo : null;

        } catch (FileSystemException ex) {
            // Treated as not found
        }

        // Resolution errors are treated as not found.
        return null;
    }

    /**
     * Gets the same file with the given suffix appended.
     *
     * @param p_suffix is the suffix to append to the filename.
     * @return a fileObject with the same name and the given suffix without checking for
     *           it's existance, or null if there is an error.
     */
    public FileObject getSuffixedFileNoCheck(String p_suffix)
    {
        try {
            String sSuffix = p_suffix;

            // Handle folders a little special, because we may want to look in them for properties
            // before the first '.'.
            if (m_fileObject.getType().equals(FileType.FOLDER)
                && sSuffix.startsWith(".")) {
                // Same folder rewrite as getSuffixedFile, but the result may name a file that does
                // not exist.
                sSuffix = "/" + sSuffix.substring(1);
            }

            return MANAGER.resolveFile(m_fileObject.getName().getURI() + sSuffix);

        } catch (FileSystemException ex) {
            // Treated as not resolvable
        }

        return null;
    }

    /**
     * Gets the properties file associated with this file.  This is the file that has a matching
     * name with a .meta suffix.
     *
     * @return the input stream for the properties file.  It may be null
     */
    public InputStream getPropertiesInputStream()
    {
        // No props for gzipped files
        if (isSingleCompressedFile()) {
            // gz and bz2 single files never have a metadata file.
            return null;
        }

        try {
            FileObject pf = getSuffixedFile(".meta");
            if (pf == null || !pf.exists()) {
                return null;
            }

            // The caller owns the returned stream and must close it.
            return pf.getContent().getInputStream();
        } catch (FileSystemException ex) {
            // No readable properties file
        }

        return null;
    }

    /**
     * Gets the properties file associated with this file.  This is the file that has a matching
     * name with a .meta suffix.
     *
     * @return the base name for the properties file.
     */
    public String getPropertiesFileName()
    {
        FileObject pf = getSuffixedFile(".meta");
        if (pf == null) {
            return null;
        }

        return pf.getName().getBaseName();
    }

    /**
     * Returns the URI for the file.  Note that this URI will be different from the absolute file
     * path we use because it is URL encoded.
     *
     * @return the URI for the given file.
     * @exception IOException if there is any problem getting the file name.  The only problem may
     *                        be some sort of URI encoding problem.
     */
    public URI toUri() throws IOException
    {
        FileName fName   = m_fileObject.getName();
        String sUri  = URLEncoder.encode(fName.getURI(), "UTF-8") // URLEncode the name
                           .replaceAll("%2[Ff]", "/")  // Bring back `/' characters
                           .replaceAll("%3[Aa]", ":")  // Bring back ':' chars (for C:\stuff\bob.txt)
                           .replaceAll("\\+", "%20");  // Change +'s back to %20

        try {
            return new URI(sUri);
        } catch (URISyntaxException ex) {
            LOGGER.warn("Couldn't convert file " + sUri + " to URL: " + ex.getLocalizedMessage());
        }

        // Fall back
        try {
            // On a syntax error a fixed placeholder URI is returned instead.
            return new URI("file:/DocumentRoot");
        } catch (URISyntaxException ex2) {
            LOGGER.error("Couldn't use fallback URI either.");

            throw new IOException(ex2.getLocalizedMessage());
        }
    }

    /**
     * Takes the prefix to prepend to the path.  We generate a VSF style url.  This url is
     * prepended to all parts of the archive file, which is split into parts along the '!'
     * characters.  In a file path, these indicate that the thing that follows is in the archive
     * file specified before this point in the path.
     *
     * Note that because we allow files that we haven't registered, we need to assume that
     * all .zip files are zip files, and all .gz files are compressed single files, and so on.
     *
     * @param p_pathname is the filename to prepare.
     * @return the fileObject name specifically translated for VFS.
     */
    protected static String preparePathname(
        String             p_pathname
        )
    {
        // Clean up a little
        p_pathname = p_pathname.replaceAll("//", "/");

        // And split the path up.
        String[] arParts = p_pathname.split("!");
        // The capacity is only a sizing hint, allowing about 10 characters of scheme per part.
        StringBuilder sb = new StringBuilder(p_pathname.length() + 10 * arParts.length);

        boolean bHasPrefix = false ;
        for (int i = 0; i < arParts.length; ++i) {
            String sPart = arParts[i];

            // Prepend each
            String sPrefix = prefixForFilename(sPart, arParts.length - (i + 1));
            if (sPrefix.length() > 0) {
                // Schemes go to the front, so each later (inner) archive's scheme wraps the
                // earlier ones.
                sb.insert(0, sPrefix);
                bHasPrefix = true ;
            }

            // And append the filename part
            if (i != 0) {
                sb.append('!');
            }

            sb.append(sPart);
        }

        if (!bHasPrefix) {
            sb.insert(0, "file://");
        }

        return sb.toString();
    }

    /**
     * Returns the VFS prefix for the given pathname
     * @param p_pathname is the filename to get the prefix for.
     * @param p_nPartsAfter is the number of parts after this one.  If there are none, we treat the
     *                    string differently that if there are some.
     * @return a prefix
     */
    protected static String prefixForFilename(
        String               p_pathname,
        int                  p_nPartsAfter
        )
    {
        String sScheme   = "" ;
        // Suffixes are matched case-insensitively.
        String pathname = p_pathname.toLowerCase();

        // Order matters: ".tar.gz" and ".tar.bz2" must be tested before ".gz" and ".bz2", or they
        // would get the single-file schemes.
        if (pathname.endsWith(".zip")) {
            sScheme = "zip:";
        }

        // Epubs are a special case here, because they are similar to xpis.  They acutally contain
        // other bundles inside them, and really should be treated as full zips in this case.
        else if (pathname.endsWith(".epub")
                 && p_nPartsAfter > 0) {
            // An epub only gets a scheme when something follows it after "!". A trailing epub
            // stays a plain file.
            sScheme = "zip:";
        }

        // Jar's too
        else if (pathname.endsWith(".jar")) {
            sScheme = "jar:";
        }

        // Tars
        else if (pathname.endsWith(".tar")) {
            sScheme = "tar:";
        }

        // Tgzs
        else if (pathname.endsWith(".tgz")
                 || pathname.endsWith(".tar.gz")
                 || pathname.endsWith(".targz")) {
            sScheme = "tgz:";
        }

        // Tbz2s
        else if (pathname.endsWith(".tbz")
                 || pathname.endsWith(".tar.bz2")
                 || pathname.endsWith(".tbz2")) {
            sScheme = "tbz2:";;
        }

        // gzs
        else if (pathname.endsWith(".gz")) {
            sScheme = "gz:";
        }

        // bzs
        else if (pathname.endsWith(".bz2")) {
            sScheme = "bz2:";
        }

        return sScheme;
    }

    /**
     * Takes a file that is absolutely or relatively pathed to some base file, and a URI from some
     * file that is "under" the base file.  This method resolves the URI against the base file so
     * that we get a local, accessible file under the base file.
     * 
     * @param p_base      Is the base file
     * @param p_uri       Is the URL to to be resolved
     * @return            will contain an archive file for which exists() is true, or null.
     */
    public static ArchiveFile resolveFromUri(
        ArchiveFile             p_base,
        URI                     p_uri
        )
    {
        String sUri  = p_uri.toString();
        String sBase = p_base.getAbsolutePath();

        ArchiveFile checkFile = null ;
        // sBase already carries its scheme from getAbsolutePath, so it is not prepared again.
        ArchiveFile baseFile  = new ArchiveFile(sBase, true);

        // An ugly check, but it's the best way to make sure...
        if (sUri.startsWith(sBase)) {
            checkFile = new ArchiveFile(sUri, true);
        } else {
            try {
                checkFile = new ArchiveFile(baseFile, sUri);
            } catch (IOException ex) {
                return null ;
            }
        }

        // The resolved file must be the base file or lie beneath it
        if (!isWithin(baseFile, checkFile)) {
            return null;
        }

        if (checkFile.exists()) {
            return checkFile;
        }

        return null;
    }

    /**
     * Determines if the given file is the base file or lies beneath it.
     *
     * @param p_base is the base file
     * @param p_file is the file to check
     * @return true if p_file is p_base or a descendent of it.
     */
    private static boolean isWithin(
        ArchiveFile             p_base,
        ArchiveFile             p_file
        )
    {
        if (p_base.getFileObject() == null || p_file.getFileObject() == null) {
            return false;
        }

        FileName baseName = p_base.getFileObject().getName();
        FileName fileName = p_file.getFileObject().getName();

        // DESCENDENT_OR_SELF lets the base itself pass as well as anything below it.
        return baseName.isDescendent(fileName, NameScope.DESCENDENT_OR_SELF);
    }

    /*
     * Our to string method
     */
    @Override
    public String toString()
    {
        return getName();
    }

    /**
     * Gets the file document type
     */
    public DocumentType getDocumentType()
    {
        return this.m_documentType;
    }

    /**
     * Sets the file document type
     */
    public void setDocumentType(
        DocumentType         p_documentType
        )
    {
        this.m_documentType = p_documentType;
    }

    /**
     * Gets the file document human type
     */
    public String getHumanDocumentType()
    {
        return this.m_humanDocumentType;
    }

    /**
     * Sets the human file document type
     */
    public void setHumanDocumentType(
        String         p_documentType
        )
    {
        this.m_humanDocumentType = p_documentType;
    }

    /**
     * Creates a java File for this object by copying the stream into a temp file.
     *
     * @return a File object for this file.
     * @exception IOException if there is any problem
     */
    public File        getRealFile(
        String               p_sExt
        ) throws IOException
    {
        InputStream is = null;
        FileOutputStream os = null;
        File fTempFile = null;
        boolean bCopied = false;

        try {
            // We'll create a temp file and a temp file stream and move between the two
            // Make the temp file
            fTempFile = File.createTempFile("lrf", p_sExt);

            // Make an output stream
            os = new FileOutputStream(fTempFile);

            // Copy the data
            is = getInputStream();
            StreamUtil.copy(is, os);

            // And return it
            bCopied = true;
            return fTempFile;
        } finally {
            // Always clean up.
            Closer.close(is);
            // Both streams are closed whether or not the copy succeeded.
            Closer.close(os);
            // A failed copy leaves no temp file behind, since the caller never gets it to release.
            if (!bCopied && fTempFile != null) {
                releaseRealFile(fTempFile);
            }
        }
    }

    /**
     * Tells ArchiveFile that we are done with the file returned from getRealFile().  The file is
     * deleted now, or on exit if that fails.
     *
     * @param p_file is the file to release:
     */
    public void releaseRealFile(
        File               p_file
        )
    {
        // Get rid of the file right away if we can
        if (!p_file.delete()) {
            // If the delete fails now, deletion is deferred to JVM exit.
            p_file.deleteOnExit();
        }

        return;
    }

    /**
     * Gets the cached metadata
     */
    public BookMetadataModel getCachedMetadata()
    {
        return this.m_cachedMetadata;
    }

    /**
     * Caches metadata
     */
    public void setCachedMetadata(
        BookMetadataModel         p_data
        )
    {
        this.m_cachedMetadata = p_data;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode()
    {
        final int prime = 31;
        int result = 1;
        // Identity is the absolute path only, so document type and cached metadata do not affect
        // hashing.
        result = prime * result + ((getAbsolutePath() == null) ? 0 : getAbsolutePath().hashCode());
        return result;
    }

    /* (non-Javadoc)
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object p_obj)
    {
        if (this == p_obj)
            return true;
        if (p_obj == null)
            return false;
        if (getClass() != p_obj.getClass())
            return false;
        ArchiveFile other = (ArchiveFile) p_obj;
        // Two objects whose path is null, such as two FakeArchiveFiles, compare equal whatever
        // their names. getClass keeps a fake from ever equalling a plain ArchiveFile.
        if (getAbsolutePath() == null) {
            if (other.getAbsolutePath() != null)
                return false;
        } else if (!getAbsolutePath().equals(other.getAbsolutePath()))
            return false;
        return true;
    }
}
