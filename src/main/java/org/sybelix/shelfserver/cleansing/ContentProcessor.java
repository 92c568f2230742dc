/*
 * Contract for writing processed content to an output stream and supplying its book metadata.
 */
package org.sybelix.shelfserver.cleansing;

import java.io.IOException;
import java.io.OutputStream;

import org.sybelix.shelfserver.model.BookMetadataModel;

public interface ContentProcessor {

   public void process(OutputStream p_os) throws IOException;
   
   public BookMetadataModel getBookMeta();

}
