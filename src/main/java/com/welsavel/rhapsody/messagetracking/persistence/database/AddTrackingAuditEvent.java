/*
 * Writes one audit event for a tracked message. execute inserts the event row with a fresh
 * timestamp, then visits the event's parameters with an AuditEventParameterInserter that writes
 * them on the same connection, and finally calls the updateTrackingState hook. The base hook does
 * nothing. AddResponseAuditEvent overrides it and receives the same timestamp that the event row
 * used. Package-level accessors expose the tracking ID, event ID and status to other classes in
 * the package.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEvent;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitException;
import com.welsavel.rhapsody.util.NestedException;
import com.welsavel.rhapsody.util.TimeStamp;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class AddTrackingAuditEvent extends DBAccess {

    private final long trackingID;
    private final long eventID;
    private final int eventType;
    private final int status;
    private final TrackingAuditEvent auditEvent;


   
    /**
     * With this form the status is -1, and execute binds that value unchanged as parameter 5.
     */
    public AddTrackingAuditEvent(long trackingID, long eventID, int eventType, TrackingAuditEvent auditEvent) {
        this(trackingID, eventID, eventType, -1, auditEvent);
    }
    

    
    public AddTrackingAuditEvent(long trackingID, long eventID, int eventType, int status, TrackingAuditEvent auditEvent) {
        this.trackingID = trackingID;
        this.eventID = eventID;
        this.eventType = eventType;
        this.status = status;
        this.auditEvent = auditEvent;
    }


    /**
     * Final, so subclasses can read these values for their own statements but cannot redefine
     * them.
     */
    final long getEventID() {
        return eventID;
    }

    final int getStatus() {
        return status;
    }
    

    public Object execute(DBConnection con) throws SQLException, IOException, DBExecutionException, InterruptedException {
        
        int sharedCounter = AbstractStateDataHandler.sharedCounter;
        // One timestamp is made up front and passed to both the event insert and
        // updateTrackingState, so both writes carry the same time.
        final Timestamp timestamp = new TimeStamp();
        
        // The insert binds tracking ID, event ID, timestamp, event type and status as parameters 1
        // to 5.
        final PreparedStatement eventInsert = con.getPreparedStmt(decodeString(""));

        eventInsert.setLong(1, trackingID);
        eventInsert.setLong(2, eventID);
        eventInsert.setTimestamp(3, timestamp);
        eventInsert.setInt(4, eventType);
        eventInsert.setInt(5, status);

        eventInsert.executeUpdate();

        
        try {
            // The event walks its own parameters through the inserter. The inserter gets this
            // object and the connection, so parameter rows are written on the same connection as
            // the event row.
            auditEvent.accept(new AuditEventParameterInserter(this, con));
        } catch (TrackingAuditEventParameterVisitException e) {
            // SQL failures from the visit arrive wrapped in
            // TrackingAuditEventParameterVisitException. The cause is cast back and rethrown, so
            // callers see the SQLException itself.
            throw (SQLException) e.getCause();
        }

        // Runs last, after the event row and all of its parameters are written.
        updateTrackingState(con, timestamp);

        if (NestedException.verbose) {
            sharedCounter++;
            AbstractStateDataHandler.sharedCounter = sharedCounter;
        }
        
        return null;
    }
    

    /**
     * A static accessor that takes the instance, so classes in the package can read the private
     * tracking ID without a public getter.
     */
    static long getTrackingID(AddTrackingAuditEvent addEvent) {
    
        return addEvent.trackingID;
        
    }
    

    /**
     * Receives the open connection and the event's timestamp.
     */
    protected void updateTrackingState(DBConnection con, Timestamp timestamp) throws SQLException {
        
        // Override this in the subclass to change the message state
        
    }

    /**
     * Each char is XORed with one of five key values, selected by index mod 5. Empty input is
     * returned at once because the do-while would otherwise touch chars[0].
     */
    private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int v;
            switch (i % 5) {
                case 0: v = 0x41; break;
                case 1: v = 0x3e; break;
                case 2: v = 0x69; break;
                case 3: v = 0x19; break;
                default: v = 0x34; break;
            }
            chars[i] = (char) (chars[i] ^ v);
            i++;
        } while (i < len);
        return new String(chars);
    }

}
