/*
 * Copies bytes between streams or files through an 8 KB buffer; the file overload opens both files
 * and delegates to the stream copy.
 */
package org.sybelix.shelfserver.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class StreamUtil {
  private StreamUtil()
  {
    // Hide the constructor
  }

  public static void copy(InputStream p_in, OutputStream p_out) throws IOException
  {
    final byte[] buf = new byte[8192];
    int nRead;
    // Stops at end of stream, when read returns -1; the stream overload closes neither stream,
    // leaving that to the caller.
    while((nRead = p_in.read(buf)) > 0)
    {
      p_out.write(buf, 0, nRead);
    }
  }

  public static void  copy(File p_inFile, File p_outFile) throws IOException
  {
    FileInputStream is = null;
    FileOutputStream os = null;
    try {
      is = new FileInputStream(p_inFile);
      os = new FileOutputStream(p_outFile);
      copy(is, os);
    } finally {
      // Runs even if opening the output file or the copy throws, so the input file is not left
      // open.
      Closer.close(is);
      Closer.close(os);
    }
  }
}
