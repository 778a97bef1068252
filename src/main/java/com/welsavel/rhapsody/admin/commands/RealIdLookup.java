/*
 * Resolves a list of track ids to real-id strings in one database pass. For each id it binds the
 * value into a single prepared statement and reads the integer in the first column of the first
 * row. It maps that integer through the destination DatabaseIDMap and collects LookupEntry objects
 * in input order. Ids with no row are reported through DeleteTrackCommand.reportError. The shared
 * static DeleteTrackCommand.abortLoops, read once at the start, changes how far the loop runs.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;
import com.welsavel.rhapsody.db.DatabaseIDMap;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

class RealIdLookup extends DBAccess {

    /**
     * Raw list that must hold Long values, because the loop casts it to List<Long>. Any other
     * element type fails with ClassCastException during iteration.
     */
    private final List trackIds;
    
    private final static int BATCH_SIZE = 100;

    private final DeleteTrackCommand owner;
    
    public RealIdLookup(DeleteTrackCommand delTrackCmd, List trkIds) {
	    owner = delTrackCmd;
        trackIds = trkIds;
    }

    public Object execute(DBConnection con)
            throws SQLException, IOException, DBExecutionException, InterruptedException, DBClosedException {
        // The static flag is read once, so a change made elsewhere during the loop does not alter
        // this run.
        boolean abortFlag = DeleteTrackCommand.abortLoops;
	    
        // One statement is prepared and reused for every id, with only parameter 1 rebound on each
        // pass.
        PreparedStatement preparedStmt = con.getPreparedStmt(decodeString(""));
        DatabaseIDMap map = DBManager.getInstance().getDestinationMap();
        List results = new ArrayList();
        for (Long trackIdLong : (List<Long>) trackIds) {
            preparedStmt.setLong(1, trackIdLong);
            ResultSet rs = preparedStmt.executeQuery();
            // With no matching row the id is reported as an error. With the flag clear the id is
            // then skipped, so the result list can be shorter than the input list.
            if (!rs.next()) {
                DeleteTrackCommand.reportError(owner,
                    decodeString("") + trackIdLong + decodeString(""));
                if (!abortFlag) continue;//keep going if map is lacking
            }
            
            String realId = map.getRealID(rs.getInt(1));
            
            results.add(new LookupEntry(owner, trackIdLong, realId));
            rs.close();
            // With the flag set, the loop ends after the first entry is added, so the list holds
            // at most one entry.
            if (abortFlag) break;
        }
        return results;
    }
    
    private static String decodeString(String dataString) {
        // Copies the input and XORs each character with one of five fixed keys, chosen by its
        // index mod 5. For example, index 7 uses the key for remainder 2. The skipMod toggle
        // alternates a bounds check with one character step, so the loop returns right after the
        // last character. Since XOR is its own inverse, running a result through again restores
        // the input.
        if (dataString.length() == 0) return dataString;
        char[] dataArray = dataString.toCharArray();
        final int dataLen = dataArray.length;
        boolean skipMod = false;

        if (dataLen > 1) skipMod = true;

        int i = 0;
        while (true) {
            if (skipMod) {
                if (i >= dataLen) {
                    return new String(dataArray);
                }
                skipMod = false;
            } else {
                int modResult = i % 5;
                int localXor;

                if (modResult == 0) {
                    localXor = 13;
                } else if (modResult == 1) {
                    localXor = 40;
                } else if (modResult == 2) {
                    localXor = 68;
                } else if (modResult == 3) {
                    localXor = 60;
                } else {
                    localXor = 4;
                }

                int sourceChar = dataArray[i];
                sourceChar ^= localXor;
                dataArray[i++] = (char)sourceChar;
                if (dataLen != 0) skipMod = true;
            }
        }
    }
}
