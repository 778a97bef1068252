package com.welsavel.rhapsody.config;

import java.io.IOException;

/**
 * Interface for classes that can write configuration transfer data.
 *
 */
interface TransferWriter {

  /**
   * Initialise for the specified file name.
   */
  public void initialise(String fileName) throws IOException;

  /**
   * Write data.
   */
  public void write(byte[] buffer, int offset, int length) throws IOException;

  /**
   * Get the bytes to be transferred.
   */
  public byte[] getTransferBytes() throws IOException;

}
