/*
 * Deletes the stored rows for one or more tracking IDs by running three prepared deletes per ID.
 * execute picks a path from the connection's batch-update support and from the database type
 * DBManager reports. One path queues the IDs in JDBC batches of up to 50; the other issues each
 * delete one at a time. For one database type, each path goes instead to a method that throws
 * UnsupportedOperationException. The constructors check the ID list only for null and emptiness.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

public class DeleteMessageTrack extends DBAccess {

    
    /**
     * Upper bound on the IDs queued per executeBatch round. For example, 120 IDs fill rounds of
     * 50, 50 and 20.
     */
    private static final int BATCH_SIZE = 50;
    
    
    /**
     * A raw list whose elements are cast to Long when iterated. It is stored as passed, not
     * copied.
     */
    private final List messageTrackingIDs;



    public DeleteMessageTrack(long messageTrackingID) {
        // Wraps the single ID in a one-element list, so both constructors share the same checks
        // and the same execute path.
        this(Arrays.asList(new Long[] { new Long(messageTrackingID) }));
    }
    

    
    public DeleteMessageTrack(List messageTrackingIDs) {
        
        // Null and empty lists are rejected here, so execute can count on having at least one ID.
        if (messageTrackingIDs == null) {
            throw new NullPointerException(decodeString(""));
        }
        
        if (messageTrackingIDs.size() == 0) {
            throw new IllegalArgumentException(decodeString(""));
        }
        
        this.messageTrackingIDs = messageTrackingIDs;
    }


    public Object execute(DBConnection con) throws SQLException, IOException, DBExecutionException, InterruptedException, DBClosedException {
        
        final DBManager dbManager = DBManager.getInstance();
        final String databaseType = dbManager.getDatabaseType();
        
        // JDBC connection metadata decides between batched and per-ID execution. Within each
        // branch, the database-type match sends the call to a method that throws.
        if (con.getMetaData().supportsBatchUpdates()) {
            
            if (decodeString("").equals(databaseType)) {
                return executeBatchUnsupported(con);
            } else {
                return executeBatchDelete(con);
            }
            
        } else {
            
            if (decodeString("").equals(databaseType)) {
                return executeSingleUnsupported(con);
            } else {
                return executeSingleDelete(con);
            }
            
        }
        
    }


    private Object executeBatchDelete(DBConnection con) throws SQLException {
        
        final int sharedCounter = AbstractStateDataHandler.sharedCounter;
        final PreparedStatement deleteTrackingEvents = con.getPreparedStmt(decodeString(""));
        final PreparedStatement deleteTrackingAuditEvents = con.getPreparedStmt(decodeString(""));
        final PreparedStatement deleteTrackingMessages = con.getPreparedStmt(decodeString(""));
        
        for (Iterator i = messageTrackingIDs.iterator(); i.hasNext();) {

            int count = 0;
            // Queues the same ID on all three statements, so the three batches stay aligned entry
            // by entry.
            while (count < BATCH_SIZE && i.hasNext()) {
                final long id = ((Long) i.next()).longValue();
                
                deleteTrackingEvents.setLong(1, id);
                deleteTrackingEvents.addBatch();

                deleteTrackingAuditEvents.setLong(1, id);
                deleteTrackingAuditEvents.addBatch();

                deleteTrackingMessages.setLong(1, id);
                deleteTrackingMessages.addBatch();
            
                count++;
                if (sharedCounter != 0) {
                    break;
                }
            }

            // The batches run in the same statement order that executeSingleDelete uses for each
            // ID.
            deleteTrackingEvents.executeBatch();
            deleteTrackingAuditEvents.executeBatch();
            deleteTrackingMessages.executeBatch();
            
            // Clearing explicitly means the next round starts from empty batches, whatever the
            // driver leaves after executeBatch.
            deleteTrackingEvents.clearBatch();
            deleteTrackingAuditEvents.clearBatch();
            deleteTrackingMessages.clearBatch();
            if (sharedCounter != 0) {
                break;
            }
        }
        
        return null;
        
    }

    
    /**
     * Throws without touching the connection; executeSingleUnsupported behaves the same way.
     */
    private Object executeBatchUnsupported(DBConnection con) throws SQLException {
        throw new UnsupportedOperationException();
    }


    /**
     * Runs all three deletes for one ID before reading the next, so each ID's rows are handled
     * together.
     */
    private Object executeSingleDelete(DBConnection con) throws SQLException {
        
        final PreparedStatement deleteTrackingEvents = con.getPreparedStmt(decodeString(""));
        final PreparedStatement deleteTrackingAuditEvents = con.getPreparedStmt(decodeString(""));
        final PreparedStatement deleteTrackingMessages = con.getPreparedStmt(decodeString(""));
        
        for (Iterator i = messageTrackingIDs.iterator(); i.hasNext();) {

            final long id = ((Long) i.next()).longValue();
            
            deleteTrackingEvents.setLong(1, id);
            deleteTrackingEvents.executeUpdate();

            deleteTrackingAuditEvents.setLong(1, id);
            deleteTrackingAuditEvents.executeUpdate();

            deleteTrackingMessages.setLong(1, id);
            deleteTrackingMessages.executeUpdate();
            
            if (AbstractStateDataHandler.sharedCounter != 0) {
                break;
            }
            
        }
        
        return null;
        
    }


    private Object executeSingleUnsupported(DBConnection con) throws SQLException {
        throw new UnsupportedOperationException();
    }


    /**
     * Each char is XORed with a key value picked by index mod 5. The empty check keeps the
     * do-while from reading chars[0].
     */
    private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int v;
            switch (i % 5) {
                case 0: v = 0x44; break;
                case 1: v = 0x4f; break;
                case 2: v = 0x19; break;
                case 3: v = 0x2a; break;
                default: v = 0x7a; break;
            }
            chars[i] = (char) (chars[i] ^ v);
            i++;
        } while (i < len);
        return new String(chars);
    }

}
