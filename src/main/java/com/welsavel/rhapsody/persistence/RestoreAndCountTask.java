/*
 * Restores stored messages at startup and then sets the message counts of the error, delete and
 * hold queues. execute counts the stored messages and logs that count with the store's batch size.
 * It then picks a restore path by comparing the two and reads each queue's count through
 * DBMessageStore.fetchBodyID on the same connection. SQL, connection and interrupt exceptions all
 * propagate to the caller.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.queue.QueueManager;

import java.sql.SQLException;

/**
 * This task restores the stored messages and updates the message counts of
 * the error, delete and hold queues.
 */
class RestoreAndCountTask extends DBAccess
{
    private final MessageRestorer restorer;
    private final DBMessageStore store;

    RestoreAndCountTask(DBMessageStore store, MessageRestorer restorer)
    {
        this.store = store;
        this.restorer = restorer;
    }

    public Object execute(DBConnection conn)
        throws SQLException, DBClosedException, InterruptedException
    {
        // The count decides the restore path below and is also written to the startup progress
        // log.
        int count = DBMessageStore.queryCount(store, conn);
        store.log.debug(new StringBuffer().append(decode("")).append(DBMessageStore.formatNumber(store, count)).append(decode("")).append(DBMessageStore.getBatchSize(store)).append("").toString());
        store.startupProgressLog.debug(new StringBuffer().append(decode("")).append(DBMessageStore.formatNumber(store, count)).append(decode("")).toString());
        // Counts up to the batch size take the body-cache restore; for example, with a batch size
        // of 1000, a count of 800 uses restoreWithBodyCache and a count of 1500 uses
        // restoreWrappedMessages.
        if (count <= DBMessageStore.getBatchSize(store))
        {
            DBMessageStore.restoreWithBodyCache(store, restorer, conn, count);
            if (Message.loopGuard != 0)
            {
                DBMessageStore.restoreWrappedMessages(store, restorer, conn, count);
            }
        }
        else
        {
            DBMessageStore.restoreWrappedMessages(store, restorer, conn, count);
        }

        // Update count of messages in queues
        QueueManager qm = QueueManager.getInstance();
        // The queue counts are set only after the restore calls return, each one from a
        // fetchBodyID call with a queue-specific argument.
        qm.getErrorQueue().setMessageCount(DBMessageStore.fetchBodyID(store, conn, -10));
        qm.getDeleteQueue().setMessageCount(DBMessageStore.fetchBodyID(store, conn, -12));
        qm.getHoldQueue().setMessageCount(DBMessageStore.fetchBodyID(store, conn, -11));

        return null;
    }

    // Decodes an obfuscated string literal.
    private static String decode(String str)
    {
        // Each character is XORed with one of five constants chosen by its index modulo 5;
        // applying the method twice returns the input.
        char[] chars = str.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            switch (i % 5)
            {
                case 0:
                    chars[i] = (char)(chars[i] ^ 0x6d);
                    break;
                case 1:
                    chars[i] = (char)(chars[i] ^ 0x3e);
                    break;
                case 2:
                    chars[i] = (char)(chars[i] ^ 0x3);
                    break;
                case 3:
                    chars[i] = (char)(chars[i] ^ 0x39);
                    break;
                default:
                    chars[i] = (char)(chars[i] ^ 0x16);
            }
        }
        return new String(chars);
    }
}
