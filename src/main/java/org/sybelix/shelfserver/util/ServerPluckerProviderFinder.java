package org.sybelix.shelfserver.util;

import java.io.IOException;

import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.advanced.ChmFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.advanced.DocFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.advanced.InfoTextFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.advanced.LitFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.advanced.MimeFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.advanced.PdfResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.advanced.RtfFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.EPubResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.FB2FileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.HtmlFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.TextFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.UrlFileResourceFinder;

/**
 * Utility class to create a ResourceFinder for a supplied file.
 * 
 */
public final class ServerPluckerProviderFinder {
    /**
     * Determine the filetype in use and create an appropriate plucker provider.
    * <p>
     ********************************************* DANGER ***********************************************
     * The file supplied must be readable as ArchiveFile. This requirement is not checked! It is up to *
     * the caller to ensure the archive file is readable and throw any relevant IOExceptions           *
     ****************************************************************************************************
     *
     * @param p_file an already initialized ArchiveFile 
     * @return the appropriate PluckerProvider to process the given file 
     * @throws IOException 
     */        
     
  public static PluckerProvider pluckerProviderForFile(ArchiveFile p_file) throws IOException
  {
    PluckerProvider ret;
    // The identified type alone picks the finder, and the file is passed unchanged to the finder's
    // constructor.
    DocumentType docType = FileIdentifier.identifyFile(p_file, true);
    // Each handled DocumentType maps to exactly one finder class; a type with no case here is
    // never processed.
    switch(docType)
    {
      case URL:
        ret = new UrlFileResourceFinder(p_file);
        break;
      case EPUB:
        ret = new EPubResourceFinder(p_file);
        break;
      case MIME_HTML:
        ret = new MimeFileResourceFinder(p_file);
        break;
      case COMPILED_HTML:
        ret = new ChmFileResourceFinder(p_file);
        break;
      case LIT_HTML:
        ret = new LitFileResourceFinder(p_file);
        break;
      case RTF_HTML:
        ret = new RtfFileResourceFinder(p_file);
        break;
      case PDF:
        ret = new PdfResourceFinder(p_file);
        break;
      case PLAIN_HTML:
        ret = new HtmlFileResourceFinder(p_file);
        break;
      case XSLT_FB2:
        ret = new FB2FileResourceFinder(p_file);
        break;
      case MSWORD:
        ret = new DocFileResourceFinder(p_file);
        break;
      case INFO:
        ret = new InfoTextFileResourceFinder(p_file);
        break;
      case PLAIN_TEXT:
        ret = new TextFileResourceFinder(p_file);
        break;
    	// Any type without a case, including ones added to DocumentType later, ends here, so
    	// callers always get a provider or an IOException, never null.
    	default:
        throw new IOException("No Plucker provider is available for the given file type.");
    } 
    // Always non-null at this point, because every case assigns ret and the default case throws.
    return ret;
  }
}
