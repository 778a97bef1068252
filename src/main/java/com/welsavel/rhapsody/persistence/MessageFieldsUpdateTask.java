package com.welsavel.rhapsody.persistence;

/**
 * A {@code Runnable} that sets the message ID and the published
 * message ID of a message and then its persisted state.
 */
class MessageFieldsUpdateTask implements Runnable {
  private final boolean persisted;

  private final SMEMsgRegistrar registrar;
  private final int firstType;

  private final Message message;
  private final long messageId;

  private final String publishedId;
  private final int secondType;

  /**
   * Create a new {@code MessageFieldsUpdateTask} 
   * 
   * @param registrar  The {@code SMEMsgRegistrar} that created this task.
   * @param msg        The {@code Message} whose IDs will be updated.
   * @param msgId      The message ID field value for {@code msg}.
   * @param pubId      The published message ID field value for {@code msg}.
   * @param persisted  if true, the message is marked as persisted,
   *                   otherwise as not persisted.
   * @param firstType  The type set before the message is marked as persisted.
   * @param secondType The type set after the message is marked as persisted. 
   */
  MessageFieldsUpdateTask(SMEMsgRegistrar registrar, 
                          Message msg, long msgId, 
                          String pubId, boolean persisted, 
                          int firstType, int secondType) {
    this.registrar = registrar;
    this.message = msg;
    this.messageId = msgId;
    this.publishedId = pubId;
    this.persisted = persisted;
    this.firstType = firstType;
    this.secondType = secondType;
  }

  /**
   * Entry point of this {@code Runnable}. Sets the message IDs and then the
   * persisted state of the {@code Message}.
   */
  public void run() {
    message.setMessageID(messageId);
    message.setPublishedMessageID(publishedId);
    if (persisted) {
      message.setType(firstType);
      message.setHasBeenPersisted(true);
      message.setType(secondType);
    } else {
      message.setHasBeenPersisted(false);
    }
    
  }
}
