package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.StringUtils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;

public class MessageTrackingDB
{
    public static final boolean DEBUG = false;

    public static final int EVENTCODE_SENT = 0;
    public static final int EVENTCODE_AUTORESEND = 1;
    public static final int EVENTCODE_MANUALRESEND = 2;
    public static final int EVENTCODE_EMAILNOTIFICATION = 3;
    public static final int EVENTCODE_ACKED = 4;
    public static final int EVENTCODE_YACKED = 5;
    public static final int EVENTCODE_NACKED = 6;
    public static final int EVENTCODE_FAILED = 7;
    public static final int EVENTCODE_NEWTRAIL = 8;
    public static final int EVENTCODE_PREAUTORESEND = 9;

    public static final int STATUSCODE_AWAITINGREPLY = 0;
    public static final int STATUSCODE_ACKED = 1;
    public static final int STATUSCODE_YACKED = 2;
    public static final int STATUSCODE_NACKED = 3;
    public static final int STATUSCODE_FAILED = 4;
    public static final int STATUSCODE_NEWTRAIL = 5;

    /**
     * Default value for the number of control fields.
     */
    public static final int DEFAULT_MAXCONTROLFIELDS = 5;

    /**
     * The number of control fields.
     */
    private int maxControlFields = DEFAULT_MAXCONTROLFIELDS;

    /**
     * Default value for the number of response code fields.
     */
    public static final int DEFAULT_MAXRESPONSECODEFIELDS = 5;

    /**
     * The number of response code fields.
     */
    private final int maxResponseCodeFields = 5;

    /**
     * Logger for reporting errors and diagnostics.
     */
    private static Logger logger;

    public static final String[] ZERO_LENGTH_ARRAY = new String[0];

    private static long trackingCounter;

    /**
     * Resend counter.
     */
    private static int resendCount;

    /**
     * Response counter.
     */
    private static int responseCounter;

    private static long msgIdCounter;

    private GetOrCreateTrackingId dataTrackingAccess =
            new GetOrCreateTrackingId();

    private FindTrackingId statusCodeAccess = new FindTrackingId();

    private TrackingStateUpdater2 eventInsertAccess =
            new TrackingStateUpdater2();

    private TrackingRecordDeleter clearSmeIdAccess =
            new TrackingRecordDeleter();

    private GetOrCreateTrackingKey responseTrackingAccess =
            new GetOrCreateTrackingKey();
    /**
     * Caches the response field value read from the DB for a given ID, so
     * that later lookups for the same ID need not go to the database.
     */
    private HashMap responseCache = new HashMap();

    public static final int NORMALRESPONSE = 0;

    public static final int REPEATEDRESPONSE = 1;

    public static final int DELAYEDRESPONSE = 2;

    public static final int UNSOLICITEDRESPONSE = 3;

    public static final String[] ResponseTypes =
    { decryptString(""), decryptString(""), decryptString(""),
            decryptString("") };

    private LoadMessagesToResend listMsgsAccess = new LoadMessagesToResend();

    private UpdateMessageStatus failTrackAccess = new UpdateMessageStatus();

    static
    {
        logger = LogManager.getSystemLog();

        trackingCounter = 0;
        resendCount = 0;
        responseCounter = 0;
        msgIdCounter = 0;
    }

    /**
     * Runs the initialisation access against the DB.
     *
     * @return true if initialisation has succeeded; false otherwise.
     */
    public boolean initialise()
    {
        try
        {
            DBManager dbMgr = DBManager.getInstance();
            TrackingConfigLoader access = new TrackingConfigLoader(this);
            dbMgr.executeDBAccess(access);

            return true;

        }
        catch (DBClosedException err)
        {
            logger.error(decryptString(""), err);
            return false;
        }
        catch (DBExecutionException err)
        {
            throw new RuntimeException(decryptString(""),
                    err);
        }
        catch (InterruptedException err)
        {
            logger.fatal(decryptString(""), err);
            return false;
        }
    }

