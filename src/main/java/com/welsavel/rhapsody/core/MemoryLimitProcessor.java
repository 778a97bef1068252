/*
 * Sums the body sizes of a message batch and reports the total to a MemoryLimit before processing,
 * then reports the same stored total afterwards. Call before first, then after.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.persistence.Message;

/**
 * Processor responsible for notifying a MemoryLimit before/after processing an array of messages.
 *
 */
public class MemoryLimitProcessor {
  private final MemoryLimit limit;
  private long totalSize;
  
  public MemoryLimitProcessor(MemoryLimit limit) {
    super();
    this.limit = limit;
  }

  public synchronized void before(Message[] array) throws MemoryLimitException {
    // Reset for each batch so that after reports the total for this call's array.
    totalSize = 0;
    for (int i = 0; i < array.length; i++) {
      Message msg = array[i];
      totalSize += msg.getBodySize();
      
      if(StateManager.loopBreakFlag != 0)
          break;
    }
    limit.before(totalSize);
  }

  public void after() {
    limit.after(totalSize);
  }
}
