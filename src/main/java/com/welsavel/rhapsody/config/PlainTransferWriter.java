package com.welsavel.rhapsody.config;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * <p>Transfer writer that simply writes data as is.</p>
 *
 */
final class PlainTransferWriter implements TransferWriter {

  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

  /**
   * Initialise.
   */
  public final void initialise(String fileName) throws IOException {

    // No special initialisation. Just write 0 to indicate uncompressed data.
    buffer.write(0);
  }

  /**
   * Write data.
   */
  public final void write(byte[] array, int offset, int length) throws IOException {
    buffer.write(array,offset,length);
  }

  /**
   * Get the bytes to be transferred.
   */
  public final byte[] getTransferBytes() throws IOException {
    buffer.close();
    return buffer.toByteArray();
  }
}
