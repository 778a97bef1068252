/*
 * Moves a message to the error queue. run replaces the message's destination with a fixed string
 * and records the previous destination when one was given. It then writes the changed message to
 * the store through the PersistenceManager and adds the wrapper to the error queue of that
 * manager's queue manager.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.exception.DBClosedException;

class DestinationUpdateTask implements Runnable {
  private final MessageWrapper wrapper;
  private final PersistenceManager manager;
  private final String destination;

  DestinationUpdateTask(PersistenceManager manager, MessageWrapper wrapper, String destination) {
    this.manager = manager;
    this.wrapper = wrapper;
    this.destination = destination;
  }

  public final void run() {
    try {
      Message msg = wrapper.getMessage();
      msg.setDestination(decode(""));
      // A null destination leaves the old destination field as it was.
      if (destination != null) {
        msg.setOldDestination(destination);
      }
      manager.updateMessageInStore(msg);
      PersistenceManager.getQueueManager(manager).getErrorQueue().addMessage(wrapper);

    } catch (DBClosedException pe) {
      // run cannot throw checked exceptions, so PersistenceException must be unchecked; a closed
      // database therefore ends the task with a runtime failure.
      throw new PersistenceException(decode(""), pe);
      
    } catch (InterruptedException ie) {
      // interrupted, give up
    }
  }

  /** Unscrambles a string constant of this class. */
  private static String decode(String s) {
    char[] chars = s.toCharArray();
    for (int i = 0; i < chars.length; i++) {
      int key;
      switch (i % 5) {
        case 0: key = 69; break;
        case 1: key = 25; break;
        case 2: key = 32; break;
        case 3: key = 21; break;
        default: key = 61; break;
      }
      chars[i] = (char)(chars[i] ^ key);
    }
    return new String(chars);
  }
}
