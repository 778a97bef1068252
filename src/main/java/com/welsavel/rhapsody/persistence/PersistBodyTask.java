package com.welsavel.rhapsody.persistence;

/**
 * A {@code Runnable} that marks a body as stored under a body ID.
 */
class PersistBodyTask implements Runnable {
  private final PersistentMessageBody body;
  private final DBMessageStore store;
  private final long bodyId;


  /**
   * Create a new {@code PersistBodyTask}.
   * @param   store  The {@code DBMessageStore} from which this task was
   *                 generated.
   * @param   body   The {@code PersistentMessageBody} to be marked as stored.
   * @param   bodyId The ID under which the body is stored.
   */
  PersistBodyTask(DBMessageStore store, PersistentMessageBody body, long bodyId) {
    this.store = store;
    this.body = body;
    this.bodyId = bodyId;
  }

  /**
   * Entry point for this {@code Runnable}. Clears a previous stored mark
   * and marks the {@code PersistentMessageBody} as stored under the body ID.
   */
  public void run() {
    if (body.isStored()) body.unmarkStored();
    body.markStored(bodyId);
  }
}
