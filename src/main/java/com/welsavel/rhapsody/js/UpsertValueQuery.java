/*
 * Stores an integer under a string key by update-then-insert. It first runs an update, and if that
 * changes no row it runs an insert with the same key and value. It always returns null.
 */
package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.SQLException;

class UpsertValueQuery extends DBAccess {
   private final int value;
   private final String key;

   UpsertValueQuery(String key, int value) {
      this.key = key;
      this.value = value;
   }

   public Object execute(DBConnection con) throws SQLException {
      PreparedStatement stmt = con.getPreparedStmt(decodeString(""));

      // The update binds the value first and the key second, and the insert below reverses that
      // order.
      stmt.setInt(1, value);
      stmt.setString(2, key);

      // rc holds the number of rows the update changed.
      int rc = stmt.executeUpdate();

      // Example: for a missing key the update changes 0 rows, so the insert runs; for an existing
      // key rc is 1 and no insert happens.
      if (rc == 0) {
         stmt = con.getPreparedStmt(decodeString(""));
         stmt.setString(1, key);
         stmt.setInt(2, value);
         stmt.executeUpdate();
      }

      return null;
   }
   /**
    * XORs each character with a key that repeats every five indexes; empty input is returned
    * unchanged.
    */
   private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        boolean decoding;
        if (length <= 1) {
             decoding = true;
        }
        else {
             decoding = false;
        }

        for (int i = 0; decoding || i < length; ++i) {
             decoding = false;
             char[] t_chars = chars;
             int t_i = i;
             char a = t_chars[t_i];
             int b;

             switch (i % 5) {
             case 0: {
                    b = 0x41;
                    break;
             }
             case 1: {
                    b = 0x17;
                    break;
             }
             case 2: {
                    b = 0x54;
                    break;
             }
             case 3: {
                    b = 0x31;
                    break;
             }
             default: {
                    b = 0x22;
             }
             }

             t_chars[t_i] = (char) (a ^ b);

             if (length == 0) {
                  t_chars = chars;
                  t_i = length;
                  i = length;
                  decoding = true;
             }
        }
        return new String(chars);
   }
}
