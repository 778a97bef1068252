package com.welsavel.rhapsody.audit;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.util.Configuration;

import java.net.InetAddress;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The "master" of the auditing mechanism.
 * <p>
 * This class implements the singleton pattern.  It is configured using an
 * instance of the {@link Configuration} class and may be retrieved
 * using the getInstance() method.
 * </p>
 * 
 * @see Configuration
 */
public final class AuditManager
{
   /** Singleton instance. */
   private static final AuditManager INSTANCE = new AuditManager();

   /** Initialization state. */
   private boolean initialized;

   /** Collection of pending events.*/
   private final Map pendingEvents = Collections.synchronizedMap(new HashMap());

   /** Pre-built and persistent string containing the host identifier. */
   private String hostIdentifier;

   /** The next available event identifier. */
   private int eventCounter;

   /** Indicates whether auditing is enabled. */
   private boolean auditing;

   /**
    * Creates a new <code>AuditManager</code> instance.
    */
   private AuditManager() {
   }

   /**
    * Returns the AuditManager instance.  The instance must be configured
    * by calling {@link #initialize(Configuration)} before it is used.
    * 
    * @return an <code>AuditManager</code> value
    */
    public static AuditManager getInstance()
    {
        return INSTANCE;
    }

   /**
    * Returns a boolean indicating whether auditing is enabled or disabled.
    *
    * @return a <code>boolean</code> value
    */
   public final boolean isAuditingEnabled() {
      return auditing;
   }

   /**
    * Initializes the audit manager with the specified configuration
    * object.  This method is synchronized.
    *
    * @param config a <code>Configuration</code> instance
    *
    * @return <code>true</code> if initialization was successful, or
    *         <code>false</code> otherwise
    */
   public synchronized boolean initialize( final Configuration config)
   {
       //  Mark as uninitialized until initialization completes.

       initialized = false;

       //  Auditing defaults to enabled.

       auditing = config.getAsboolean(decode(""), true );

       //  Generate the hostIdentifier.

       try {
           final InetAddress address = InetAddress.getLocalHost();
           hostIdentifier = new StringBuffer(address.getHostAddress()).
                 append( "" ).append(address.getHostName()).append(
                 "").toString();
       } catch ( final Exception ex ) {
           LogManager.getSystemLog().fatal(decode(""), ex );
           return false;

       }

       //  Initialize the counter.

       try {
           DBManager.getInstance().executeDBAccess( new AuditCounterIncrement( this ) );

       } catch ( final Exception ex ) {
           LogManager.getSystemLog().fatal(decode(""), ex );
           return false;

       }

       LogManager.getSystemLog().debug(decode(""));

       initialized = true;

       return true;
   }

   /**
    * Returns the next event identifier, or -1 if auditing is disabled.
    *
    * @return an <code>int</code> value
    */
   synchronized int nextEventId() {
      if( !initialized ) {
         throw new IllegalStateException(
               decode(""));
      }

      return( auditing ? eventCounter++ : -1 );
   }

   /**
    * Stores a pending audit event under the specified key.
    *
    * @param key   the key of the pending event
    * @param event an <code>AuditEventData</code> value
    */
   public void addPendingAuditEvent(final String key, final AuditEventData event) {
      if (key != null && event != null) {
         pendingEvents.put(key,event);
      }
   }

   /**
    * Removes a pending event record so that it may be processed or discarded.
    *
    * @param key  the key of the pending event
    *
    * @return an <code>AuditEventData</code> value
    */
   public AuditEventData removePendingAuditEvent(final String key) {
      if ( key == null ) {
         return null;
      }

      return (AuditEventData)pendingEvents.remove(key);
   }

   /**
    * Inserts the audit event into the database immediately.
    *
    * @param event an <code>AuditEventData</code> value
    * @throws DBClosedException if the data source was closed.
    * @throws InterruptedException if the thread is interrupted.
    */
   public void insertAuditEvent(final AuditEventData event)
         throws DBClosedException, InterruptedException {
      if( !initialized ) {
         throw new IllegalStateException(
               decode(""));
      }
      // Nothing to do if auditing isn't enabled.
      if (!auditing) {
         return;
      }

      try {
         DBManager.getInstance().executeDBAccess(new AuditEventWriter(this,event));
      }
      catch (DBConstraintViolationException cve) {
         LogManager.getSystemLog().error(
               decode("")+
             Thread.currentThread().getName()+decode("")+ event.getEventID()+
             decode("") ,cve);
      }
      catch (DBExecutionException dbe) {
         throw new RuntimeException(
               new StringBuffer(decode("")).
               append(event.getEventID()).append(
                     decode("")).toString(),dbe);
      }
   }

