/*
 * Copies every byte written to it onto two underlying streams, like a tee: each write and flush
 * goes to the first stream and then to the second, and close hands both to Closer.
 */
package org.sybelix.shelfserver.util;

import java.io.IOException;
import java.io.OutputStream;

public class SplitOutputStream  extends OutputStream {

  private OutputStream m_stream1;
  private OutputStream m_stream2;

  public SplitOutputStream(OutputStream p_stream1, OutputStream p_stream2)
  {
    m_stream1 = p_stream1;
    m_stream2 = p_stream2;
  }

  @Override
  public void write(int p_b) throws IOException {
    m_stream1.write(p_b);
    m_stream2.write(p_b);
  }

  @Override
  public void write(byte[] p_b) throws IOException {
    m_stream1.write(p_b);
    m_stream2.write(p_b);
  }

  @Override
  public void write(byte[] p_b, int p_off, int p_len) throws IOException {
    // If the first stream throws, the second never receives these bytes, so the two copies can end
    // up different.
    m_stream1.write(p_b, p_off, p_len);
    m_stream2.write(p_b, p_off, p_len);
  }

  @Override
  public void flush() throws IOException {
    m_stream1.flush();
    m_stream2.flush();
  }

  @Override
  public void close() throws IOException {
    Closer.close(m_stream1);
    Closer.close(m_stream2);
  }

}
