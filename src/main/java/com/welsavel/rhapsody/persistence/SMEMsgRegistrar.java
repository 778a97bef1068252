/*
 * Hands out message sequence numbers and property-row IDs from two in-memory counters, each behind
 * its own lock, and writes message rows through prepared statements on a given connection.
 * initialise sets up the counters by running a loader job through DBManager. The static accessors
 * expose each lock and counter setter to package code. The counters start at zero until set.
 * assignMessageID renumbers a message and returns a task holding its old values, while
 * insertMessage and updateMessage write the property row and the serialized header.
 */
package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.TimeStamp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;
import java.util.Collection;

/**
 * This class coordinates the IDs to be used for persistent messages.
 */

// The message ID counter access and increment are synchronized.

public final class SMEMsgRegistrar
{
    /**
     * One system logger is shared by every instance.
     */
    private static final Logger log = LogManager.getSystemLog();
    
    /**
     * Guards idSequence; it is separate from typeCounterLock so drawing one counter never blocks
     * the other.
     */
    private final Object idLock = new Object();
    private final Object typeCounterLock = new Object();
    /**
     * Last property-row ID handed out; nextId pre-increments it, so from 0 the first ID is 1.
     */
    private long idSequence = 0;
    /**
     * Last message sequence number handed out; it follows the same pre-increment rule.
     */
    private long sequenceNumber = 0;
    
    private DBManager dbManager;

    SMEMsgRegistrar(DBManager dbManager)
    {
        this.dbManager = dbManager;
    }
    
    /* ----------------------------------------------------------------------
     * Initialisation
     * ---------------------------------------------------------------------- */
    
    public final boolean initialise(Configuration properties) throws InterruptedException
    {
        try 
        {
            // The loader is given this registrar so it can reach the counters.
            dbManager.executeDBAccess(new MessageIdRegistrarLoader(this));
        } 
        catch (DBClosedException dce) 
        {
            // A closed database is reported by returning false, while an execution failure below
            // is rethrown unchecked.
            log.error(decode(""), 
                      dce);
            return false;
        } 
        catch (DBExecutionException dex) 
        {
            throw new RuntimeException(decode(""), dex);
        } 
        
        return true;
    }
    
    /* ----------------------------------------------------------------------
     * ID assignment
     * ---------------------------------------------------------------------- */
    
    private final long nextId()
    {
        long result = -1;      
              
        synchronized (idLock) {
            // Incrementing inside the lock gives each caller a distinct value; for example, from
            // 41 the next two callers get 42 and 43.
            result = ++idSequence;
        }
        
        return result;
    }  


    private final long nextSequence()
    {
        long result = -1;      
              
        synchronized (typeCounterLock) {
            // Same rule for message numbers, under their own lock.
            result = ++sequenceNumber;
        }
        
        return result;
    }

    
    /**
     * This method assigns a new unique Message ID to the message.
     * 
     * It is <strong>not</strong> synchronized.
     * 
     * @param message
     * @return a Runnable which updates the persisted fields of the message.
     */
    public Runnable assignMessageID(Message message) 
    {
        // A number is drawn on every call, whether or not the message had an ID before.
        long newNumber = nextSequence();
        
        // Old type, persisted flag, published ID and ID are captured before being overwritten, so
        // the returned task can compare old and new values.
        int oldType = message.getPersistedType();
        int newType = message.getType();
        
        boolean oldHasBeenPersisted = message.hasBeenPersisted();
        String usedPublishedMessageID = message.getPublishedMessageID();
        long oldId = message.getMessageID();
        
        // Only a message without an ID (-1) gets the new number as its published ID, for example
        // 57 becomes "57"; otherwise its published ID is kept.
        if (-1L == oldId) {
            message.setPublishedMessageID(Long.toString(newNumber));
        }
      
        message.setMessageID(newNumber);
        
        // The message is not considered persisted under its new ID yet.
        message.setHasBeenPersisted(false);

        // The task is returned, not run, so the caller chooses when the persisted fields are
        // updated.
        return new MessageFieldsUpdateTask(this, message, oldId, usedPublishedMessageID, 
                                           oldHasBeenPersisted, oldType, newType);
        
    }


