/*
 * Stores counts in a database by passing reusable access objects to DBManager, after setting their
 * input fields before each run. Every public method is synchronized, so those shared access
 * objects and dirtyNames are not changed while a call uses them. Only names in dirtyNames are
 * written by PersistCountsAccess. remove deletes a name's row only when the name was tracked and
 * init has cleared closed; cleanup sets closed again.
 */
package com.welsavel.rhapsody.counter;

import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.LongWrapper;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

final class
DBCountPersistence
    implements CountPersistence
{
    boolean closed = true;

    // we keep a set of the names since we only persist those that we know
    // about.
    Set dirtyNames = new HashSet();

    /**
     * The access object keeps this instance so its execute can iterate dirtyNames. The null tag
     * selects its package-visible constructor.
     */
    private PersistCountsAccess persistAccess = new PersistCountsAccess(this, null);
    private StringUpdateAccess removeAccess = new StringUpdateAccess(null);
    private RecoverCountAccess recoverAccess = new RecoverCountAccess(null);

    public synchronized boolean
    init(Configuration config)
    {
        try
        {
            closed = false;
            return true;
        }
        catch(Throwable t)
        {
            LogManager.getSystemLog().error(unscramble(""), t);
            return false;
        }
    }

    public synchronized void
    cleanup()
    {
        closed = true;
    }

    public synchronized void
    persist(Map counts)
        throws InterruptedException
    {
        // PersistCountsAccess.execute reads this field, so it must be set before executeDBAccess
        // runs.
        persistAccess.counts = counts;

        try
        {
            // Database errors are only logged, so the caller cannot tell a failed write from a
            // successful one. Only InterruptedException reaches the caller.
            DBManager.getInstance().executeDBAccess(persistAccess);
        }
        catch(DBClosedException ce)
        {
            LogManager.getSystemLog().error(unscramble(""),
                                            ce);
        }
        catch(DBConstraintViolationException cve)
        {
            LogManager.getSystemLog().error(unscramble(""),
                                            cve);
        }
        catch(DBExecutionException ee)
        {
            LogManager.getSystemLog().error(unscramble(""),
                                            ee);
        }
    }

    public synchronized LongWrapper
    recoverFromPersistentStore(String countName)
        throws InterruptedException
    {
        recoverAccess.key = countName;

        try
        {
            // RecoverCountAccess returns a LongWrapper holding 0 when no row exists for the name.
            return (LongWrapper)
                DBManager.getInstance().executeDBAccess(recoverAccess);
        }
        catch(DBClosedException ce)
        {
            LogManager.getSystemLog().error(unscramble(""),
                                            ce);
            // A closed database yields 0, the same as a missing row. Execution errors instead
            // become unchecked exceptions.
            return new LongWrapper(0);
        }
        catch(DBExecutionException ee)
        {
            throw new RuntimeException(unscramble(""),
                                       ee);    
        }
    }

    public synchronized void
    add(String countName)
    {
        dirtyNames.add(countName);
    }

    public synchronized void
    remove(String countName)
    {
        // Set.remove reports whether the name was tracked. Untracked names never touch the
        // database.
        boolean removedAttributeFile = dirtyNames.remove(countName);

        if(removedAttributeFile && !closed)
        {
            boolean successOrBreak = false;
            int i = 0;

            // The delete runs up to two times. successOrBreak is set true on each pass and is
            // cleared only by an interruption, so the final error is logged only when the last
            // attempt was interrupted. A closed database is logged but still counts as success for
            // that check.
            while(i < 2)
            {
                removeAccess.value = countName;
                successOrBreak = true;

                try
                {
                    DBManager.getInstance().executeDBAccess(removeAccess);
                }
                catch(DBClosedException ce)
                {
                    LogManager.getSystemLog().error(unscramble(""),
                                                    ce);
                }
                catch(DBExecutionException ee)
                {
                    // An execution error ends the retries and propagates unchecked, with the count
                    // name in the message.
                    throw new RuntimeException(unscramble("")
                                               + countName
                                                  + unscramble(""), ee);
                }
                catch(InterruptedException ie)
                {
                    // the row might not be updated
                    successOrBreak = false;
                }

                ++i;
                if(MessageCounter.breakFlag!=0)break;
            }            
            if(!successOrBreak)
            {
                LogManager.getSystemLog().error(unscramble(""));
            }
        }
    }

    /**
     * Same scheme as the other access classes, with different keys.
     */
    private static String unscramble(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 0x6c; break;
                case 1: key = 0x6f; break;
                case 2: key = 0x5d; break;
                case 3: key = 0x5e; break;
                default: key = 0x3e; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
   
        return new String(chars);
    }
}
