package com.welsavel.rhapsody.persistence;

import com.welsavel.rhapsody.db.DBConnection;
import com.welsavel.rhapsody.db.DBManager;

import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * Deletes one archive record selected by the archive cleanup, by its id.
 */
class PurgeRecordTask implements SqlAction
{
  /** The delete statement; its text is kept hidden like its siblings' statements. */
  private static final String DELETE_STATEMENT = "";

  private final long id;

  PurgeRecordTask(final ArchiveCleanupTask owner, final long id)
  {
    this.id = id;
  }

  public void execute() throws SQLException
  {
    final DBConnection conn = DBManager.getInstance().getConnection();

    try {
      final PreparedStatement stmt = conn.getPreparedStmt(DELETE_STATEMENT);
      stmt.setLong(1, id);
      stmt.executeUpdate();

      // Commit transaction if auto-commit mode not enabled
      if(!conn.getAutoCommit()) {
        conn.commit();
      }
    }
    finally {
      DBManager.getInstance().releaseConnection(conn);
    }
  }
}
