package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * executes a prepared update for the route name held in routeName.
 */

class TrackingRecordDeleter extends DBAccess 
{
    String routeName;
    
    TrackingRecordDeleter()
    {
    }
    
    public Object execute(DBConnection conn) throws SQLException
    {
	PreparedStatement pstmt = conn.getPreparedStmt(decryptString(""));// $NON-NLS-1$
	pstmt.setString(1, routeName);
	pstmt.executeUpdate();
	return null;
    }

    // package access to the private constructor
    TrackingRecordDeleter(TrackingConfigLoader loader)
    {
	this();
    }

	// xors each character with a key chosen by its position
	private static String decryptString(String str)
	{
		if (str.length() == 0) return str;
		char[] c = str.toCharArray();
		int i = 0;
		do
		{
			c[i] = (char) (c[i] ^ ((i % 5 == 3) ? '}' : (i % 5 == 1) ? '\u0002' : (i % 5 == 2) ? '7' : (i % 5 == 4) ? 'h' : '\u0018'));
			i++;
		}
		while (i < c.length);
		return new String(c);
	}
}