    /* ----------------------------------------------------------------------
     * Database Operations
     * ---------------------------------------------------------------------- */
    
    final long insertMessage(DBConnection con, Message message, long routeId) 
    throws SQLException, DBExecutionException 
    {
        // Stays -1 when no row is written: the type is not 1, or there is no property list. On a
        // constraint violation the ID already drawn is still returned.
        long typeId = -1;
        
        DBManager dbMgr = DBManager.getInstance();
        
        if (message.getType() == 1) 
        {
            Collection<String> propertyList = null;
            try {
                // The route property is read as a list of property names; a RhapsodyException is
                // only logged and leaves the list null, so no row is written.
                propertyList = (Collection<String>)StateManager.getInstance()
                        .getRouteObjectProperty(message.getRoute(), decode(""));
            } catch (RhapsodyException re) {
                log.warn(decode(""), re);
            }
            if (propertyList != null && propertyList.size() != 0)
            {
                PreparedStatement typeInsert;
                try 
                {
                    typeInsert = con.getPreparedStmt(decode(""));
                    // Parameter 1 is the new row ID and parameter 2 is the message ID; property
                    // values take parameters 3 to 22.
                    typeId = nextId();
                    
                    typeInsert.setLong(1, typeId);
                    typeInsert.setLong(2, message.getMessageID());
                    
                    int columnIndex = 3;

                    for (String propertyName : propertyList) 
                    {
                        typeInsert.setString(columnIndex++, getTruncatedProperty(message, propertyName));
                        
                        // Stops once parameter 22 is filled, so at most 20 properties are stored;
                        // with 25 names, columns 3 to 22 take the first 20 and the last five are
                        // ignored.
                        if (columnIndex == 23)
                            break;
                            
                    }
                    
                    // Binds the remaining columns up to 22 to SQL NULL so every parameter is set;
                    // for example, 4 properties fill columns 3 to 6 and columns 7 to 22 get NULL.
                    for (; columnIndex < 23; columnIndex++)
                        typeInsert.setNull(columnIndex, Types.VARCHAR);
                     
                    dbMgr.executeStatementWithErrorConversion(typeInsert);
                } 
                catch (DBConstraintViolationException cve) 
                {
                    // The violation is logged with the drawn row ID and not rethrown, so the
                    // caller continues.
                    log.error(decode("") + typeId + decode(""), cve);
                } 
            }
        }

        return typeId;
    }

    
    /**
     * Writes the same property row as insertMessage but runs it with a plain execute, so any
     * failure reaches the caller as SQLException. It then writes the message's header bytes and
     * mapped database IDs.
     */
    public void updateMessage(DBConnection con, Message message, 
        long typeId) throws SQLException, DBClosedException,
        InterruptedException 
    {
        // These checks run only when assertions are enabled.
        assert message.getRoute() != null;
        assert message.getDestination() != null;
        
        // Origin, route and destination are stored as database IDs looked up through DBManager's
        // maps.
        int originDBID = dbManager.getOriginMap().getDatabaseID(message.getOriginCommPoint());
        int routeDBID = dbManager.getRouteMap().getDatabaseID(message.getRoute());
        
        // Written as parameter 3 below; it stays -1 when no property row is inserted.
        long propertyID = -1;
        if (message.getType() == 1) 
        {
            Collection<String> propertyList = null;
            try {
                propertyList = (Collection<String>)StateManager.getInstance()
                        .getRouteObjectProperty(message.getRoute(), decode(""));
            } catch (RhapsodyException re) {
                log.warn(decode(""), re);
            }
            if (propertyList != null && propertyList.size() != 0)
            {
                PreparedStatement typeInsert = con.getPreparedStmt(decode(""));
                
                    propertyID = nextId();
                    
                    typeInsert.setLong(1, propertyID);
                    typeInsert.setLong(2, message.getMessageID());
                    
                    int columnIndex = 3;

                for (String propertyName : propertyList) 
                {
                    typeInsert.setString(columnIndex++, getTruncatedProperty(message, propertyName));
                        
                    if (columnIndex == 23) {
                        break;
                    }
                }
                
                for (; columnIndex < 23; columnIndex++)
                    typeInsert.setNull(columnIndex, Types.VARCHAR);
                 
                typeInsert.execute();
            }
        }
        
        // Get the binary representation 
        ByteArrayOutputStream  output = new ByteArrayOutputStream();
        
        try 
        {
            // On an IOException while writing the header, the error is logged and a SQLException
            // is thrown, so callers handle only SQL failures.
            message.writeMessageHeader(output);
            output.close();
        } 
        catch (IOException e) 
        {
            log.error(decode(""), e);
            throw new SQLException(decode(""));
        }

        PreparedStatement pstmt = con.getPreparedStmt(decode(""));

        pstmt.setInt(1, originDBID);
        pstmt.setInt(2, routeDBID);
        pstmt.setLong(3, propertyID);
        pstmt.setInt(4, message.getType());
        pstmt.setLong(5, message.getOldMessageID());
        // Stamped with the current time at the moment of the write.
        pstmt.setTimestamp(6, new TimeStamp());
        // The type ID comes from the caller, for example the value insertMessage returned.
        pstmt.setLong(7, typeId);
        pstmt.setBytes(8, output.toByteArray());
        pstmt.setInt(9, dbManager.getDestinationMap().getDatabaseID(
            message.getDestination()));
        pstmt.setInt(10, message.getSortIndex());
        // The message ID is bound last, as parameter 11.
        pstmt.setLong(11, message.getMessageID());
        
        pstmt.execute();
    }


