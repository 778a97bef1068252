/*
 * Writes the parameters of one tracking audit event to the database as a visitor, running one
 * update per visited parameter. The inserter is tied to a single event and an open connection when
 * it is built. Each visit binds the event's tracking id together with the parameter's name and
 * value, then runs the update on that connection. Any SQLException is rethrown as the visitor's
 * checked exception, with the SQLException kept as its cause.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameter;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitException;
import com.welsavel.rhapsody.messagetracking.TrackingAuditEventParameterVisitor;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class AuditEventParameterInserter implements TrackingAuditEventParameterVisitor
{
    private final DBConnection connection;
    private final AddTrackingAuditEvent event;

    AuditEventParameterInserter(AddTrackingAuditEvent event, DBConnection connection)
            throws TrackingAuditEventParameterVisitException
    {
        this.event = event;
        this.connection = connection;
    }

    public void visit(TrackingAuditEventParameter param)
            throws TrackingAuditEventParameterVisitException
    {
        PreparedStatement prepStmt;

        try
        {
            prepStmt = connection.getPreparedStmt(decodeString(""));
            // The tracking id is read from the event on every visit rather than cached, so each
            // insert uses whatever id the event holds at that moment.
            prepStmt.setLong(1, AddTrackingAuditEvent.getTrackingID(this.event));
            prepStmt.setString(2, param.getName());
            prepStmt.setString(3, param.getValue());
            prepStmt.executeUpdate();
        }
        catch (SQLException sqle)
        {
            throw new TrackingAuditEventParameterVisitException(decodeString(""), sqle);
        }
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
            // Each character is XORed with one of five keys, chosen by its index modulo 5, so
            // indexes 0, 5 and 10 share a key. Running the routine twice gives back the input.
            switch (index % 5)
            {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 33;
                    break;
                case 3:
                    key = 4;
                    break;
                default:
                    key = 55;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        }
        while (index < chars.length);

        return new String(chars);
    }
}
