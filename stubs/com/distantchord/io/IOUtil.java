/*
 * Stand-in for the distantchord IO utility library, which no registry serves: only the member
 * that ShelfServer calls, written from its callers.
 */
package com.distantchord.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class IOUtil {

    private IOUtil() {
    }

    /**
     * Copies p_in to its end into p_out through a buffer of p_bufferSize bytes. Neither stream is
     * closed.
     */
    public static void transfer(InputStream p_in, OutputStream p_out, int p_bufferSize)
            throws IOException {
        final byte[] buf = new byte[p_bufferSize];
        int nRead;
        while ((nRead = p_in.read(buf)) != -1) {
            p_out.write(buf, 0, nRead);
        }
    }
}
