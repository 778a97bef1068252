/*
 * Runs one update through a DBConnection: execute fetches a cached prepared statement under a name
 * produced by xorDecode, binds the value field to its first parameter and returns null.
 */
package com.welsavel.rhapsody.counter;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class StringUpdateAccess extends DBAccess {

/**
 * Set value before calling execute, because getPreparedStmt clears the parameters of the cached
 * statement.
 */
public Object execute(DBConnection connection) throws SQLException {
      PreparedStatement statement = connection.getPreparedStmt(xorDecode(""));
      statement.setString(1, this.value);
      statement.executeUpdate();
      return null;
   }

   // Package-visible constructor delegating to the private one
   StringUpdateAccess(CountAccessTag tag) {
      this();
   }

   private StringUpdateAccess() {
   }

   /**
    * XORs each character with a key chosen by index modulo 5; for example, index 7 gives 7 % 5 = 2
    * and key 78. The empty check is needed because the do-while would otherwise read index 0 of an
    * empty array.
    */
   private static String xorDecode(String encoded) {
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      do {
         int key;
         switch(index % 5) {
         case 0:
            key = 19;
            break;
         case 1:
            key = 110;
            break;
         case 2:
            key = 78;
            break;
         case 3:
            key = 27;
            break;
         default:
            key = 26;
         }

         chars[index] = (char) (chars[index] ^ key);
         ++index;
      } while(index < length);

      return new String(chars);
   }

   /**
    * Bound as parameter 1 by execute.
    */
   String value;
}