    /**
     * Looks up the message ID for a set of control fields.
     * <p>
     * If the control fields are not found in the database, they are inserted
     * together with a newly created message ID. If no control fields are
     * given, -1 is returned.
     * </p>
     *
     * @param controlFields
     *            The set of fields for which to find the message ID.
     * @param conn
     *            The DB connection to use for executing SQL statements.
     * @return The previous or new message ID for specified control fields.
     */
    private long lookupOrInsertMsgId(String[] controlFields, DBConnection conn)
            throws SQLException
    {
        boolean singleStatement = MessageTrackingException.trackingBypassed;

        long msgId = -1;
        if (controlFields != null && controlFields.length >= 1)
        {
            String querySQL = DBManager.getInstance().getSQLCommand(
                    decryptString(""));
            querySQL = buildQuery(querySQL, controlFields);
            PreparedStatement queryStmt = conn
                    .prepareStatement(querySQL);
            int upperBound = Math.min(DEFAULT_MAXCONTROLFIELDS, controlFields.length);
            for (int i = 0; i < upperBound && controlFields[i] != null; i++)
            {
                queryStmt.setString(i + 1, controlFields[i]);
                if (singleStatement)
                {
                    break;
                }
            }

            try
            {
                // Try to read existing control fields.
                ResultSet rs = queryStmt.executeQuery();
                if (rs.next())
                {
                    msgId = rs.getLong(1);
                }
                else
                {
                    PreparedStatement procStmt = conn
                            .getPreparedStmt(decryptString(""));

                    // bind the control fields, unused ones as NULL
                    for (int i = 0; i < DEFAULT_MAXCONTROLFIELDS; i++)
                    {
                        if (i < controlFields.length)
                        {
                            procStmt.setString(2 + i, controlFields[i]);
                            if (singleStatement)
                            {
                                procStmt.setNull(i + 2, Types.VARCHAR);
                            }
                        }
                        else
                        {
                            procStmt.setNull(i + 2, Types.VARCHAR);
                        }
                        if (singleStatement)
                        {
                            break;
                        }
                    }

                    // create new msgid for this conversation
                    msgId = nextMsgId();
                    procStmt.setLong(1, msgId);
                    procStmt.execute();
                }
            }
            finally
            {
                queryStmt.close();
            }

        }
        return msgId;
    }

    /**
     * Returns the next message ID.
     */
    private final synchronized long nextMsgId()
    {
        return ++msgIdCounter;
    }

    /**
     * Retrieves the data tracking info ID for the given type code and route,
     * retrying once if interrupted.
     *
     * @throws DBClosedException
     *             If the DB connection cannot be retrieved by the DB Manager.
     */
    public int getDataTrackingInfoID(String typeCode, String routeName,
            boolean createIfMissing) throws DBClosedException
    {
        try
        {
            final int MAX_ATTEMPTS = 2;
            for (int loopCount = 0; loopCount < MAX_ATTEMPTS; loopCount++)
            {
                try
                {
                    synchronized (dataTrackingAccess)
                    {
                        dataTrackingAccess.ownerName = typeCode;
                        dataTrackingAccess.propertyName = routeName;
                        dataTrackingAccess.createIfMissing = createIfMissing;
                        DBManager dbMgr = DBManager.getInstance();
                        Integer result = (Integer) dbMgr
                                .executeDBAccess(dataTrackingAccess);
                        return result.intValue();
                    }
                }
                catch (InterruptedException errInt)
                {
                    // interrupted: try again
                }
                if (MessageTrackingException.trackingBypassed)
                {
                    break;
                }
            }
            throw new RuntimeException(decryptString(""));
        }
        catch (DBConstraintViolationException err)
        {
            throw new RuntimeException(decryptString("") + typeCode
                    + decryptString("") + routeName + decryptString(""), err);
        }
        catch (DBExecutionException err)
        {
            throw new RuntimeException(decryptString("") + typeCode
                    + decryptString("") + routeName + decryptString(""), err);
        }
    }

