package com.welsavel.rhapsody.persistence;

/**
 * A {@code Runnable} that releases a body.
 */
class FlushBodyTask implements Runnable {
  private final PersistentMessageBody body;
  private final DBMessageStore store;


  /**
   * Create a new {@code FlushBodyTask}.
   * @param   store The {@code DBMessageStore} from which this task was
   *                generated.
   * @param   body  The {@code PersistentMessageBody} to be released by the new
   *                {@code FlushBodyTask}.
   */
  FlushBodyTask(DBMessageStore store, PersistentMessageBody body) {
    this.store = store;
    this.body = body;
  }

  /**
   * Entry point for this {@code Runnable}. Releases the 
   * {@code PersistentMessageBody} associated with this {@code FlushBodyTask}.
   */
  public void run() {
    body.release();
 }
}
