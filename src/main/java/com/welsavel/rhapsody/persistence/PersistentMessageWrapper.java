package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.exception.DBClosedException;

import java.lang.ref.SoftReference;

/**
 * Maintain a record of a persistent message in the store.  This class holds
 * information about the message that can be retrieved more cheaply than
 * looking up the entire thing.  The message itself is referenced as a
 * soft reference and is loaded from the store when needed.
 */
public final class PersistentMessageWrapper implements MessageWrapper {

  private SoftReference messageRef;
  private final long messageID;
  private final String route;
  private final String destination;
  private int sortIndex;

  public PersistentMessageWrapper(Message message) {
    this.messageRef = new SoftReference(message);
    this.messageID = message.getMessageID();
    this.route = message.getRoute();
    this.destination = message.getDestination();
    this.sortIndex = message.getSortIndex();
  }

  public PersistentMessageWrapper(long messageID, String route, String destination,
    int sortIndex) {
    this.messageID = messageID;
    this.route = route;
    this.destination = destination;
    this.sortIndex = sortIndex;
    this.messageRef = null;
  }

  public final Message getMessage() throws InterruptedException, DBClosedException {
    Message message = (messageRef != null) ? ((Message)this.messageRef.get()) : (Message)null;
    if (null == message) {
      message = PersistenceManager.getInstance().getMessageStore().
        getMessage(this.messageID, true);

      if (null == message) {
        throw new PersistenceException(
          decodeString("") + this.messageID +
          decodeString("")
        );
      } else {
        this.messageRef = new SoftReference(message);
      }
    }
    return message;
  }

  /** Retrieve message route. */
  public final String getRoute() {
    return this.route;
  }

  /** Retrieve message destination. */
  public final String getDestination() {
    return this.destination;
  }

  /** Retrieve message sortIndex. */
  public final int getSortIndex() {
    return this.sortIndex;
  }

  /** Retrieve message id. */
  public final long getMessageID() {
    return this.messageID;
  }

  private static String decodeString(String arg) {
    if (arg.length() == 0) return arg;
    char[] out = arg.toCharArray();
    int offset = 0;

    do {
      out[offset] ^=
        offset % 5 == 0 ? 57 :
        offset % 5 == 1 ? 80 :
        offset % 5 == 2 ? 96 :
        offset % 5 == 3 ? 78 :
        100;
      offset += 1;
    } while (offset < out.length);
    return new String(out);
  }

}
