/*
 * Passes an archive file through unchanged. process copies its bytes to the given stream in
 * 8192-byte chunks. getBookMeta returns the metadata cached on the file; on the first request it
 * derives that metadata and saves it.
 */
package org.sybelix.shelfserver.cleansing.finders.minimal;

import com.distantchord.io.IOUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.sybelix.shelfserver.cleansing.ContentProcessor;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;

public class StreamResourceFinder implements ContentProcessor {

   private ArchiveFile m_file;
   
   public StreamResourceFinder(ArchiveFile p_file) {
      m_file = p_file;
   }

   @Override
   public void process(OutputStream p_os) throws IOException {

      InputStream fis = null;
      try {
         fis = m_file.getInputStream();
         // The caller keeps ownership of p_os, and only the input stream is closed here.
         IOUtil.transfer(fis, p_os, 8192);
      }
      finally {
         Closer.close(fis);
      }
   }

   @Override
   public BookMetadataModel getBookMeta() {
      // A cache miss derives the metadata, stores it on the file and persists it.
      BookMetadataModel ret = m_file.getCachedMetadata();
      if (ret == null) {
         ret = DefaultMetadataFinder.getMetaForFile(m_file);
         m_file.setCachedMetadata(ret);
         PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
      }
      return ret;
   }
}
