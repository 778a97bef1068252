package com.welsavel.rhapsody.persistence;

/**
 * A {@code Runnable} that sets the {@code hasBeenPersisted}
 * flag for a message to {@code true}.
 * 
 * @see     MessagePersistTask
 */
class SetPersistedTask implements Runnable {
  private final Message message;
  private final MessagePersistTask owner;


  /**
   * Create a new {@code SetPersistedTask}.
   * 
   * @param   owner   the {@code MessagePersistTask} that created this 
   *                  {@code SetPersistedTask}
   * @param   message The Message whose {@code hasBeenPersisted} flag is 
   *                  to be set to true.
   */
  SetPersistedTask(MessagePersistTask owner, Message message) {
    this.owner = owner;
    this.message = message;
  }

  /**
   * Entry point for this {@code Runnable}. Sets the {@code hasBeenPersisted}
   * flag for the {@code Message} to {@code true}.
   */
  public void run() {
    message.setHasBeenPersisted(true);
  }

}
