/*
 * Records a response audit event. It reuses the parent's event and parameter inserts, then runs
 * one further prepared update on the same connection that binds this event's status and event ID.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEvent;

import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public class AddResponseAuditEvent extends AddTrackingAuditEvent {

    public AddResponseAuditEvent(long trackingID, long eventID, int eventType, int status, TrackingAuditEvent auditEvent) {
        super(trackingID, eventID, eventType, status, auditEvent);
    }

    
    /**
     * Called by the parent's execute after the event row and its parameters are written, on the
     * same connection. Parameter 1 is the status passed to this class's constructor, and parameter
     * 2 is the event ID, both read through the parent's package-level getters.
     */
    protected void updateTrackingState(DBConnection con, Timestamp timestamp) throws SQLException {
        
        final int status = getStatus();
        final PreparedStatement ps = con.getPreparedStmt(decodeString16(""));
        ps.setInt(1, status);
        ps.setLong(2, getEventID());
        ps.executeUpdate();

    }

    /**
     * Each char is XORed with one of five key values, chosen by its index mod 5. The empty check
     * is needed because the do-while body would otherwise index chars[0] on an empty array.
     */
    private static String decodeString16(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int v;
            switch (i % 5) {
                case 0: v = 0x6; break;
                case 1: v = 0x79; break;
                case 2: v = 0x67; break;
                case 3: v = 0x44; break;
                default: v = 0x7a; break;
            }
            chars[i] = (char) (chars[i] ^ v);
            i++;
        } while (i < len);
        return new String(chars);
    }

    
}
