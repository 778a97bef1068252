/*
 * Persists a list of messages in one pass and removes the messages from an earlier array that no
 * longer appear in the list. execute first maps each old message by ID. It then walks the list: a
 * message persisted as type 0 that now has another type loses its old row and gets a new ID. Each
 * distinct body is stored once, and every message is written through the inherited addMessage. IDs
 * seen in the list are struck from the map, so whatever remains at the end is removed.
 */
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

class MessageBatchSaveTask extends MessagePersistTask
{
  private final Message[] messages;
  private final List      messageList;
  private final DBMessageStore owner;

  MessageBatchSaveTask(final DBMessageStore owner, final Message[] messages, final List messageList)
  {
    super(owner);

    this.owner = owner;
    this.messages = messages;
    this.messageList = messageList;
  }

  public Object execute(final DBConnection conn)
      throws DBClosedException, SQLException, IOException, InterruptedException, DBExecutionException
  {
    // Keyed by boxed message ID. If two entries in messages share an ID, the later one replaces
    // the earlier, so only one of them can be removed at the end.
    final Map oldMessages = new HashMap();

    if(null != messages) {
      for(int i = 0; i < messages.length; ++i) {
        oldMessages.put(new Long(messages[i].getMessageID()), messages[i]);
      }
    }

    if(null != messageList) {
      // Caches the stored body ID per body object, so list entries sharing one body write it only
      // once; HashMap matches keys by the body's equals and hashCode.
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

        // Uses msgID read before any reassignment above, so an old entry holding the message's
        // former ID is kept rather than removed.
        oldMessages.remove(new Long(msgID));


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
    // Remove the messages that are
    // no longer in the list.
    //--------------------------------
    for(final Iterator oldMsgEntries = oldMessages.entrySet().iterator(); oldMsgEntries.hasNext();) {
      final Map.Entry oldEntry = (Map.Entry)oldMsgEntries.next();

      this.removeMessage((Message)oldEntry.getValue(), conn);
    }

    return null;
  }
}
