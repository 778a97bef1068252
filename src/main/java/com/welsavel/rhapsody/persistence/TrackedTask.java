/*
 * Wraps an SqlAction for BodyTaskExecutor's pool. An SQLException is recorded as the executor's
 * error, and the pending count is released in a finally block, even on other exceptions, so
 * awaitIdle can return.
 */
package com.welsavel.rhapsody.persistence;

import java.sql.SQLException;

class TrackedTask implements Runnable {
  private final BodyTaskExecutor executor;
  private final SqlAction task;

  TrackedTask(BodyTaskExecutor executor, SqlAction task) {
     this.executor = executor;
     this.task = task;
  }

  public void run() {
    try {
      task.execute();
    } catch (SQLException sqle) {
      BodyTaskExecutor.reportError(executor, sqle);
    } finally {
      BodyTaskExecutor.releaseTask(executor);
    }
  }
}
