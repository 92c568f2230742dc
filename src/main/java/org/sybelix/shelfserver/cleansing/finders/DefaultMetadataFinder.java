/*
 * Builds a book metadata model for an archive file. It first tries an XML properties stream
 * supplied by the file, and otherwise uses the file name alone. When properties load, a blank
 * title is replaced by the base name with underscores turned to spaces, and bundled art is
 * searched only if both thumb and cover are blank. If no stream exists or reading fails, control
 * falls through to a fallback model titled from the file name, which always gets an art search.
 */
package org.sybelix.shelfserver.cleansing.finders;

import java.io.IOException;
import java.io.InputStream;
import java.util.InvalidPropertiesFormatException;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;

public class DefaultMetadataFinder {

  private static final Logger m_logger = Logger.getLogger(DefaultMetadataFinder.class);
  
  /**
   * Never returns null: every path that does not return inside the try reaches the fallback model
   * at the end.
   */
  public static BookMetadataModel getMetaForFile(ArchiveFile p_file) {
    BookMetadataModel dat;
    InputStream propsIs = null;
    try {
      propsIs = p_file.getPropertiesInputStream();
      if (propsIs != null) {
        Properties props = new Properties();
        // A malformed XML document raises InvalidPropertiesFormatException, caught below, so the
        // caller gets the name-only fallback instead of a half-filled model.
        props.loadFromXML(propsIs);
        dat = new BookMetadataModel(props);

        // Allow for not setting a title.
        if ((dat.getTitle() == null) || (dat.getTitle().trim().length() == 0)) {
          // Example: base name "War_and_Peace" gives the title "War and Peace".
          dat.setTitle(p_file.baseName().replaceAll("_", " "));
        }
        
        // Check for unspecified cover art:
        if (((dat.getThumb() == null) || (dat.getThumb().trim().length() == 0)) &&
            ((dat.getCover() == null) || (dat.getCover().trim().length() == 0))) {
          // Search for bundled art:
          dat.findArtForFile(p_file);
        }

        return dat;
      }
    } catch (InvalidPropertiesFormatException ex) {
      m_logger.warn("Invalid properties exception reading metadata", ex);
    } catch (IOException ex) {
      m_logger.warn("IOException reading metadata", ex);
    } finally {
      // Runs on the return path and on both error paths; propsIs is still null here when the file
      // supplied no stream.
      Closer.close(propsIs);
    }

    // If we didn't get one, return a new one with the name set.
    dat = new BookMetadataModel(p_file.getName().replaceAll("_", " "));
    
    // Search for bundled art:
    dat.findArtForFile(p_file);
    
    return dat;
  }
}
