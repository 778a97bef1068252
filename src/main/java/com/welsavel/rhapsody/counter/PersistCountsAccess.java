/*
 * Runs inside DBManager on behalf of DBCountPersistence.persist. For each tracked name that has a
 * live counter, it updates that name's row with the current count, and inserts a row when the
 * update matched none. The owner must set counts before each run. dirtyNames is read through the
 * owner reference while the owner holds its lock in persist.
 */
package com.welsavel.rhapsody.counter;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.Map;

class
PersistCountsAccess
    extends DBAccess
{
    Map counts;

    // reference to the DBCountPersistence class so that I can see the
    // dirtyNames set.
    private final DBCountPersistence owner;

    private
    PersistCountsAccess(DBCountPersistence owner)
    {
        this.owner = owner;
    }

    /**
     * The tag is unused; it only gives this constructor a signature distinct from the private one.
     */
    PersistCountsAccess(DBCountPersistence owner, CountAccessTag tag)
    {
        this(owner);
    }

    public Object
    execute(DBConnection conn)
        throws SQLException
    {
        // persist holds the owner's monitor during this loop, so add and remove cannot change the
        // set mid-iteration.
        Iterator i = owner.dirtyNames.iterator();
        boolean updatePerformed = false;

        while(i.hasNext())
        {
            updatePerformed = false;

            String name = (String)(i.next());
            MessageCounter c = (MessageCounter)counts.get(name);

            // A tracked name with no live counter is skipped, leaving any stored row unchanged.
            if(c == null)
            {
                continue;
            }

            PreparedStatement updateStmt =
                conn.getPreparedStmt(unscramble(""));
            // The update statement binds the count first and the name second. The insert below
            // binds them in the opposite order.
            updateStmt.setLong(1, c.getCount());
            updateStmt.setString(2, name);
            int numUpdated = updateStmt.executeUpdate();
            // Zero rows updated means no row existed for the name, so an insert follows.
            if (numUpdated != 0) {
                updatePerformed = true;
            }

            if(updatePerformed == false)
            {
                // then we didn't update
                PreparedStatement insertStmt =
                    conn.getPreparedStmt(unscramble(""));
                insertStmt.setString(1, name);
                insertStmt.setLong(2, c.getCount());
                insertStmt.executeUpdate();
            }
            if(MessageCounter.breakFlag!=0)break;
        }
        // persist ignores the result, so null is enough.
        return null;
    }

    private static String unscramble(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 0x02; break;
                case 1: key = 0x43; break;
                case 2: key = 0x07; break;
                case 3: key = 0x4b; break;
                default: key = 0x26; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
   
        return new String(chars);
    }
}