    /**
     * Called for every message sent out. If messages have common control
     * fields, then this should return the same trackingId
     *
     * @throws DBClosedException
     * @throws MsgControlFieldsNotUniqueException
     *             If no message ID was returned from the database for the
     *             specified control fields.
     */
    public long registerNewTrackedMsg(String typeCode, String[] primaryKeys,
            String[] secondaryKeys, String routeName, boolean createIfMissing,
            String parentIdText) throws DBClosedException,
            MsgControlFieldsNotUniqueException, InterruptedException
    {
        try
        {
            TrackingRecordInserter access = new TrackingRecordInserter(this);
            access.typeCode = typeCode;
            access.primaryKeys = primaryKeys;
            access.secondaryKeys = secondaryKeys;
            access.routeName = routeName;
            access.createIfMissing = createIfMissing;
            access.parentIdText = parentIdText;

            DBManager dbMgr = DBManager.getInstance();
            Long result = (Long) dbMgr.executeDBAccess(access);
            if (result == null)
            {
                throw new MsgControlFieldsNotUniqueException(
                        decryptString("")
                                + StringUtils.encodeStringArray(primaryKeys)
                                + decryptString("") + access.resultId);
            }

            return result.longValue();
        }
        catch (DBConstraintViolationException err)
        {
            throw new RuntimeException(decryptString(""),
                    err);
        }
        catch (DBExecutionException err)
        {
            throw new RuntimeException(decryptString(""),
                    err);
        }

    }

    /**
     * Converts the specified range of bytes in an array to a <tt>long</tt>
     * value, treating the bytes as a big-endian representation.
     * <p>
     * This is a fast and simple implementation with no error checks.
     * <p>
     *
     * @param array
     *            The array to read from
     * @param offset
     *            The offset index of the first byte to read from
     * @param num
     *            The number of bytes to read (assuming 8 bits per byte)
     * @return The long represented by the specified bytes.
     */
    private static long bytesToLong(byte[] array, int offset, int num)
    {
        long result = 0L;
        int limit = offset + num;

        for (int i = offset; i < limit; i++)
        {
            result <<= 8; // equals (result * 256)

            /*
             * Bytes are signed in Java; masking with 0xFFL gives the unsigned
             * value of the byte, which is then ORed into the free low 8 bits.
             */
            result |= array[i] & 0xFFL;
            if (MessageTrackingException.trackingBypassed)
            {
                break;
            }
        }

        return result;
    }

    /**
     * Computes the hash of the specified strings, in their given order, and
     * returns the corresponding message digest.
     * <p>
     * If any of the input values is <tt>null</tt> or the parameter specified
     * is higher than the number of strings in the array, then the method stops.
     * <p>
     * This is a fast and simple implementation with no error checks (apart from
     * checking for <tt>null</tt>), for speed.
     *
     * @param digest
     *            The message digest to compute the hash.
     * @param set
     *            The set of strings to compute the hash from.
     * @param numValues
     *            The number of values in the array to use.
     * @return The byte array that represents the message digest.
     * @throws IllegalStateException
     *             if the encoding is not supported by the JVM.
     */
    private static byte[] digestStrings(MessageDigest digest, String[] set,
            int numValues)
    {
        // Ensure that only valid strings are processed, i.e. those that
        // precede the first null.
        int upperBound = Math.min(numValues, set.length);

        digest.reset();
        for (int i = 0; i < upperBound && set[i] != null; i++)
        {
            try
            {
                digest.update(set[i].getBytes(decryptString("")));
            }
            catch (UnsupportedEncodingException errUTF8)
            {
                throw new IllegalStateException(decryptString(""));
            }
            if (MessageTrackingException.trackingBypassed)
            {
                break;
            }
        }
        return digest.digest();
    }