   /**
    * Writes event to the database.
    *
    * @param data      an <code>AuditEventData</code> value
    * @param connection a <code>DBConnection</code> value
    *
    * @exception SQLException if an SQL exception occurs.
    * @exception DBExecutionException if a db execution exception occurs.
    *
    */
   private void writeEventToDatabase(final AuditEventData data,
                                     final DBConnection connection)
      throws SQLException, DBExecutionException {

      if (!initialized) {
         throw new IllegalStateException(
               decode(""));
      }
      // Nothing to do if auditing isn't enabled.
      if (!auditing) {
         return;
      }

      PreparedStatement ps =
            connection.getPreparedStmt(decode(""));

      // Use system clock as timestamp.
      final Timestamp timestamp = new Timestamp(System.currentTimeMillis());

      ps.setInt(1, data.getEventID());
      ps.setString(2, hostIdentifier);
      ps.setTimestamp(3, timestamp);

      if (data.getStartTime() == null) {
         ps.setNull(4, Types.TIMESTAMP);
      }
      else {
         ps.setTimestamp(4, data.getStartTime());
      }
      if (data.getEndTime() == null) {
         ps.setNull(5, Types.TIMESTAMP);
      }
      else {
         ps.setTimestamp(5, data.getEndTime());
      }
      if (data.getTerminalID() == null) {
         ps.setNull(6, Types.VARCHAR);
      }
      else {
         ps.setString(6, data.getTerminalID());
      }
      if (data.getSessionID() == null) {
         ps.setNull(7, Types.VARCHAR);
      }
      else {
         ps.setString(7, data.getSessionID());
      }
      if (data.getUserID() == null) {
         ps.setNull(8, Types.VARCHAR);
      }
      else {
         ps.setString(8, data.getUserID());
      }
      if (data.getEventSource() == null) {
         ps.setNull(9, Types.VARCHAR);
      }
      else {
         ps.setString(9, data.getEventSource());
      }
      if (data.getEventType() == null) {
         ps.setNull(10, Types.VARCHAR);
      }
      else {
         ps.setString(10, data.getEventType());
      }
      if (data.getMessage() == null) {
         ps.setNull(11, Types.VARCHAR);
      }
      else {
         ps.setString(11, data.getMessage());
      }
      if (data.getEventResult() == null) {
        ps.setNull(12, Types.VARCHAR);
      }
     else {
        ps.setString(12, data.getEventResult());
     }

      final DBManager manager = DBManager.getInstance();
      manager.executeStatementWithErrorConversion(ps);

      final List parms = data.getParameters();
      if (parms != null) {
         ps = connection.getPreparedStmt(decode(""));

         final Iterator parmIter = parms.iterator();
         while (parmIter.hasNext()) {
            final AuditEventParameterData parm =
                  (AuditEventParameterData)parmIter.next();

            ps.setInt(1, data.getEventID());
            ps.setString(2, parm.getName());
            ps.setString(3, parm.getValue());
            manager.executeStatementWithErrorConversion(ps);
         }
      }
   }

   /**
    * Sets the event counter of the specified manager.
    *
    * @param manager the audit manager
    * @param counter the new counter value
    * @return the new counter value
    */
   static int setEventCounter(final AuditManager manager, final int counter) {
      manager.eventCounter = counter;
      return counter;
   }

   /**
    * Writes the event to the database on behalf of the specified manager.
    *
    * @param manager    the audit manager
    * @param data       an <code>AuditEventData</code> value
    * @param connection a <code>DBConnection</code> value
    *
    * @exception SQLException if an SQL exception occurs.
    * @exception DBExecutionException if a db execution exception occurs.
    */
   static void writeEvent(final AuditManager manager, final AuditEventData data,
                          final DBConnection connection)
      throws SQLException, DBExecutionException {
      manager.writeEventToDatabase(data, connection);
   }

   /**
    * Decodes an obfuscated string constant.
    *
    * @param encoded the encoded string
    * @return the decoded string
    */
   private static String decode(String encoded) {
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      int pending;
      if (length <= 1) {
         pending = 0;
      } else {
         pending = 1;
      }
      while (true) {
         if (pending != 0) {
            if (index >= length) {
               return new String(chars);
            }
            pending = 0;
            continue;
         }
         char[] target = chars;
         int position = index;
         while (true) {
            char current = target[position];
            int key;
            switch (index % 5) {
               case 0:
                  key = 65;
                  break;
               case 1:
                  key = 78;
                  break;
               case 2:
                  key = 75;
                  break;
               case 3:
                  key = 100;
                  break;
               default:
                  key = 105;
                  break;
            }
            target[position] = (char) (current ^ key);
            index++;
            if (length != 0) {
               pending = 1;
               break;
            }
            target = chars;
            position = length;
         }
      }
   }
}
