/*
 * Interface that takes byte ranges through update and returns computed bytes from calculate.
 */
package com.welsavel.rhapsody.util;

 public abstract interface CalculatedBytesGenerator {

  public abstract void update(byte[] data, int offset, int length);

  public abstract byte[] calculate(byte[] data, int offset, int length);
}