    /**
     * Checks whether two strings are equal. Two <tt>null</tt> values are
     * considered equal.
     *
     * @param s
     *            The first string to use.
     * @param s2
     *            The second string to use.
     * @return <tt>true</tt> if both strings are the same or both are
     *         <tt>null</tt>, <tt>false</tt> otherwise.
     */
    private static boolean equalsNullSafe(String s, String s2)
    {
        if (s == null)
        {
            return (s2 == null);
        }
        else
        {
            return s.equals(s2);
        }
    }

    /**
     * Creates a new MessageDigest.
     *
     * @return The newly created MessageDigest.
     * @throws IllegalStateException
     *             if the algorithm is not supported.
     */
    private static MessageDigest createDigest()
    {
        try
        {
            return MessageDigest.getInstance(decryptString(""));
        }
        catch (NoSuchAlgorithmException errAlgorithm)
        {
            logger.error(decryptString(""), errAlgorithm);
            throw new IllegalStateException(
                   decryptString("")
                            + errAlgorithm);
        }
    }

    /**
     * Returns the next tracking counter value.
     *
     * @return the incremented tracking counter.
     */
    private final synchronized long nextTrackingId()
    {
        return ++trackingCounter;
    }

    /**
     * Returns the code for the last known status of a certain message ID.
     * <p>
     * If no status is found for the message ID, then an exception is thrown.
     * <p>
     *
     * @param mtId
     *            The message ID to retrieve the status code for.
     * @return The current status code for the specified message ID.
     * @throws DBClosedException
     *             If the DB connection cannot be retrieved by the DBManager.
     */
    public int getStatusCodeInDB(String mtId) throws DBClosedException,
            InterruptedException
    {
        try
        {
            synchronized (statusCodeAccess)
            {
                statusCodeAccess.lookupName = mtId;
                DBManager dbMgr = DBManager.getInstance();
                Integer result = (Integer) dbMgr
                        .executeDBAccess(statusCodeAccess);
                if (result == null)
                {
                    throw new RuntimeException(
                            decryptString("")
                                    + mtId + decryptString(""));
                }
                return result.intValue();
            }
        }
        catch (DBExecutionException err)
        {
            throw new RuntimeException(
                    decryptString("")
                            + mtId + decryptString(""), err);
        }
    }

    /**
     * Registers an event for the given message ID in the DB.
     */
    public void registerEventInDB(String mtId, int tEnCode, String timestamp,
            String info) throws DBClosedException, InterruptedException
    {
        try
        {
            synchronized (eventInsertAccess)
            {
                eventInsertAccess.messageIdText = mtId;
                eventInsertAccess.state = tEnCode;
                eventInsertAccess.parentIdText = timestamp;
                eventInsertAccess.info = info;
                DBManager dbMgr = DBManager.getInstance();
                dbMgr.executeDBAccess(eventInsertAccess);
            }
        }
        catch (DBConstraintViolationException err)
        {
            logger.error(
                    decryptString("") + mtId
                            + decryptString(""), err);
        }
        catch (DBExecutionException err)
        {
            throw new RuntimeException(
                    decryptString("") + mtId
                            + decryptString(""), err);
        }
    }

    /**
     * Clears the last sent SME ID of a route.
     *
     * @param routeName
     *            The name of the route.
     * @throws DBClosedException
     *             If the DB connection cannot be retrieved by the DB Manager.
     */
    public void clearLastSentSMEID(String routeName)
            throws DBClosedException, InterruptedException
    {
        try
        {
            synchronized (clearSmeIdAccess)
            {
                clearSmeIdAccess.routeName = routeName;
                DBManager dbMgr = DBManager.getInstance();
                dbMgr.executeDBAccess(clearSmeIdAccess);
            }
        }
        catch (DBExecutionException err)
        {
            throw new RuntimeException(
                    decryptString("") + routeName + decryptString(""),
                    err);
        }
    }

