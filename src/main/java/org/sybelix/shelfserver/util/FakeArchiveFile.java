package org.sybelix.shelfserver.util;

import org.apache.commons.vfs.FileObject;

/**
 * A sublcass of an ArchiveFile that can do nothing except return a name.
 */
public class FakeArchiveFile extends ArchiveFile
{
    private String m_name ;
    
    /**
     * Creates a fake ArchiveFile
     * 
     * @param p_name is the filename to use.
     */
    public FakeArchiveFile(String p_name)
    {
        // The cast selects the FileObject constructor. A bare null would be ambiguous with the
        // String one.
        super((FileObject)null);
        
        this.m_name = p_name ;
    }
    
    /**
     * We are fake.  Name is all we can do!
     */
    @Override
    public String getName()
    {
        // Only the name is overridden; other methods see a null file object.
        return this.m_name;
    }
}
