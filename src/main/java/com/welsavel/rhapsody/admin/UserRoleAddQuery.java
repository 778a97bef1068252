/*
 * Links a user to a role in three prepared-statement steps: look up the user, check whether the
 * user-role pair already exists, and write the pair only if it does not. execute returns null on
 * success or when the pair is already stored. If the lookup finds no user, it logs through the
 * store's log and returns an error message built around the user name. The lookup comes first so
 * that an unknown user stops the query before any write.
 */
package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class UserRoleAddQuery 
    extends DBAccess 
{
    /**
     * Same XOR scheme as the other queries, with this class's own five key values; an empty input
     * is returned as is.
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
                    nCharCode = 0x26;
                    break;
                case 1:
                    nCharCode = 0x10;
                    break;
                case 2:
                    nCharCode = 0x6;
                    break;
                case 3:
                    nCharCode = 0x5c;
                    break;
                default:
                    nCharCode = 0x15;
                    
            }
            aCharArray[nIndex] = (char)((int) aCharArray[nIndex] ^ nCharCode);
            nIndex++;
        } while( nIndex < nLength );
        return new String(aCharArray);
    }
    private final String userName, roleName;
	private final DatabaseSecureStore database;

	UserRoleAddQuery( DatabaseSecureStore database, String userName, String roleName )
		throws SQLException
	{
		this.database = database;
		this.userName = userName;
		this.roleName = roleName;
	}
	
	public Object execute( DBConnection conn )
		throws SQLException
	{
		PreparedStatement fetchUserPS = conn.getPreparedStmt( decryptString( "" ) );

		// Only whether any row comes back matters here, not what the row holds.
		fetchUserPS.setString( 1, this.userName );
		ResultSet userRS = fetchUserPS.executeQuery();
		String rVal = null;
		if (!userRS.next())
			{
				database.log.error( decryptString( "" ) + userName +
                        decryptString( "" ) );
				rVal = decryptString( "" ) + userName + 
                        decryptString( "" );
			}
		userRS.close();

		// Returning here skips both the join check and the update, so nothing is written for an
		// unknown user.
		if (rVal != null) return rVal;
	
		PreparedStatement fetchJoinPS = conn.getPreparedStmt( decryptString( "" ) );
		// The user is bound to parameter 1 and the role to parameter 2, so that order must match
		// the placeholders in the query text.
		fetchJoinPS.setString( 1, this.userName );
		fetchJoinPS.setString( 2, this.roleName );
		ResultSet joinRS = fetchJoinPS.executeQuery();
		// An existing row means the link is already stored, so a repeated add writes nothing and
		// still returns null.
		if (!joinRS.next()) // register if not already there
      {
        PreparedStatement updatePS = conn.getPreparedStmt( decryptString( "" ) );
        updatePS.setString( 1, this.userName );
        updatePS.setString( 2, this.roleName );
        updatePS.executeUpdate();
      }
		joinRS.close();

		// rVal is always null here, because a non-null value returned earlier.
		return rVal; // null
	}
}
