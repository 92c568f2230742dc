/*
 * Supplies metadata for a bundle, taking it from the file's cache when present and otherwise
 * deriving it and persisting it. Only files identified as StarDict dictionaries get a derived
 * model. The bundle's filtered files are scanned for the first one whose last dotted extension is
 * "ifo". That file is read as UTF-8 key=value lines, and bookname, author and description map to
 * title, author and description. Other document types cache and persist a null model. The process
 * method writes nothing, so this class serves metadata only.
 */
package org.sybelix.shelfserver.cleansing.finders.advanced;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;

import org.apache.log4j.Logger;
import org.sybelix.shelfserver.cleansing.ContentProcessor;
import org.sybelix.shelfserver.model.BookMetadataModel;
import org.sybelix.shelfserver.persistence.PersistenceManager;
import org.sybelix.shelfserver.util.ArchiveFile;
import org.sybelix.shelfserver.util.Closer;
import org.sybelix.shelfserver.util.DocumentType;
import org.sybelix.shelfserver.util.FileIdentifier;
import org.sybelix.shelfserver.util.StardictFilesFilter;

public class BundleResourceFinder implements ContentProcessor {

  private final ArchiveFile m_file;

  private static final Logger s_logger = Logger.getLogger(BundleResourceFinder.class.getName());

  public BundleResourceFinder(ArchiveFile p_file) {
    m_file = p_file;
  }


  @Override
  public BookMetadataModel getBookMeta() {

    BookMetadataModel ret = m_file.getCachedMetadata();

    // A null cache means nothing was derived yet; since non-dictionary files store null again,
    // they take this path on every call.
    if (ret == null) {

      if (FileIdentifier.identifyFile(m_file) == DocumentType.STARDICT) {
        ArchiveFile[] files = m_file.listFiles(new StardictFilesFilter(), false);

        // If there aren't files we expect, we won't try.
        if ((files == null) || (files.length < 3)) {
          return null;
        }

        ArchiveFile fIfoFile = null;

        for (int i = 0; i < files.length; i++) {
          String[] sItemParts = files[i].getName().split("\\.");

          // Not a dotted name
          if ((sItemParts.length < 2) || (sItemParts[0].length() == 0)) {
            continue;
          }

          String sItemExt = sItemParts[sItemParts.length - 1].toLowerCase().trim();

          if ("ifo".equals(sItemExt)) {
            fIfoFile = files[i];
            break;
          }      
        }

        // If we don't have the IFO, don't waste time.
        if (fIfoFile == null) {
          return null;
        }

        BufferedReader rdr = null;
        try {
          // Created inside the try so that an IOException partway through still leaves a partly
          // filled model, which is then cached and persisted below.
          ret = new BookMetadataModel();
          ret.setThumb("##DictionaryCover##");
          
          rdr = new BufferedReader(
              new InputStreamReader(fIfoFile.getInputStream(), "UTF-8"));
          String line = null;
          while ((line = rdr.readLine()) != null) {
            int firstEq = line.indexOf('=');
            // Requires a non-empty key and a non-empty value: for "author=" firstEq is 6 and the
            // length is 7, so the line is ignored. Only the first '=' splits, so "description=a=b"
            // gives the value "a=b".
            if ((firstEq > 0) && (line.length() > (firstEq + 1))) {
              String sName = line.substring(0, firstEq);
              String sValue = line.substring(firstEq + 1);
              if ("bookname".equals(sName)) {
                ret.setTitle(sValue);
              } else if ("author".equals(sName)) {
                ret.setAuthor(sValue);
              } else if ("description".equals(sName)) {
                ret.setDescription(sValue);
              }
            }
          }
        } catch (IOException ex) {
          s_logger.warn("IOException parsing dictionary IFO: " + ex.getMessage());
        } finally {
          Closer.close(rdr);
        }
      }

      // Persists after every derivation, including when ret is still null for non-dictionary
      // files.
      m_file.setCachedMetadata(ret);
      PersistenceManager.getInstance().saveCachedMetadata(m_file, null);
    }

    return ret;
  }

  /**
   * Required by ContentProcessor; nothing is written to p_os.
   */
  @Override
  public void process(OutputStream p_os) throws IOException {
    // THIS IS A NON OPERATION.
  }




}
