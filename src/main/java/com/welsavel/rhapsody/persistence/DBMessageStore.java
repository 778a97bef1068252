/*
 * Stores messages and their bodies in a database through the DBManager singleton, so that queued
 * messages can be saved, reloaded one at a time and restored in bulk at startup. Most database
 * work is wrapped in DBAccess task objects run by executeDBAccess, and a DBExecutionException from
 * those tasks is usually rethrown as an unchecked RuntimeException. On the write path,
 * storeMessageBody inserts a body under an ID taken from an in-memory counter, and writeMessageRow
 * inserts the matching message row. On the read path, readMessage rebuilds a Message from a result
 * row, and restoreWithBodyCache reuses bodies that several rows share. init must run before
 * anything that uses the registrar, dbManager or batchSize.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.audit.AuditManager;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.TimeStamp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.LinkedList;
import java.util.List;
import java.util.WeakHashMap;

class DBMessageStore implements MessageStore {

	
	/**
	 * Most insert attempts storeMessageBody makes for one body when each attempt hits a constraint
	 * violation.
	 */
	private static final int retryLimit = 5;
    private SMEMsgRegistrar registrar;
    private DBManager dbManager;
    private AuditManager auditManager;
    /**
     * Read from configuration in init with 1000 as the fallback and clamped to zero or more; other
     * classes reach it through getBatchSize.
     */
    private int batchSize = 1000;
    private final int defaultBatchSize = 1000;
  
    protected Logger log;
    protected Logger startupProgressLog;
  
    /**
     * Monitor guarding lastBodyID and bodyIdInitialised, so concurrent savers each get a distinct
     * body ID.
     */
    private Object lock = new Object();
    /**
     * Last body ID handed out; nextBodyID increments it under lock and runs initBodyID once before
     * the first increment.
     */
    protected long lastBodyID = 0L;
    private boolean bodyIdInitialised = false;
    /**
     * Non-null only while restoreWithBodyCache runs, so readMessage shares one body object between
     * rows with the same body ID during a restore and never caches at other times.
     */
    private WeakHashMap bodyCache = null;
    private boolean busy;


    DBMessageStore() {
        // log takes errors and warnings, while startupProgressLog is a separate logger used only
        // for the restore progress lines.
        log = LogManager.getSystemLog();
        startupProgressLog = LogManager.getInstance().getLogInstance(decodeLiteral(""));
        busy = false;
    }

    public void init(Configuration config)
        throws PersistenceException, InterruptedException
    {
        // The singletons and the registrar are fetched here rather than in the constructor, so no
        // database access happens before init.
        dbManager = DBManager.getInstance();
        auditManager = AuditManager.getInstance();
        registrar = new SMEMsgRegistrar(dbManager);
        // The current field value of 1000 is the default when the key is absent; a negative
        // setting is clamped to zero on the next line.
        batchSize = config.getAsInt(decodeLiteral(""), batchSize);
        if(batchSize < 0)
            batchSize = 0;
        // A registrar that fails to initialise aborts startup with a checked PersistenceException
        // rather than leaving the store half ready.
        if(!registrar.initialise(config))
            throw new PersistenceException(decodeLiteral(""));
    }

    private long nextBodyID()
        throws DBClosedException, InterruptedException
    {
        // The lazy seed runs inside the lock, so a thread that arrives during the first
        // initialisation waits and then gets the next number. With lastBodyID seeded to 41,
        // successive calls return 42, 43 and so on.
        synchronized(lock)
        {
            if(!bodyIdInitialised)
            {
                initBodyID();
                bodyIdInitialised = true;
            }
            return ++lastBodyID;
        }
    }

    protected void initBodyID()
        throws DBClosedException, InterruptedException
    {
        try
        {
            // The query task is given this store; DBClosedException and InterruptedException
            // propagate, and only DBExecutionException is wrapped.
            DBManager.getInstance().executeDBAccess(new LastBodyIdQuery(this));
        }
        catch(DBExecutionException e)
        {
            throw new RuntimeException(decodeLiteral(""), e);
        }
    }

    public void assignMessageID(Message msg)
    {
        registrar.assignMessageID(msg);
    }

    protected Object getPersistData(long bodyId)
    {
        // Returns null here. readMessage stores the result as each restored body's lookupKey, so a
        // subclass can override this to attach per-body data.
        return null;
    }

    private int queryCount(DBConnection conn)
        throws SQLException
    {
        // The count is the first column of the first row; an empty result is treated as an error
        // rather than zero.
        ResultSet rs = conn.executeQuery(decodeLiteral(""));
        try
        {
            int i;
            if(rs.next())
                i = rs.getInt(1);
            else
                throw new RuntimeException(decodeLiteral(""));
            return i;
        }
        finally
        {
            try
            {
                // A failure while closing is ignored so that it cannot hide the count or an
                // earlier exception.
                rs.close();
            }
            catch(SQLException sqlexception) { }
        }
        
    }

    private String formatProgress(long startTime, int current, int total)
    {
        // For example, with total 10,000, current 2,000 and 500 ms since the last batch, percent
        // is 20, one batch is 10 percent, so 50 ms per percent times 80 remaining percent gives
        // 4,000 ms.
        double percent = ((double)current / (double)total) * 100D;
        // startTime marks the last batch of 1000 messages; extrapolate that rate over the remainder
        double msecsReq = ((double)(System.currentTimeMillis() - startTime) / ((1000D / (double)total) * 100D)) * (100D - percent);
        // The int cast drops the fractional milliseconds before the value is widened back to long.
        long msecsRemaining = (long)(int)msecsReq;
        String percentStr = ((DecimalFormat)DecimalFormat.getPercentInstance()).format(percent / 100D);
        return new StringBuffer().append(decodeLiteral("")).append(formatNumber(current)).append(decodeLiteral("")).append(formatNumber(total)).append(decodeLiteral("")).append(percentStr).append(decodeLiteral("")).append(decodeLiteral("")).append(formatDuration(msecsRemaining)).append("").toString();
    }

    private String formatNumber(int num)
    {
        NumberFormat f = NumberFormat.getNumberInstance();
        return f.format(num);
    }

    private String formatDuration(long msecs)
    {
        // Durations under a minute are shown as seconds with a fraction; longer ones are split
        // into whole units.
        if(msecs < 60000L)
        {
            double secs = (double)msecs / 1000D;
            DecimalFormat f = (DecimalFormat)DecimalFormat.getNumberInstance();
            f.applyPattern(decodeLiteral(""));
            return new StringBuffer().append(f.format(secs)).append(decodeLiteral("")).toString();
        } else
        {
            // 0x5265c00 is 86,400,000 ms, one day, and 0x36ee80 is 3,600,000 ms, one hour, so
            // 3,725,000 ms gives 0 days, 1 hour, 2 minutes and 5 seconds.
            int days = (int)(msecs / 0x5265c00L);
            int hours = (int)((msecs % 0x5265c00L) / 0x36ee80L);
            int mins = (int)((msecs % 0x36ee80L) / 60000L);
            int secs = (int)((msecs % 60000L) / 1000L);
            // A unit appears only when msecs is larger than that unit, so the 3,725,000 ms example
            // prints hours, minutes and seconds but no days.
            return new StringBuffer().append(msecs <= 0x5265c00L ? "" : new StringBuffer().append(days).append(decodeLiteral("")).toString()).append(msecs <= 0x36ee80L ? "" : new StringBuffer().append(hours).append(decodeLiteral("")).toString()).append(msecs <= 60000L ? "" : new StringBuffer().append(mins).append(decodeLiteral("")).toString()).append(secs).append(decodeLiteral("")).toString();
        }
    }

    private void restoreWithBodyCache(MessageRestorer restorer, DBConnection conn, int count)
        throws SQLException, DBClosedException, InterruptedException
    {
        // Set before the query so that every readMessage call in the loop below can share bodies;
        // the finally block clears it again.
        bodyCache = new WeakHashMap();
        ResultSet rs = conn.executeQuery(decodeLiteral(""));
        
        

        try
        {
            int restored = 0;
            long startTime = System.currentTimeMillis();
        	while(rs.next())
        	{
	            try
	            {
	                // readMessage takes the body ID from column 2, and readMessageWithBody takes
	                // the message ID from column 1 and the header bytes from column 3.
	                Message msg = readMessage(rs);
	                restorer.restoreMessage(msg);
	                restored++;
	                if(restored % 1000 == 0)
	                {
	                    startupProgressLog.debug(formatProgress(startTime, restored, count));
	                    // The clock restarts after each logged batch because formatProgress treats
	                    // startTime as the start of the last 1000 messages.
	                    startTime = System.currentTimeMillis();
	                }
	            }
	            catch(IOException ex)
	            {
	                // A row whose header cannot be read is skipped and the loop goes on while
	                // Message.loopGuard is zero; otherwise the restore stops here.
	                if(Message.loopGuard != 0)
	                    return;
	            }
	        }
        }
        finally
        {
            // Clearing the cache even on failure keeps later single-message reads from reusing
            // bodies left over from a restore.
            bodyCache = null;
            try
            {
                rs.close();
            }
            catch(SQLException sqlexception) { }
        }
        
    }

    private void restoreWrappedMessages(MessageRestorer restorer, DBConnection conn, int count)
        throws SQLException, InterruptedException, DBClosedException
    {
        ResultSet rs = conn.executeQuery(decodeLiteral(""));
        
        

        try
        {
            int restored = 0;
            long startTime = System.currentTimeMillis();
        	while(rs.next())
        	{
	            // Only IDs are read here; the wrapper carries the body ID, route, destination and
	            // sort index rather than a full message.
	            long bodyID = rs.getLong(1);
	            int routeID = rs.getInt(2);
	            int destID = rs.getInt(3);
	            int sortIndex = rs.getInt(4);
	            // Route and destination are stored as database IDs and are mapped back to their
	            // real IDs through the DBManager maps.
	            String route = dbManager.getRouteMap().getRealID(routeID);
	            String destination = dbManager.getDestinationMap().getRealID(destID);
	            MessageWrapper wrapper = new PersistentMessageWrapper(bodyID, route, destination, sortIndex);
	            restorer.restoreMessage(wrapper);
	            restored++;
	            if(restored % 1000 == 0)
	            {
	                startupProgressLog.debug(formatProgress(startTime, restored, count));
	                startTime = System.currentTimeMillis();
	                // Unlike restoreWithBodyCache, Message.loopGuard is checked only at each
	                // 1000-row boundary.
	                if(Message.loopGuard != 0)
	                    return;
	            }
	        }
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch(SQLException sqlexception) { }
        }
    }

    private long fetchBodyID(DBConnection conn, int msgID)
        throws SQLException
    {
        // The message ID is bound as the statement's only parameter; a missing row throws a
        // RuntimeException that names the ID.
        PreparedStatement stmt = conn.getPreparedStmt(decodeLiteral(""));
        stmt.setInt(1, msgID);
        ResultSet rs = stmt.executeQuery();
        try
        {
            long bodyID;
            if(rs.next())
                bodyID = rs.getLong(1);
            else
                throw new RuntimeException(new StringBuffer().append(decodeLiteral("")).append(msgID).append(decodeLiteral("")).toString());
            return bodyID;
        }
        finally
        {
            try
            {
                rs.close();
            }
            catch(SQLException sqlexception) { }
        }
    }

    public void restore(MessageRestorer restorer)
        throws DBClosedException, InterruptedException
    {
        // Called directly without setting bodyIdInitialised, so the first nextBodyID call
        // afterwards still runs initBodyID.
        initBodyID();
        try
        {
            DBManager.getInstance().executeDBAccess(new RestoreAndCountTask(this, restorer));
        }
        catch(DBExecutionException e)
        {
            throw new RuntimeException(decodeLiteral(""), e);
        }
    }

    private Message readMessage(ResultSet rs)
        throws SQLException, IOException
    {
        PersistentMessageBody body = null;
        long bodyID = rs.getLong(2);
        // A cache hit during a restore means another row already built this body, so the same
        // object is reused.
        if(bodyCache != null)
            body = (PersistentMessageBody)bodyCache.get(new Long(bodyID));
        if(body == null)
        {
            // A new body is recorded as stored under bodyID and given getPersistData's value as
            // its lookupKey before it is cached.
            body = new PersistentMessageBody(this, StateManager.getInstance());
            body.markStored(bodyID);
            body.lookupKey = getPersistData(bodyID);
            if(bodyCache != null)
                bodyCache.put(new Long(bodyID), body);
        }
        return readMessageWithBody(rs, body);
    }

    private Message readMessageWithBody(ResultSet rs, MessageBody body)
        throws SQLException, IOException
    {
        long msgID = rs.getLong(1);
        Message msg = new Message(body);
        msg.setMessageID(msgID);
        byte headerData[] = rs.getBytes(3);
        InputStream inBuf = new ByteArrayInputStream(headerData);
        try
        {
            // On a read failure the message ID and the raw header bytes, decoded with the platform
            // default charset, are logged before the IOException is rethrown to the caller.
            msg.readMessageHeader(inBuf);
        }
        catch(IOException e)
        {
            long messageID = msg.getMessageID();
            log.error(new StringBuffer().append(decodeLiteral("")).append(messageID).append(decodeLiteral("")).toString(), e);
            String headerText = new String(headerData);
            log.error(new StringBuffer().append(decodeLiteral("")).append(headerText).toString());
            throw e;
        }
        finally
        {
            if(inBuf != null)
                try
                {
                    inBuf.close();
                }
                catch(Exception ex) { }
        }
        // Both flags are set because the message was just loaded from the database.
        msg.setPersistent(true);
        msg.setHasBeenPersisted(true);
        return msg;
    }

    public Message getMessage(long msgID, boolean needDecrypted)
        throws DBClosedException, InterruptedException
    {
        try
        {
            // The loader's result is cast to Message, so it must return a Message or null.
            return (Message)DBManager.getInstance().executeDBAccess(new MessageLoader(this, msgID, needDecrypted));
        }
        catch(DBExecutionException e)
        {
            throw new RuntimeException(decodeLiteral(""));
        }
    }

    public void doTransaction(Message saveMessages[], List deleteBodyIDs)
        throws DBClosedException, InterruptedException
    {
        try
        {
            // The array of messages and the body IDs to delete go to one task, which
            // executeDBAccess runs as a single access.
            DBManager.getInstance().executeDBAccess(new MessageBatchSaveTask(this, saveMessages, deleteBodyIDs));
        }
        catch(DBExecutionException e)
        {
            throw new RuntimeException(decodeLiteral(""), e);
        }
    }

    public void doTransaction(Message message, List deleteBodyIDs)
        throws DBClosedException, InterruptedException
    {
        try
        {
            DBManager.getInstance().executeDBAccess(new MessageListSaveTask(this, message, deleteBodyIDs));
        }
        catch(DBExecutionException e)
        {
            throw new RuntimeException(decodeLiteral(""), e);
        }
    }

    public void doTransaction(Message saveMessage1, Message saveMessage2)
        throws DBClosedException, InterruptedException
    {
        try
        {
            // The task receives the messages in reverse order, saveMessage2 first.
            DBManager.getInstance().executeDBAccess(new MessagePairSaveTask(this, saveMessage2, saveMessage1));
        }
        catch(DBExecutionException e)
        {
            throw new RuntimeException(decodeLiteral(""), e);
        }
    }

    long storeMessageBody(DBConnection conn, PersistentMessageBody body, DBAccess batch)
        throws SQLException, IOException, InterruptedException, DBClosedException, DBExecutionException
    {
        try
        {
	        // When acquire returns false no insert is made, and the ID the body already holds is
	        // returned.
	        if(body.acquire())
	        {
	        	// retry with a fresh body ID if the insert hits a constraint violation, up to the retry limit
	        	int tries = 0;
	        	do
	        	{
		            // Each retry takes a fresh ID, so with lastBodyID at 41 a violation on 42
		            // leads to a second attempt with 43.
		            long bodyID = nextBodyID();
		            try
		            {
		                addMessageBody(bodyID, body, conn);
		                // The PersistBodyTask is registered only after the insert succeeds, so it
		                // runs on commit only for the ID that was actually written.
		                batch.addCommitTask(new PersistBodyTask(this, body, bodyID));
		                return bodyID;
		            }
		            catch(DBConstraintViolationException e)
		            {
		                log.error(new StringBuffer().append(decodeLiteral("")).append(bodyID).append(decodeLiteral("")).toString(), e);
		                // After the fifth violation the exception is rethrown; if
		                // Message.loopGuard becomes non-zero after a failure the loop ends and the
		                // body's stored ID is returned instead.
		                if(++tries >= retryLimit)
		                    throw e;
		            }
		        }
	        	while(Message.loopGuard == 0);
	        }
	        return body.getStoredId();
        }
        finally
        {
            // A FlushBodyTask is registered on every path, including when acquire is false or an
            // exception escapes.
            batch.addFinallyTask(new FlushBodyTask(this, body));
        }
        
    }

    protected void addMessageBody(long bodyID, PersistentMessageBody body, DBConnection conn)
        throws SQLException, IOException, InterruptedException, DBExecutionException
    {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(buf);
        // The body is serialised to a byte array and written as the second parameter, with the
        // body ID as the first.
        body.write(out);
        out.close();
        byte data[] = buf.toByteArray();
        PreparedStatement stmt = conn.getPreparedStmt(decodeLiteral(""));
        stmt.setLong(1, bodyID);
        stmt.setBytes(2, data);
        // Errors go through DBManager's conversion, which is where storeMessageBody's retry
        // expects a DBConstraintViolationException to come from.
        DBManager.getInstance().executeStatementWithErrorConversion(stmt);
    }

    protected void deleteMessageBody(PersistentMessageBody body, DBConnection conn)
        throws SQLException, IOException
    {
    }

    public byte[] getMessageBody(long bodyID, Object bodyKey)
        throws DBClosedException, InterruptedException
    {
        try
        {
            // Only the body ID is passed to the loader, and its result is cast to a byte array.
            return (byte[])DBManager.getInstance().executeDBAccess(new MessageBodyLoader(bodyID));
        }
        catch(DBExecutionException e)
        {
            throw new RuntimeException(new StringBuffer().append(decodeLiteral("")).append(bodyID).append(decodeLiteral("")).toString(), e);
        }
    }

    private synchronized void acquire()
    {
        while(busy)
        {
            try
            {
                wait();
            }
            catch(InterruptedException e)
            {
                if(Message.loopGuard != 0)
                    break;
            }
        }
        busy = true;
    }

    private synchronized void release()
    {
        busy = false;
        notifyAll();
    }

    private synchronized void awaitIdle()
    {
        while(busy)
        {
            try
            {
                wait();
            }
            catch(InterruptedException e)
            {
                if(Message.loopGuard != 0)
                    break;
            }
        }
    }

    private void writeMessageRow(DBConnection conn, Message msg, long bodyID)
        throws SQLException, DBClosedException, InterruptedException, DBExecutionException
    {
        // These checks run only when assertions are enabled for this class; with them off, a null
        // route or destination reaches the ID maps below.
        if(!$assertionsDisabled && msg.getRoute() == null)
            throw new AssertionError();
        if(!$assertionsDisabled && msg.getDestination() == null)
            throw new AssertionError();
        // The registrar row is inserted first because its returned queue ID is bound as the fourth
        // parameter of the message row.
        long queueID = registrar.insertMessage(conn, msg, bodyID);
        int originID = DBManager.getInstance().getOriginMap().getDatabaseID(msg.getOriginCommPoint());
        int routeID = DBManager.getInstance().getRouteMap().getDatabaseID(msg.getRoute());
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        try
        {
            msg.writeMessageHeader(buf);
            buf.close();
        }
        catch(IOException e)
        {
            // Header serialisation errors are converted to SQLException, so callers only have to
            // handle database exceptions.
            throw new SQLException(new StringBuffer().append(decodeLiteral("")).append(e.toString()).append(decodeLiteral("")).toString());
        }
        PreparedStatement stmt = conn.getPreparedStmt(decodeLiteral(""));
        stmt.setLong(1, msg.getMessageID());
        stmt.setInt(2, originID);
        stmt.setInt(3, routeID);
        stmt.setLong(4, queueID);
        stmt.setInt(5, msg.getType());
        stmt.setLong(6, msg.getOldMessageID());
        // The row is stamped with a fresh TimeStamp when it is written, not with any time stored
        // in the message.
        stmt.setTimestamp(7, new TimeStamp());
        stmt.setBytes(8, buf.toByteArray());
        stmt.setLong(9, bodyID);
        // Parameters 10 and 11 store the destination's database ID and the sort index, which
        // restoreWrappedMessages reads back as columns 3 and 4.
        stmt.setInt(10, dbManager.getDestinationMap().getDatabaseID(msg.getDestination()));
        stmt.setInt(11, msg.getSortIndex());
        DBManager.getInstance().executeStatementWithErrorConversion(stmt);
    }


    public void storeMessageElapsedTime(long messageId, long elapsedUpdate, long totalElapsedTimeOffset)
            throws DBClosedException, InterruptedException {
        try {
            // A constraint violation is only logged with the thread name and message ID and is not
            // rethrown, so the caller carries on; any other DBExecutionException becomes a
            // RuntimeException.
            DBManager.getInstance().executeDBAccess(new MessageStateUpdate(this, messageId, elapsedUpdate, totalElapsedTimeOffset));
        } catch (DBConstraintViolationException e) {
            log.warn(new StringBuffer().append(decodeLiteral("")).append(Thread.currentThread().getName()).append(decodeLiteral("")).append(messageId).append(decodeLiteral("")).toString(), e);
        } catch (DBExecutionException e) {
            throw new RuntimeException(decodeLiteral("") + messageId + decodeLiteral(""), e);
        }

    }

    public final void shutdown() {
    }

    public final List retrieveMessagesForDestination(int destinationID, boolean priorityOnly) throws DBClosedException, InterruptedException {
        // The loader fills this list in place, and the method returns the same list once the
        // access completes.
        List windowMessages = new LinkedList();
        try {
            DBManager.getInstance().executeDBAccess(new MessageListLoader(this, destinationID, windowMessages));
            return windowMessages;
        } catch (DBExecutionException e) {
            throw new RuntimeException(new StringBuffer().append(decodeLiteral("")).append(destinationID).append(decodeLiteral("")).toString(), e);
        }
    }

    /**
     * These package-level static forwarders let other classes in this package reach this store's
     * private fields and helpers.
     */
    static SMEMsgRegistrar getRegistrar(DBMessageStore store) { return store.registrar; }
    static Object getLock(DBMessageStore store) { return store.lock; }
    static int getBatchSize(DBMessageStore store) { return store.batchSize; }
    static int queryCount(DBMessageStore store, DBConnection conn) throws SQLException { return store.queryCount(conn); }
    static String formatNumber(DBMessageStore store, int num) { return store.formatNumber(num); }
    static long fetchBodyID(DBMessageStore store, DBConnection conn, int msgID) throws SQLException { return store.fetchBodyID(conn, msgID); }
    static Message readMessage(DBMessageStore store, ResultSet rs) throws SQLException, IOException { return store.readMessage(rs); }
    static Message readMessageWithBody(DBMessageStore store, ResultSet rs, MessageBody body) throws SQLException, IOException { return store.readMessageWithBody(rs, body); }
    static void restoreWithBodyCache(DBMessageStore store, MessageRestorer restorer, DBConnection conn, int count)
        throws SQLException, DBClosedException, InterruptedException { store.restoreWithBodyCache(restorer, conn, count); }
    static void restoreWrappedMessages(DBMessageStore store, MessageRestorer restorer, DBConnection conn, int count)
        throws SQLException, DBClosedException, InterruptedException { store.restoreWrappedMessages(restorer, conn, count); }
    static void writeMessageRow(DBMessageStore store, DBConnection conn, Message msg, long bodyID)
        throws SQLException, DBClosedException, InterruptedException, DBExecutionException { store.writeMessageRow(conn, msg, bodyID); }

    /**
     * Evaluated once when the class is initialised, from the class's desired assertion status;
     * classCache holds the Class object used for that lookup.
     */
    static final boolean $assertionsDisabled = !(DBMessageStore.classCache == null? (DBMessageStore.classCache = DBMessageStore.class):DBMessageStore.classCache).desiredAssertionStatus();
    static Class classCache;

    static Class loadClass(String s) {
        try {
            return Class.forName(s);
        } catch (ClassNotFoundException classnotfoundexception) {
            throw (NoClassDefFoundError)(new NoClassDefFoundError()).initCause(classnotfoundexception);
        }
    }

    // Decodes an obfuscated string literal by XOR with a repeating five-value key.
    private static String decodeLiteral(String in) {
        // An empty input is returned as it is, before any array is built.
        if (in.length() == 0) return in;
        // toCharArray returns a new array, so the characters are rewritten in that array and the
        // input String is left unchanged.
        char[] chars = in.toCharArray();
        int endIndex = chars.length;
        // For a single character, looping starts false, so that character is processed before the
        // bounds check; longer inputs are checked first.
        boolean looping = endIndex > 1;
        int i = 0;

        while(true) {
            while(looping) {
                if (i >= endIndex) {
                    return new String(chars);
                }

                looping = false;
            }

            char[] buffer = chars;
            int index = i;

            while(true) {
                char ch = buffer[index];
                byte key;
                // The key depends only on the position modulo 5, so the same five values repeat
                // along the string.
                switch(i % 5) {
                    case 0:
                        key = 7;
                        break;
                    case 1:
                        key = 54;
                        break;
                    case 2:
                        key = 7;
                        break;
                    case 3:
                        key = 122;
                        break;
                    default:
                        key = 55;
                }

                buffer[index] = (char)(ch ^ key);
                ++i;
                if (endIndex == 0) {
                    buffer = chars;
                    index = endIndex;
                } else {
                    // After each character, control returns to the bounds check, which returns the
                    // rewritten array as a new String once every position is done.
                    looping = true;
                    break;
                }
            }
        }
    }
}
