/*
 * Loads one tracking state by entity ID. execute prepares the subclass's SQL and binds the ID as
 * the only parameter. If there is a row, TrackingStateBuilder turns it into a TrackingState; if
 * not, execute returns null.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

public abstract class GetTrackingState
extends DBAccess {
    /**
     * Bound as parameter 1 and also given to the builder as the tracking ID of the resulting
     * state.
     */
    final long entityId;
    final TrackingStateBuilder stateBuilder;

    public GetTrackingState(long entityId, String sourceName) {
        this.entityId = entityId;
        this.stateBuilder = new TrackingStateBuilder(sourceName);
    }

    public Object execute(DBConnection connection) throws SQLException {
        PreparedStatement ps = connection.getPreparedStmt(this.getSelectTrackingStateSql());
        ResultSet rs = null;
        try {
            ps.setLong(1, this.entityId);
            rs = ps.executeQuery();
            // Only the first row is used; any further rows are ignored.
            if (rs.next()) {
                return this.stateBuilder.createTrackingState(this.entityId, rs);
            }
            return null;
        }
        finally {
            // Only the result set is closed here; this method does not close the prepared
            // statement obtained from the connection.
            if (rs != null) {
                rs.close();
            }
        }
    }

    protected abstract String getSelectTrackingStateSql();
}
