package com.welsavel.rhapsody.db.debug;

/**
 * DebuggableSQLException is the interface SQLException subclasses implement to
 * provide access to the DebugConnection and DebugStatement that was the
 * source of a SQLException.
 */
public interface DebuggableSQLException {
  DebugConnection getFailedConnection();
  DebugStatement getFailedStatement();
}
