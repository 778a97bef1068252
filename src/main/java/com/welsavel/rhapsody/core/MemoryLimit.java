package com.welsavel.rhapsody.core;

/**
 * Interface implemented by objects that are told the total message size before and after processing.
 *
 */
public interface MemoryLimit {
  public void before(long size) throws MemoryLimitException;
  public void after(long size);
}
