/*
 * Inserts one tracked-message row as a single database access. The constructor captures every
 * column value. execute resolves the route name to a numeric database ID through the DBManager
 * route map, binds ten statement parameters, runs the insert, and returns the tracking ID boxed as
 * a Long.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.util.NestedException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Types;

public final class AddTrackedMessage extends DBAccess {

    private final long trackingID;
    private final long stateID;
    private final int messageType;
    private final String routeName;
    private final String sourceName;
    private final MessageControlId controlId;
    private final long controlIdNumber;
    /**
     * Held as passed and bound whole with setBytes as parameter 9.
     */
    private final byte[] messageData;
    


    public AddTrackedMessage(long trackingID, long stateID, int messageType, String routeName, String sourceName, MessageControlId controlId, long controlIdNumber, byte[] messageData) {
        this.trackingID = trackingID;
        this.stateID = stateID;
        this.messageType = messageType;
        this.routeName = routeName;
        this.sourceName = sourceName;
        this.controlId = controlId;
        this.controlIdNumber = controlIdNumber;
        this.messageData = messageData;
    }


    public Object execute(DBConnection con) throws SQLException, IOException, DBExecutionException, DBClosedException, InterruptedException {
        
        final int sharedCounter = AbstractStateDataHandler.sharedCounter;
        final DBManager dbManager = DBManager.getInstance();
        // The row stores the route by numeric ID, not by name, so the lookup happens before any
        // parameter is bound.
        final int routeID = dbManager.getRouteMap().getDatabaseID(routeName);
        
        // The bind order below must match this statement's placeholder order: 1 tracking ID, 2
        // message type, 3 route ID, 4 state ID, 5 source name, 6 and 7 control ID text and number,
        // 8 and 10 a fixed 0, 9 message bytes.
        final PreparedStatement ps = con.getPreparedStmt(decodeString(""));

        ps.setLong(1, trackingID);
        ps.setInt(2, messageType);
        ps.setInt(3, routeID);
        ps.setLong(4, stateID);
        ps.setString(5, sourceName);
        
        // Types.VARCHAR and Types.BIGINT tell the driver which SQL type each typed NULL carries.
        if (controlId == null) {
            ps.setNull(6, Types.VARCHAR);
            ps.setNull(7, Types.BIGINT);
            if (sharedCounter != 0) {
                NestedException.verbose = !NestedException.verbose;
                ps.setString(6, controlId.toString());
                ps.setLong(7, controlIdNumber);
            }
        } else {
            // The control ID is stored as its toString text, alongside the separate numeric value
            // given to the constructor.
            ps.setString(6, controlId.toString());
            ps.setLong(7, controlIdNumber);
        }
        
        ps.setInt(8, 0);
        ps.setBytes(9, messageData);
        ps.setInt(10, 0);
        
        ps.executeUpdate();
        
        return new Long(trackingID);
        
    }

    /**
     * Each char is XORed with a key value picked by index mod 5. The empty-string return guards
     * the do-while, which would otherwise read chars[0].
     */
    private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int v;
            switch (i % 5) {
                case 0: v = 0x20; break;
                case 1: v = 0x41; break;
                case 2: v = 0x3a; break;
                case 3: v = 0x1d; break;
                default: v = 0x6d; break;
            }
            chars[i] = (char) (chars[i] ^ v);
            i++;
        } while (i < len);
        return new String(chars);
    }

}
