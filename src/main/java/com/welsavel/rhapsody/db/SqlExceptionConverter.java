/*
 * Maps a SQLException to a typed DBExecutionException subclass by matching its SQLState against a
 * fixed sequence of values and prefixes, and for some states by its vendor error code. Checks run
 * in order, and the first match throws. A null state, or a state that matches nothing, returns
 * without throwing. The three code-based blocks can end the method early, depending on
 * DBAccess.retryLimit.
 */
package com.welsavel.rhapsody.db;

import com.welsavel.rhapsody.db.exception.DBConnectionLostException;
import com.welsavel.rhapsody.db.exception.DBConstraintViolationException;
import com.welsavel.rhapsody.db.exception.DBDataTypeConversionException;
import com.welsavel.rhapsody.db.exception.DBDeadlockException;
import com.welsavel.rhapsody.db.exception.DBExecutionException;
import com.welsavel.rhapsody.db.exception.DBObjectNotFoundException;
import com.welsavel.rhapsody.db.exception.InvalidNumberOfInsertValuesException;
import com.welsavel.rhapsody.db.exception.SQLSyntaxException;

import java.sql.SQLException;

final class SqlExceptionConverter implements DBExceptionConverter
{
	public final void convertSQLException(SQLException sqle) throws DBExecutionException
    {
        // Read once per call from DBAccess. Its value decides whether an unmatched vendor code
        // stops the checks or lets them go on to later states.
        int retryLimit = DBAccess.retryLimit;
        
        String state = sqle.getSQLState();
        // With no SQLState, nothing is converted and the method returns normally.
        if(null != state)
        {
            // Exact-state matches come first; each matching branch throws at once, so later checks
            // are only reached when the state differs.
            if(state.equals(decrypt("")))
            {
                throw new DBConstraintViolationException(decrypt(""), sqle);
            }
            
            if(state.equals(decrypt("")))
            {
                throw new InvalidNumberOfInsertValuesException(decrypt(""), sqle);
            }
            
            if(state.equals(decrypt("")))
            {
                throw new SQLSyntaxException(decrypt(""), sqle);
            }
            
            if(state.equals(decrypt("")))
            {
                throw new DBObjectNotFoundException(decrypt(""), sqle);
            }
            
            if(state.equals(decrypt("")))
            {
                // Vendor codes refine this state: 207 and 208 share one message, while 213 and 260
                // map to their own exceptions.
                switch(sqle.getErrorCode())
                {
                    case(207):
                    case(208):
                        throw new DBObjectNotFoundException(decrypt(""), sqle);
                    case(213):
                        throw new DBObjectNotFoundException(decrypt(""), sqle);
                    case(260):
                        throw new DBDataTypeConversionException(decrypt(""), sqle);
                        
                }
        
                // When retryLimit is 0, a code not listed above ends the method here without
                // throwing. Otherwise the state is also tested against the later checks.
                if(retryLimit == 0)
                    return;
            }
            
            if(state.equals(decrypt("")))
            {
                throw new DBObjectNotFoundException(decrypt(""), sqle);
            }
            
            // A prefix match, so every state sharing that leading text becomes a
            // DBDataTypeConversionException.
            if(state.startsWith(decrypt("")))
            {
                throw new DBDataTypeConversionException(decrypt(""), sqle);
            }
            
            if(state.equals(decrypt("")))
            {
                // vendor error codes reported as syntax errors
                switch(sqle.getErrorCode())
                {
                    // Fourteen codes map to SQLSyntaxException; 8114 below maps to a data type
                    // conversion error instead.
                    case 102:
                    case 156:
                    case 155:
                    case 154:
                    case 153:
                    case 150:
                    case 159:
                    case 116:
                    case 128:
                    case 106:
                    case 122:
                    case 105:
                    case 104:
                    case 209:
                        throw new SQLSyntaxException(decrypt(""), sqle);
                    case 8114:
                        throw new DBDataTypeConversionException(decrypt(""), sqle);
                }
                
                // As above, an unlisted code returns here only when retryLimit is 0.
                if(retryLimit == 0)
                    return;
            }
            
            if(state.equals(decrypt("")))
            {
                // Code 54 is a deadlock, 911 a missing object and 925 a syntax error; other codes
                // fall to the retryLimit test.
                switch(sqle.getErrorCode())
                {
                    case 54:
                        throw new DBDeadlockException(decrypt(""), sqle);
                    case 911:
                        throw new DBObjectNotFoundException(decrypt(""), sqle);
                    case 925:
                        throw new SQLSyntaxException(decrypt(""), sqle);
                }
                
                if(retryLimit == 0)
                    return;
            }
            
            // Prefix match converting a whole family of states to DBDeadlockException.
            if(state.startsWith(decrypt("")))
            {
                throw new DBDeadlockException(decrypt(""), sqle);
            }
            
            // Last check; a state that reaches past it returns without any conversion.
            if(state.equals(decrypt("")))
            {
                throw new DBConnectionLostException(decrypt(""), sqle);
            }
        }
    }

        // Decodes an obfuscated string literal.
        private static String decrypt(String paramString)
        {
          if (paramString.length() == 0) return paramString;
          char[] chars = paramString.toCharArray();
          int length = chars.length;
          // checkEnd decides whether the next pass checks the bounds (1) or XORs the current
          // position (0), so the two steps alternate over the string.
          int checkEnd = length > 1 ? 1 : 0;
          int index = 0;
          while (true)
          {
            while (true)
              if (checkEnd == 0)
              {
                char buffer[] = chars;
                int pos = index;
                while (true)
                {
                  // The five key characters repeat with index % 5; for example, index 3 and index
                  // 8 are XORed with the same key.
                  buffer[pos] = (char)(buffer[pos] ^ (index % 5 == 0 ? '=' : index % 5 == 1 ? '3' : index % 5 == 2 ? '\004' : index % 5 == 3 ? '/' : '_'));
                  index++;
                  if (length != 0)
                  {
                    checkEnd = 1;
                    break;
                  }
                  pos = length;
                  buffer = chars;
                }
              }
              else
              {
                if (index < length)
                  break;
                return new String(chars);
              }
            checkEnd = 0;
          }
        }
}
