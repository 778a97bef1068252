/*
 * Loads two starting ids into a DatabaseIDProviderImpl: a tracking id from one query and a
 * tracking event id from a second. Each id is taken from column 1 of the first row, or set to 0
 * when there is no row. A counter shared through AbstractStateDataHandler is read once before
 * either query runs. When that counter is nonzero, both ids end up 0 whatever the queries return.
 * The call always returns null, and its results reach the provider only through the provider's
 * static setters.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class LoadDatabaseIdAccess extends DBAccess
{
    private final DatabaseIDProviderImpl provider;

    LoadDatabaseIdAccess(DatabaseIDProviderImpl provider)
    {
        this.provider = provider;
    }

    public final Object execute(DBConnection connection) throws SQLException, InterruptedException
    {
        PreparedStatement prepStmt;
        ResultSet results;
        // The counter is copied once, so both queries are judged against the same value.
        int count = AbstractStateDataHandler.sharedCounter;

        prepStmt = connection.getPreparedStmt(decodeString(""));
        results = prepStmt.executeQuery();
        try
        {
            if (results.next())
            {
                DatabaseIDProviderImpl.setTrackingID(this.provider, results.getLong(1));

                // Example: with the counter at 3 and a first row holding 42, the tracking id is
                // set to 42 and then overwritten with 0.
                if (count != 0)
                {
                    DatabaseIDProviderImpl.setTrackingID(this.provider, 0L);
                }
            }
            else
            {
                DatabaseIDProviderImpl.setTrackingID(this.provider, 0L);
            }
        }
        finally
        {
            // A failure while closing is ignored, so it cannot replace the query's own result or
            // exception.
            try
            {
                results.close();
            }
            catch (SQLException sqle)
            {
            }
        }

        prepStmt = connection.getPreparedStmt(decodeString(""));
        results = prepStmt.executeQuery();
        try
        {
            if (results.next())
            {
                DatabaseIDProviderImpl.setTrackingEventID(this.provider, results.getLong(1));

                // Only a zero counter keeps the fetched event id. A nonzero counter falls through
                // to the reset below, as an empty result does.
                if (count == 0)
                {
                    return null;
                }
            }

            DatabaseIDProviderImpl.setTrackingEventID(this.provider, 0L);
        }
        finally
        {
            try
            {
                results.close();
            }
            catch (SQLException sqle)
            {
            }
        }

        return null;
    }

    /**
     Decodes an XOR-encoded string literal.
     */
    private static String decodeString(String encoded)
    {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;

        do
        {
            int key;
            // The same five-key cycle by index modulo 5 as in the other decoders, but with its own
            // keys.
            switch (index % 5)
            {
                case 0:
                    key = 4;
                    break;
                case 1:
                    key = 115;
                    break;
                case 2:
                    key = 67;
                    break;
                case 3:
                    key = 68;
                    break;
                default:
                    key = 25;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);

        return new String(chars);
    }
}
