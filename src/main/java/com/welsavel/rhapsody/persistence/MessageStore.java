package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.util.Configuration;

import java.util.List;

public interface MessageStore {

  /**
   * Open the message store.
   *
   * @param params  The settings to configure the message store.
   */
  void init(Configuration params) throws DBClosedException,
      InterruptedException;

  /**
   * Close the message store.
   */
  void shutdown();

  /**
   * Retrieve the queued messages and hand each one to the restorer.
   *
   * @param restorer  An object that will decide what to do with the messages.
   */
  void restore(MessageRestorer restorer) throws DBClosedException,
      InterruptedException;

  /**
   * Store or remove the indicated messages in one transaction.
   */
  void doTransaction(Message[] messages,
      List changes) throws DBClosedException, InterruptedException;

  /**
   * Store or remove a single message.
   */
  void doTransaction(Message message, List changes)
      throws DBClosedException, InterruptedException;

  /**
   * Perform a transaction on two messages at once.
   */
  void doTransaction(Message message, Message replacement)
      throws DBClosedException, InterruptedException;

  /**
   * Retrieve a message by ID.
   *
   * @param id  The message's id.
   * @param includeBody  true=the body should be included in the message.
   * @return  The Message if the message is found, and null otherwise.
   */
  Message getMessage(long id, boolean includeBody) throws DBClosedException,
      InterruptedException;

  /**
   * Retrieve a message body by ID.
   *
   * @param id  The body's id.
   */
  byte[] getMessageBody(long id,
      Object jdbcTransactionObject) throws DBClosedException,
      InterruptedException;

  /**
   * Update the message with the cumulative elapsed time.
   *
   * @param id  The id of the message to update.
   */
  void storeMessageElapsedTime(long id, long startTime,
      long elapsed) throws DBClosedException, InterruptedException;

  /**
   * Do whatever is necessary to assign the message a unique ID.
   */
  void assignMessageID(Message msg);

  /**
   * Retrieve the messages for a destination.
   */
  List retrieveMessagesForDestination(int max,
      boolean ascByRank) throws DBClosedException, InterruptedException;
}