    /**
     * Retrieves the ResponseTrackingInfoID for the specified set of response
     * control fields, as well as the route. The access is always run with
     * creation of missing entries enabled, whatever <tt>createIfMissing</tt>
     * says. An interrupted attempt is retried once.
     *
     * @param typeCode
     *            The message type code.
     * @param routeName
     *            The name of the route.
     * @param controlFieldText
     *            The message control fields.
     * @param correlationValue1
     *            The first correlation value for the route/message-type.
     * @param createIfMissing
     *            Not used.
     * @return the ResponseTrackingInfoID.
     * @throws DBClosedException
     *             If the DB connection cannot be retrieved by the DB Manager.
     */
    public int getResponseTrackingInfoID(String typeCode, String routeName,
            String controlFieldText, String correlationValue1,
            boolean createIfMissing) throws DBClosedException
    {
        try
        {
            final int MAX_ATTEMPTS = 2;
            for (int loopCount = 0; loopCount < MAX_ATTEMPTS; loopCount++)
            {
                try
                {
                    synchronized (responseTrackingAccess)
                    {
                        responseTrackingAccess.ownerName = typeCode;
                        responseTrackingAccess.routeName = routeName;
                        responseTrackingAccess.propertyName = controlFieldText;
                        responseTrackingAccess.propertyValue = correlationValue1;
                        responseTrackingAccess.createIfMissing = true;
                        DBManager dbMgr = DBManager.getInstance();
                        Integer result = (Integer) dbMgr
                                .executeDBAccess(responseTrackingAccess);
                        return result.intValue();
                    }
                }
                catch (InterruptedException errInt)
                {
                    // interrupted: try again
                }
                if (MessageTrackingException.trackingBypassed)
                {
                    break;
                }
            }
            throw new RuntimeException(decryptString(""));
        }
        catch (DBConstraintViolationException err)
        {
            throw new RuntimeException(
                    decryptString(""), err);
        }
        catch (DBExecutionException err)
        {
            throw new RuntimeException(
                    decryptString(""), err);
        }
    }

    /**
     * Checks whether any of the given control fields matches the response
     * field value stored for the given ID.
     *
     * @param recordId
     *            The ID to look up.
     * @param controlFields
     *            The set of control fields to look for.
     * @param conn
     *            The DB connection to use for executing SQL statements.
     * @return <tt>true</tt> if one of the control fields matches,
     *         <tt>false</tt> otherwise.
     * @throws SQLException
     *             in case the database query fails.
     */
    private boolean responseContains(int recordId, String[] controlFields,
            DBConnection conn) throws SQLException
    {
        String lastIdText;

        // First, check the cache.
        synchronized (responseCache)
        {
            lastIdText = (String) responseCache.get(new Integer(recordId));
        }

        // Retrieve the value from the DB as it is not in the cache yet.
        if (null == lastIdText)
        {
            PreparedStatement queryStmt = conn.getPreparedStmt(decryptString(""));
            queryStmt.setInt(1, recordId);
            ResultSet rs = queryStmt.executeQuery();
            while (rs.next())
            {
                lastIdText = rs.getString(2);
                synchronized (responseCache)
                {
                    responseCache.put(new Integer(recordId), lastIdText);
                }
            }
        }

        // Compare the known value from the cache or DB with the control
        // fields supplied by the caller of this method.
        for (int i = 0; i < controlFields.length; i++)
        {
            // ... when finding the first matching control field, return true
            if (controlFields[i].equals(lastIdText))
            {
                return true;
            }
            if (MessageTrackingException.trackingBypassed)
            {
                break;
            }
        }

        return false;
    }

    /**
     * Finds the message ID that the given response is correlated to.
     *
     * @return The message ID returned by the DB access.
     */
    public String matchResponseMessage(int messageTypeCode, String[] putFields,
            String[] getFields, String[] responseCodes, int respRouteId,
            String[] keys, long responseValue, int responseTypeInt,
            int[] isValidResp, String routeName)
            throws DBClosedException, InterruptedException
    {
        try
        {
            TrackingRecordResolver access = new TrackingRecordResolver(this);
            access.typeId = messageTypeCode;
            access.primaryKeys = putFields;
            access.secondaryKeys = getFields;
            access.destinations = responseCodes;
            access.ownerId = respRouteId;
            access.extraKeys = keys;
            access.ttl = responseValue;
            access.flags = responseTypeInt;
            access.results = isValidResp;
            access.routeName = routeName;
            DBManager dbMgr = DBManager.getInstance();
            return (String) dbMgr.executeDBAccess(access);
        }
        catch (DBExecutionException err)
        {
            throw new RuntimeException(
                    decryptString(""), err);
        }
    }

