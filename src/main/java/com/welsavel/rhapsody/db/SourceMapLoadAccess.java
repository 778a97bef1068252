/*
 * Reads a single counter value from the database and, when it is greater than zero, stores it in
 * the SequenceIDMap supplied at construction through SequenceIDMap.setCounter. execute looks only
 * at column 1 of the first row, closes the result set, and returns null. decrypt yields the query
 * string used at run time.
 */
package com.welsavel.rhapsody.db;

import java.sql.ResultSet;
import java.sql.SQLException;

class SourceMapLoadAccess extends DBAccess
{
    /**
     * Map whose counter is seeded; it is not changed after construction.
     */
    private final SequenceIDMap sourceMap; 
    
    SourceMapLoadAccess(SequenceIDMap sourceMap)
    {
        super();
        this.sourceMap = sourceMap;
    }
    
    @Override
    public Object execute(DBConnection conn) throws SQLException
    {
        ResultSet rs = conn.executeQuery(decrypt(""));
        // An empty result set means nothing is updated.
        if(rs.next())
        {
            int counter = rs.getInt(1);
            
            // Non-positive values are skipped, so a returned 0 leaves the map's counter as it was.
            if(counter > 0)
                SequenceIDMap.setCounter(sourceMap, counter);
        }
        
        rs.close();
        
        return null;
    }

        // Decodes an obfuscated string literal.
        private static String decrypt(String paramString)
        {
          if (paramString.length() == 0) return paramString;
          char[] chars = paramString.toCharArray();
          int length = chars.length;
          // For inputs of two or more characters, each loop pass first checks index against length
          // and then XORs that position.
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
                  // XOR key for a position is the (index % 5)-th of five characters; index 4 uses
                  // the last, and index 5 wraps back to the first.
                  buffer[pos] = (char)(buffer[pos] ^ (index % 5 == 0 ? 'u' : index % 5 == 1 ? 'Z' : index % 5 == 2 ? 'Z' : index % 5 == 3 ? ']' : '+'));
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
