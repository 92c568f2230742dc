package org.sybelix.shelfserver.util;

import java.io.IOException;

import org.sybelix.shelfserver.cleansing.PluckerProvider;
import org.sybelix.shelfserver.cleansing.finders.minimal.EPubResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.FB2FileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.HtmlFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.TextFileResourceFinder;
import org.sybelix.shelfserver.cleansing.finders.minimal.UrlFileResourceFinder;

/**
 * A helper class that finds a Plucker provider for a given file
 */
public class CommandLinePluckerProviderFinder
{
    /**
     * Gets a Plucker provider for a given file
     * 
     * @param p_file is the file to find a Plucker provider for
     * @return a ResourceFinder to use to get the data out of a file
     * @throws IOException if there is a problem getting the provider
     */
    public static PluckerProvider pluckerProviderForFile(
        ArchiveFile            p_file
        ) throws IOException
    {        
        // Identify the document type of this file
        DocumentType docType = FileIdentifier.identifyFile(p_file, true);
        
        // Get the Plucker provider based on the document type.  Other types have no Plucker
        // provider.
        PluckerProvider ret   ;
        
        // Only these five types have a Plucker provider.
        switch (docType) {
        case URL:
            ret = new UrlFileResourceFinder(p_file);
            break;
            
        case EPUB:
            ret = new EPubResourceFinder(p_file);
            break;
            
        case PLAIN_HTML:
            
            ret = new HtmlFileResourceFinder(p_file);
            break;

        case XSLT_FB2:
            
            ret = new FB2FileResourceFinder(p_file);
            break;

        case PLAIN_TEXT:
            
            ret = new TextFileResourceFinder(p_file);
            break;

        default:
            
            // Callers treat this IOException as "no provider", not as an I/O failure.
            throw new IOException("No Plucker provider is available for the given file type.");
        }
        
        return ret;
    }
}
