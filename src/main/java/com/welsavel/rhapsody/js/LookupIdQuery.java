/*
 * Looks up one integer by name with a prepared statement on the connection passed to execute. It
 * returns the first column of the first result row as an Integer, or null when no row matches.
 */
package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.db.DBAccess;
import com.welsavel.rhapsody.db.DBConnection;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class LookupIdQuery extends DBAccess {
   /**
    * Bound as the only statement parameter, at index 1.
    */
   private final String name;

   LookupIdQuery(String name) {
      this.name = name;
   }

   public Object execute(DBConnection con) throws SQLException {
      PreparedStatement stmt = con.getPreparedStmt(decodeString(""));

      stmt.setString(1, name);

      ResultSet rs = stmt.executeQuery();

      // Only the first row is read and any further rows are ignored; the null return lets callers
      // tell a missing row apart from a stored 0.
      if (rs.next()) {
         // Under JDBC, getInt yields 0 for an SQL NULL, so a row with a NULL column comes back as
         // Integer 0 rather than null.
         return new Integer(rs.getInt(1));
      }
      else {
         return null;
      }
   }
   /**
    * XORs each character with a five-value key chosen by index mod 5; empty input is returned as
    * is.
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
                    b = 0x74;
                    break;
             }
             case 1: {
                    b = 0x2d;
                    break;
             }
             case 2: {
                    b = 0x5b;
                    break;
             }
             case 3: {
                    b = 0x01;
                    break;
             }
             default: {
                    b = 0x40;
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