    /**
     * Returns the list of messages to resend for a certain route.
     *
     * @param routeName
     *            The name of the route.
     * @param requestTimeout
     *            The time value passed to the DB access.
     * @return The list returned by the DB access.
     */
    public List getListOfMsgsToResend(String routeName,
                                          long requestTimeout)
        throws DBClosedException, InterruptedException
    {
        try
        {
            synchronized (listMsgsAccess)
            {
                listMsgsAccess.routeName = routeName;
                listMsgsAccess.olderThan = requestTimeout;

                DBManager dbMgr = DBManager.getInstance();
                return (List) dbMgr.executeDBAccess(listMsgsAccess);
            }
        }
        catch (DBExecutionException cause)
        {
            throw new RuntimeException(
                    decryptString(""), cause);
        }
    }

    /**
     * Marks the tracking of the given message as failed.
     *
     * @param messageIdText  Some trackingId.
     * @throws DBClosedException Database closed
     */
    public void doFailTrack(String messageIdText)
        throws DBClosedException, InterruptedException
    {
        try
        {
            synchronized (failTrackAccess)
            {
                failTrackAccess.messageIdText = messageIdText;
                DBManager dbMgr = DBManager.getInstance();
                dbMgr.executeDBAccess(failTrackAccess);
            }
        }
        catch (DBConstraintViolationException err)
        {
            throw new RuntimeException(
                    decryptString(""), err);
        }
        catch (DBExecutionException err)
        {
            throw new RuntimeException(
                    decryptString(""), err);
        }
    }

    private String buildQueryWithParams(String baseSQL, String[] pKeys,
            String[] sKeys)
    {
        boolean singleStatement = MessageTrackingException.trackingBypassed;

        if (pKeys == null)
        {
            pKeys = ZERO_LENGTH_ARRAY;
        }
        if (sKeys == null)
        {
            sKeys = ZERO_LENGTH_ARRAY;
        }
        String tempSQL = baseSQL.toLowerCase();
        String searchStr = decryptString("").toLowerCase() + "";
        int insertPos = tempSQL.indexOf(searchStr);
        StringBuffer resultSQL = new StringBuffer(baseSQL.substring(0,
                insertPos));
        int n;
        for (n = 0; n < maxControlFields; n++)
        {
            if (n < pKeys.length)
            {
                if (n != 0)
                {
                    resultSQL.append(decryptString(""));
                }
                resultSQL.append(decryptString("")).append(
                        n + 1).append(decryptString(""));
                if (singleStatement)
                {
                    if (n != 0)
                    {
                        resultSQL.append(decryptString(""));
                    }
                    resultSQL.append(decryptString("")).append(
                            n + 1).append(decryptString(""));
                }
            }
            else
            {
                if (n != 0)
                {
                    resultSQL.append(decryptString(""));
                }
                resultSQL.append(decryptString("")).append(
                        n + 1).append(decryptString(""));
            }
            if (singleStatement)
            {
                break;
            }
        }
        for (n = 0; n < maxControlFields; n++)
        {
            if (n < sKeys.length)
            {
                resultSQL.append(decryptString("")).append(
                        decryptString("")).append(n + 1).append(decryptString(""));
                if (singleStatement)
                {
                    resultSQL.append(decryptString("")).append(
                            decryptString("")).append(n + 1).append(decryptString(""));
                }
            }
            else
            {
                resultSQL.append(decryptString("")).append(
                        decryptString("")).append(n + 1).append(decryptString(""));
            }
            if (singleStatement)
            {
                break;
            }
        }
        return resultSQL.toString();
    }


