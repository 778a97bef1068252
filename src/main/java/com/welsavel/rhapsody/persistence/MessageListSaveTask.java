package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class MessageListSaveTask extends MessagePersistTask
{
  private final Message message;
  private final List    messageList;
  private final DBMessageStore owner;

  MessageListSaveTask(final DBMessageStore owner, final Message message, final List messageList)
  {
    super(owner);

    this.owner = owner;
    this.message = message;
    this.messageList = messageList;
  }

  public Object execute(final DBConnection conn)
      throws DBClosedException, SQLException, IOException, InterruptedException, DBExecutionException
  {
    // Local copy, so the final field stays untouched while the loop clears it on a match.
    Message oldMessage = message;

    if(null != messageList) {
      final Map bodyIds = new HashMap();

      for(final Iterator msgIt = messageList.iterator(); msgIt.hasNext();) {
        final Message curr = (Message)msgIt.next();

        final long msgID = curr.getMessageID();

        //----------------------------
        // Remove the previously persisted
        // record and reassign the ID
        //----------------------------
        if(curr.hasBeenPersisted() && (curr.getPersistedType() == 0) && (curr.getType() != 0)) {
          this.removeMessage(curr, conn);
          this.addRollbackTask(DBMessageStore.getRegistrar(this.owner).assignMessageID(curr));
        }

        // The old message is still in the list, so it is kept.
        if((null != oldMessage) && (msgID == oldMessage.getMessageID())) {
          // Matches on msgID read before any reassignment, so an entry whose ID was just replaced
          // still counts as the old message.
          oldMessage = null;
        }

        //------------------------------------
        // Add the message to the data store
        //------------------------------------
        Long bodyId =(Long) bodyIds.get(curr.body);

        if(null == bodyId) {
          bodyId = new Long(this.owner.storeMessageBody(conn, (PersistentMessageBody)curr.body, this));
          bodyIds.put(curr.body, bodyId);
        }

        this.addMessage(curr, bodyId.longValue(), conn);
      }
    }

    //--------------------------------
    // Remove the old message if it is
    // no longer in the list.
    //--------------------------------
    if((null != oldMessage) && oldMessage.hasBeenPersisted()) {
      this.removeMessage(oldMessage, conn);
    }

    return null;
  }
}