    /**
     * Longest property value stored, in characters.
     */
    private static final int MAX_PROPERTY_LENGTH = 100;
    
    private String getTruncatedProperty(Message message, String propertyName)
    {
        // A missing property gives null, which is passed through unchanged.
        String result = message.getProperty(propertyName);
        
        // Truncate the value of the property at 100 characters if it is longer, 
        // and log that we did so. 
        if (result != null && result.length() > MAX_PROPERTY_LENGTH) {
          
          log.warn(decode("") + propertyName + decode("") +
                                 decode("") +
                                 MAX_PROPERTY_LENGTH + decode("") +
                                 message.getProperty(decode("")) +
                                 decode(""));
          
          // Keeps the first 100 characters; a 130-character value loses its last 30.
          result = result.substring(0, MAX_PROPERTY_LENGTH);
        }
        
        return result;
    }

    /* ----------------------------------------------------------------------
     * Static accessors for the ID counters and their locks
     * ---------------------------------------------------------------------- */

    static Object getIdLock(SMEMsgRegistrar registrar)
    {
        // Lets package code synchronize on the same monitor nextId uses.
        return registrar.idLock;
    }

    static long setIdSequence(SMEMsgRegistrar registrar, long value)
    {
        // Writes the counter without locking; hold getIdLock's monitor so the write cannot
        // interleave with nextId.
        registrar.idSequence = value;
        return value;
    }

    static Object getTypeCounterLock(SMEMsgRegistrar registrar)
    {
        return registrar.typeCounterLock;
    }

    static long setSequenceNumber(SMEMsgRegistrar registrar, long value)
    {
        // Same rule, with the monitor from getTypeCounterLock.
        registrar.sequenceNumber = value;
        return value;
    }

    /**
     * Decodes an encoded string literal.
     */
    private static String decode(String s)
    {
        // Same scheme with this class's own five keys: an empty string returns at once, and
        // otherwise each character is XORed with the key for its position modulo five.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 19;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 111;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 52;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
