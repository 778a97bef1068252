/*
 * Runs one SQL query through the given DBConnection and collects the first column of every result
 * row, as a string, into a new list that execute returns as an Object. The query text comes from
 * decryptString, and rows are kept in the order the result set yields them. The result set is
 * closed once the loop ends.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;

class StringListQuery 
    extends DBAccess 
{
    /**
     * Each character is XORed with a key value picked by its index modulo 5, so index 7 uses the
     * case-2 value; running it twice restores the input, and a zero-length string is returned
     * unchanged.
     */
    private static String decryptString( String s ) {
        if (s.length() == 0) return s;
        char[] aCharArray = s.toCharArray();
        int nLength = aCharArray.length;
        int nIndex = 0;
        do {
            int nCharCode;
            switch( nIndex % 5 )
            {
                case 0:
                    nCharCode = 0xd;
                    break;
                case 1:
                    nCharCode = 0x4f;
                    break;
                case 2:
                    nCharCode = 0x54;
                    break;
                case 3:
                    nCharCode = 0x66;
                    break;
                default:
                    nCharCode = 0x5d;
                    
            }
            aCharArray[nIndex] = (char)((int) aCharArray[nIndex] ^ nCharCode);
            nIndex++;
        } while( nIndex < nLength );
        return new String(aCharArray);
    }
    private final DatabaseSecureStore database;

	StringListQuery( DatabaseSecureStore database ) 
	throws SQLException 
	{
		this.database = database;
	}
	
	public Object execute( DBConnection conn )
		throws SQLException
	{
		Collection rVal = new ArrayList();
		ResultSet tempSS =
			conn.executeQuery( decryptString( "" ) );
		while ( tempSS.next() )
		{
			// JDBC column 1 is the first column, and a SQL NULL there is added as a null entry.
			rVal.add(tempSS.getString( 1 ));
			// When CommandResult.sequence is nonzero, reading stops and only the rows gathered so
			// far are returned.
			if ( CommandResult.sequence != 0 )
				break;
		}
		tempSS.close();
		return rVal;
	}
}
