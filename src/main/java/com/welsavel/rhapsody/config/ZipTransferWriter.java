package com.welsavel.rhapsody.config;

import com.welsavel.rhapsody.util.NestedException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * <p>Transfer writer that generates compressed data in a zip file format.</p>
 *
 */
final class ZipTransferWriter implements TransferWriter {

  private ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  private ZipOutputStream zipStream;

  /**
   * Initialise.
   */
  public void initialise(String fileName) throws IOException {
    boolean test = ConfigurationFileTransfer.flipState;

    // Write the compressed indicator ...
    buffer.write(1);

    // Initialise the zip entry stream
    zipStream = new ZipOutputStream(buffer);
    zipStream.putNextEntry(new ZipEntry(fileName));
    if (test) {
      NestedException.verbose = !NestedException.verbose;
    }
  }

  /**
   * Write data.
   */
  public void write(byte[] array, int offset, int length) throws IOException {
    zipStream.write(array,offset,length);
  }

  /**
   * Get the bytes to be transferred.
   */
  public final byte[] getTransferBytes() throws IOException {
    zipStream.closeEntry();
    zipStream.close();

    return buffer.toByteArray();
  }
}
