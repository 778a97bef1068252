/*
 * Adapts the tracked-message resend interface to the persistence layer. It passes every resend
 * request straight to the PersistenceManager singleton with its arguments unchanged.
 */
package com.welsavel.rhapsody.commpoint.commthread.commlayers;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.messagetracking.ResendException;
import com.welsavel.rhapsody.messagetracking.TrackedMessageResender;
import com.welsavel.rhapsody.persistence.PersistenceManager;

class PersistenceMessageResender implements TrackedMessageResender {

  private final DefaultCommunicationLayerFactory factory;

  PersistenceMessageResender(DefaultCommunicationLayerFactory factory) {
    super();

    // Save reference ...
    this.factory = factory;
  }

  /**
   * Checked exceptions from the persistence call, such as a closed database or an interruption,
   * reach the caller untouched.
   */
  public void resendTrackedMessage(long transactionNumber, long messageNumber, String originalCommPointID, String targetCommPointIDList) throws ResendException, DBClosedException, InterruptedException {
    PersistenceManager.getInstance().resendTrackedMessage(transactionNumber, messageNumber, originalCommPointID, targetCommPointIDList);
  }
}
