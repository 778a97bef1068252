/*
 * Copies a DataTruncation into a new one that also remembers the DebugStatement or DebugConnection
 * whose operation failed. Each public constructor first runs the private one to copy the
 * truncation details and keep the original as cause, then sets one of the two owner fields,
 * leaving the other null.
 */
package com.welsavel.rhapsody.db.debug;

import java.sql.DataTruncation;

/**
 * DataTruncation subclass that implements DebuggableSQLException, giving
 * access to the Statement or Connection whose operation was truncated.
 */
public class DebugDataTruncation
    extends DataTruncation
    implements DebuggableSQLException {
  private DebugStatement failedStatement;
  private DebugConnection failedConnection;

  public DebugDataTruncation(DataTruncation exception,
                             DebugStatement statement) {
    this(exception);
    this.failedStatement = statement;
  }

  public DebugDataTruncation(DataTruncation exception,
                             DebugConnection connection) {
    this(exception);
    this.failedConnection = connection;
  }

  private DebugDataTruncation(DataTruncation exception) {
    super(exception.getIndex(), exception.getParameter(), exception.getRead(),
          exception.getDataSize(), exception.getTransferSize(), exception);
    // Carries over the original's warning chain, which copying the truncation fields alone would
    // drop.
    setNextWarning(exception.getNextWarning());
  }

  public DebugStatement getFailedStatement() {
    return failedStatement;
  }

  public DebugConnection getFailedConnection() {
    return failedConnection;
  }
}
