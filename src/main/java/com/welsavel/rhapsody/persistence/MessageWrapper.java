package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.exception.DBClosedException;

public interface MessageWrapper {

  /**
   * Retrieve the message object for the wrapped message id.
   */
  Message getMessage() throws InterruptedException, DBClosedException;

  /** Retrieve message route. */
  String getRoute();

  /** Retrieve message destination. */
  String getDestination();

  /** Retrieve message sortIndex. */
  int getSortIndex();

  /** Retrieve message id. */
  long getMessageID();
}
