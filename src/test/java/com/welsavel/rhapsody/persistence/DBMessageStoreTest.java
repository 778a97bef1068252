/*
 * Checks that storing a message body gives up, passing on the constraint violation, after a fixed
 * number of attempts when every insert of the body collides. The anonymous store counts its
 * inserts and always throws. The body is written and finished before storing, and a DBAccess that
 * does nothing is passed as the batch.
 */
package com.welsavel.rhapsody.persistence;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;

import org.junit.Test;

public class DBMessageStoreTest {

    @Test(timeout = 20000)
    public void bodyInsertThatKeepsViolatingAConstraintFailsAfterTheRetryLimit() throws Exception {
        final int[] inserts = {0};
        DBMessageStore store = new DBMessageStore() {
            protected void initBodyID() {
            }

            protected void addMessageBody(long bodyID, PersistentMessageBody body, DBConnection conn)
                    throws DBConstraintViolationException {
                inserts[0]++;
                throw new DBConstraintViolationException("body id " + bodyID + " taken", null);
            }
        };
        PersistentMessageBody body = new PersistentMessageBody(store, null);
        body.write(new byte[] {1, 2, 3}, 0, 3);
        body.finishWrite();
        DBAccess batch = new DBAccess() {
            public Object execute(DBConnection conn) {
                return null;
            }
        };

        try {
            store.storeMessageBody(null, body, batch);
            fail("the body was taken as stored");
        } catch (DBConstraintViolationException expected) {
        }
        // Five inserts means the store retried up to its limit instead of failing on the first
        // violation. The 20 second timeout catches a retry loop that never ends.
        assertEquals(5, inserts[0]);
    }
}
