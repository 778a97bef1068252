/*
 * Turns each IndexedStatement into a copy bound to a database connection, as this Transformer's
 * only work. When the walker reports several databases, the statement's own database name picks
 * the connection through the walker, and a null or empty name falls back to the walker's main
 * connection; otherwise the main connection is used for every statement.
 */
package com.welsavel.rhapsody.dbutil;

import com.welsavel.rhapsody.util.Transformer;

import java.sql.SQLException;

class StatementDuplicator implements Transformer {

  private final AbstractSQLTreeWalker walker;

  StatementDuplicator(AbstractSQLTreeWalker walker) throws SQLException{
  this.walker = walker;

  }

  public Object transform(Object statementObj) throws SQLException{

      // A null element maps to null instead of failing on the cast.
      if(statementObj == null) return null;

      DatabaseConnection statementConnection = null;

      if(walker.multipleDBs()){
        String db = ((IndexedStatement)statementObj).getDatabase();

        if((db == null) || (db.length() == 0) ){
          statementConnection = walker.mainDBConnection;

        } else {
        statementConnection = walker.getDBConnection(db);

        // An unknown database name stops the copy with an SQLException that ends with that name.
        if (statementConnection == null) throw new SQLException(
                  decryptString("")
                      + db);
        }

      } else {
      statementConnection = walker.mainDBConnection;
      }

      return ((IndexedStatement)statementObj).duplicate(statementConnection);
      }

private static String decryptString(String d){
  if (d.length() == 0) return d;
  char[] c=d.toCharArray();
  int l=c.length;
  int b1=0;

  do {
    int key;
    switch (b1 % 5) {
      case 0: key = 1; break;
      case 1: key = 109; break;
      case 2: key = 76; break;
      case 3: key = 45; break;
      default: key = 39; break;
    }
    c[b1]^=key;
    b1++;
  } while (b1<l);

  return new String(c);
}
}
