package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.io.IOException;
import java.sql.SQLException;

class MessagePairSaveTask extends MessagePersistTask
{
  private final Message message;
  private final Message otherMessage;
  private final DBMessageStore owner;

  MessagePairSaveTask(final DBMessageStore owner, final Message message, final Message otherMessage)
  {
    super(owner);

    this.owner = owner;

    this.message = message;
    this.otherMessage = otherMessage;
  }

  public Object execute(final DBConnection conn)
      throws DBClosedException, SQLException, IOException, InterruptedException, DBExecutionException
  {
    // With message null, msgID is -1, so otherMessage is removed unless its ID is also -1.
    final long msgID =(null != message) ? message.getMessageID() : -1;

    //----------------------------
    // Remove the previously persisted
    // record and reassign the ID
    //----------------------------
    if((null != message) && message.hasBeenPersisted() && (message.getPersistedType() == 0) && (message.getType() != 0)) {
      this.removeMessage(message, conn);
      this.addRollbackTask(DBMessageStore.getRegistrar(this.owner).assignMessageID(message));
    }

    //------------------------------------
    // Add the message to the data store
    //------------------------------------
    if(null != message) {
      // No body cache here as in the list tasks; exactly one body is stored per call.
      final long bodyId = this.owner.storeMessageBody(conn, (PersistentMessageBody)message.body, this);
      this.addMessage(message, bodyId, conn);
    }

    if((null != otherMessage) &&(otherMessage.getMessageID() != msgID)) {
      //----------------------------
      // Remove the other message's
      // persisted record
      //----------------------------
      if(otherMessage.hasBeenPersisted()) {
        this.removeMessage(otherMessage, conn);
      }
    }

    return null;
  }
}
