/*
 * Provides metadata for a folder. It reads the file's cache, or else derives a model from the base
 * name with underscores turned to spaces and searches for art bundled with the folder. A derived
 * model is cached on the file and persisted, and process writes nothing.
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import java.io.IOException;
import java.io.OutputStream;

import org.sybelix.shelfserver.cleansing.ContentProcessor;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;

/**
 * Metadata finder for plain folders; the title is taken from the folder name.
 */
public class FolderResourceFinder implements ContentProcessor {

  private ArchiveFile m_file;
  
  public FolderResourceFinder(ArchiveFile p_file) {
    m_file = p_file;
  }

  @Override
  public BookMetadataModel getBookMeta() {
    
    BookMetadataModel ret = m_file.getCachedMetadata();

    if (ret == null) {
      String sBaseName = m_file.baseName();
      // A null or empty base name returns null without caching, so the next call tries again.
      if ((sBaseName == null) || (sBaseName.length() == 0)) {
        return null;
      }
      
      ret = new BookMetadataModel(sBaseName.replaceAll("_", " "));
      ret.findArtForFile(m_file);
      
      m_file.setCachedMetadata(ret);
      PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
    }    
    
    return ret;
  }

  @Override
  public void process(OutputStream p_os) throws IOException {
    // THIS IS A NON OPERATION
  }


}
