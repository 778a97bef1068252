/*
 * Looks up the real ID stored for one database ID, using the SQL that the owning ID map supplies
 * with the ID bound to its first parameter. It returns the first column of the first row, or null
 * when no row matches.
 */
package com.welsavel.rhapsody.db;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

class RealIDQuery extends DBAccess {
  private final int databaseId;
  private final BaseDatabaseIDMap idMap;

  RealIDQuery(BaseDatabaseIDMap map, int id) {
    super();
    this.idMap = map;
    this.databaseId = id;
  }

  public Object execute(DBConnection connection)
    throws SQLException  {
    PreparedStatement pst =
      connection.getPreparedStmt(idMap.getSelectRealIDStatement());

    pst.setInt(1, databaseId);

    ResultSet res = pst.executeQuery();

    try {
      if (res.next())
        return res.getString(1);
      else
        return null;
    }
    finally {
      res.close();
    }
  }
}
