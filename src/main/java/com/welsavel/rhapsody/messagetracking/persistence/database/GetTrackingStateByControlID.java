/*
 * Finds the tracking state for a message control ID within one route and state type. execute
 * prepares the subclass's SQL and then takes one of two paths. With a control ID, it binds the
 * route ID and state type, builds a TrackingState from each row and returns the first whose
 * original message control ID equals the requested one. With a null control ID, it binds a typed
 * SQL null in place of the route ID and returns the first row as is. Both paths return null when
 * no row qualifies.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.TrackingState;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class GetTrackingStateByControlID
extends DBAccess {
    final MessageControlId controlId;
    /**
     * Bound as parameter 1, but only when a control ID is given.
     */
    final long ownerId;
    final int stateType;
    final TrackingStateBuilder stateBuilder;

    public GetTrackingStateByControlID(MessageControlId messageControlId, long routeId, int stateType, String sourceName) {
        this.controlId = messageControlId;
        this.ownerId = routeId;
        this.stateType = stateType;
        this.stateBuilder = new TrackingStateBuilder(sourceName);
    }

    public Object execute(DBConnection connection) throws SQLException {
        PreparedStatement ps = connection.getPreparedStmt(this.getSelectTrackingStateSql());
        ResultSet rs = null;
        try {
            // Java passes rs by value, so the helpers assign and close their own result set. The
            // finally block below therefore always sees rs as null.
            return this.controlId == null ? this.queryByNullControlId(ps, rs) : this.queryByControlId(ps, rs);
        }
        finally {
            if (rs != null) {
                rs.close();
            }
        }
    }

    private Object queryByControlId(PreparedStatement ps, ResultSet rs) throws SQLException {
        ps.setLong(1, this.ownerId);
        ps.setInt(2, this.stateType);
        rs = ps.executeQuery();
        try {
            // Matching happens in Java, not SQL. Every row for the route and state type is built
            // into a full TrackingState before the comparison, so the cost grows with the number
            // of such rows.
            while (rs.next()) {
                long trackingId = rs.getLong(decode(""));
                TrackingState trackingState = this.stateBuilder.createTrackingState(trackingId, rs);
                MessageControlId mci = trackingState.getOriginalMessageInformation().getMessageControlId();
                // equals is called on the requested ID, so a row whose stored control ID is null
                // fails the match and the loop moves on.
                if (!this.controlId.equals(mci)) continue;
                return trackingState;
            }
            return null;
        }
        finally {
            // This close is what actually releases the result set, because execute never sees it.
            rs.close();
        }
    }

    private Object queryByNullControlId(PreparedStatement ps, ResultSet rs) throws SQLException {
        // The type code -5 is java.sql.Types.BIGINT. It gives a typed null in the slot the route
        // ID fills on the other path.
        ps.setNull(1, -5);
        ps.setInt(2, this.stateType);
        rs = ps.executeQuery();
        try {
            // No control-ID filtering happens here; whichever row the query returns first is
            // taken.
            if (rs.next()) {
                long trackingId = rs.getLong(decode(""));
                return this.stateBuilder.createTrackingState(trackingId, rs);
            }
            return null;
        }
        finally {
            rs.close();
        }
    }

    protected abstract String getSelectTrackingStateSql();

    // Decodes an obfuscated string literal by XOR with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 89;
                    break;
                case 1:
                    key = 110;
                    break;
                case 2:
                    key = 62;
                    break;
                case 3:
                    key = 26;
                    break;
                default:
                    key = 47;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
