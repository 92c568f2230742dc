/*
 * Extends the text-file finder so that an info text file supplies a book's description. Metadata
 * is first built by DefaultMetadataFinder. The whole file is then read through the parent's stream
 * and encoding for the root URI and stored as the description. Unlike the sibling finders it
 * neither reads nor writes the metadata cache, so the work repeats on every call.
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.sybelix.shelfserver.cleansing.finders.DefaultMetadataFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.TextFileResourceFinder;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;

public class InfoTextFileResourceFinder extends TextFileResourceFinder {

  private static final Logger LOGGER = LoggerFactory.getLogger(InfoTextFileResourceFinder.class);

  public InfoTextFileResourceFinder(ArchiveFile p_file) {
    super(p_file);
  }

  @Override
  public BookMetadataModel getBookMeta() {
    BookMetadataModel baseMeta = DefaultMetadataFinder.getMetaForFile(m_file);

    String sEncoding = getCharEncodingForUri(m_rootUri);
    
    BufferedReader rdr = null;
    
    try {
      // Lines are rejoined with '\n', so CRLF endings become '\n' and a final newline is always
      // added; "a\r\nb" gives "a\nb\n".
      rdr = new BufferedReader(
          new InputStreamReader(getInputStreamForUri(m_rootUri), sEncoding));
      
      StringBuilder sbContents = new StringBuilder();
      String line;
      while ((line = rdr.readLine()) != null) {
        sbContents.append(line).append('\n');
      }
      
      // The description is assigned only after the whole file is read, so on a read error it keeps
      // whatever DefaultMetadataFinder set.
      baseMeta.setDescription(sbContents.toString());
    } catch (UnsupportedEncodingException ex) {
      LOGGER.warn("Unable to convert encoding for info file (was " + sEncoding + ")");
    } catch (IOException ex) {
      LOGGER.warn("Error reading info file contents", ex);
    } finally {
      Closer.close(rdr);
    }

    return baseMeta;
  }

}