    private String buildQuery(String baseSQL, String[] cFields)
    {
        boolean singleStatement = MessageTrackingException.trackingBypassed;

        if (cFields == null)
        {
            cFields = ZERO_LENGTH_ARRAY;
        }
        String tempSQL = baseSQL.toLowerCase();
        String searchStr = decryptString("").toLowerCase() + "";

        int insPos = tempSQL.indexOf(searchStr);
        StringBuffer resultSQL = new StringBuffer(baseSQL.substring(0, insPos));
        for (int n = 0; n < DEFAULT_MAXCONTROLFIELDS; n++)
        {
            if (n < cFields.length)
            {
                if (n != 0)
                {
                    resultSQL.append(decryptString(""));
                }
                resultSQL.append(decryptString("")).append(
                        n + 1).append(decryptString(""));
                if (singleStatement)
                {
                    if (n != 0)
                    {
                        resultSQL.append(decryptString(""));
                    }
                    resultSQL.append(decryptString("")).append(
                            n + 1).append(decryptString(""));
                }
            }
            else
            {
                if (n != 0)
                {
                    resultSQL.append(decryptString(""));
                }
                resultSQL.append(decryptString("")).append(
                        n + 1).append(decryptString(""));
            }
            if (singleStatement)
            {
                break;
            }
        }
        return resultSQL.toString();
    }

    // **********************************************************
    // Package-level accessors for the private state of this class
    // **********************************************************

    static long setTrackingCounter(long initValue)
    {
        trackingCounter = initValue;
        return initValue;
    }

    static int setResendCount(int initValue)
    {
        resendCount = initValue;
        return initValue;
    }

    static int setResponseCounter(int initValue)
    {
        responseCounter = initValue;
        return initValue;
    }

    static long setMsgIdCounter(long initValue)
    {
        msgIdCounter = initValue;
        return initValue;
    }

    static int getResendCount()
    {
        return resendCount;
    }

    static int incrementResendCount()
    {
        return ++resendCount;
    }

    static MessageDigest newDigest()
    {
        return createDigest();
    }

    static int getMaxControlFields(MessageTrackingDB atester)
    {
        return atester.maxControlFields;
    }

    static byte[] hashStrings(MessageDigest digester, String[] controlFields,
            int limit)
    {
        return digestStrings(digester, controlFields, limit);
    }

    static long readBytesAsLong(byte[] data, int start, int numBytes)
    {
        return bytesToLong(data, start, numBytes);
    }

    static Logger getLogger()
    {
        return logger;
    }

    static boolean sameString(String s1, String s2)
    {
        return equalsNullSafe(s1, s2);
    }

    static long nextTrackingIdOf(MessageTrackingDB atester)
    {
        return atester.nextTrackingId();
    }

    static int getResponseCounter()
    {
        return responseCounter;
    }

    static int incrementResponseCounter()
    {
        return ++responseCounter;
    }

    static boolean containsResponse(MessageTrackingDB mtdb, int trackId,
            String[] controlFields, DBConnection conn) throws SQLException
    {
        return mtdb.responseContains(trackId, controlFields, conn);
    }

    static long lookupOrInsertMsgIdOf(MessageTrackingDB theMtdb,
            String[] pKeys, DBConnection conn) throws SQLException
    {
        return theMtdb.lookupOrInsertMsgId(pKeys, conn);
    }

    /**
     * Decodes an encoded string literal by XORing each character with a
     * repeating five-value key.
     */
    private static String decryptString(String encrypted)
    {
        if (encrypted.length() == 0) return encrypted;
        char[] data = encrypted.toCharArray();
        int length = data.length;
        int i = 0;
        do
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 67;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 107;
                    break;
                case 3:
                    key = 84;
                    break;
                default:
                    key = 110;
                    break;
            }
            data[i] = (char) (data[i] ^ key);
            i++;
        }
        while (i < length);
        return new String(data);
    }

}
