package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * loads counter values into the MessageTrackingDB.
 */

class TrackingConfigLoader extends DBAccess
{
    private final MessageTrackingDB trackingDB;
    
    TrackingConfigLoader(MessageTrackingDB trackingDB)
    {
	super();
	this.trackingDB = trackingDB;
    }
    
    public Object execute(DBConnection conn) throws SQLException
    {
	ResultSet rs = conn.executeQuery(decryptString(""));// $NON-NLS-1$
	if (rs.next())
	{
	    MessageTrackingDB.setTrackingCounter(rs.getLong(1));
	}
		
	rs.close();
		
	ResultSet rs1 = conn.executeQuery(decryptString(""));// $NON-NLS-1$
	if (rs1.next())
	{
	    MessageTrackingDB.setResendCount(rs1.getInt(1));
	}
	
	rs1.close();
		
	ResultSet rs2 = conn.executeQuery(decryptString(""));// $NON-NLS-1$
	if (rs2.next())
	{
	    MessageTrackingDB.setResponseCounter(rs2.getInt(1));
	}
	
	rs2.close();
		
	ResultSet rs3 = conn.executeQuery(decryptString(""));// $NON-NLS-1$
	if (rs3.next())
	{
	    MessageTrackingDB.setMsgIdCounter(rs3.getLong(1));
	}
	rs3.close();
	
	return null;
    }

	// xors each character with a key chosen by its position
	private static String decryptString(String str)
	{
		if (str.length() == 0) return str;
		char[] c = str.toCharArray();
		int i = 0;
		do
		{
			c[i] = (char) (c[i] ^ ((i % 5 == 3) ? '\u001d' : (i % 5 == 1) ? '\u0007' : (i % 5 == 2) ? 'o' : (i % 5 == 4) ? 'S' : '~'));
			i++;
		}
		while (i < c.length);
		return new String(c);
	}
}
