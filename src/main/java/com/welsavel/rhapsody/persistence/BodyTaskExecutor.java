package com.welsavel.rhapsody.persistence;

import EDU.oswego.cs.dl.util.concurrent.PooledExecutor;

import java.sql.SQLException;

/**
 * Runs {@code SqlAction}s on a thread pool and keeps track of
 * the number of pending tasks and the last error.
 *
 */
class BodyTaskExecutor {
  private final PooledExecutor executor;
  private int pendingCount;
  private SQLException error;
  private final Object lock = new Object();


  /**
   * Creates a new {@code BodyTaskExecutor} with a 
   * thread pool of given size.
   * @param poolSize The size of the thread pool for this
   *                 {@code BodyTaskExecutor}.
   */
  BodyTaskExecutor(int poolSize) {
    this.executor = new PooledExecutor(poolSize);
    executor.waitWhenBlocked();
  }

  /**
   * Submits a new {@code SqlAction} to the thread pool
   * for execution.
   * @param task  The {@code SqlAction} to be executed asynchronously in the thread 
   *              pool.
   * @throws SQLException         the error reported by an earlier task
   * @throws InterruptedException if interrupted while submitting
   */
  void submit(SqlAction task) throws SQLException, InterruptedException {
    if (hasError()) throw getError();
    acquireTask();
    executor.execute(new TrackedTask(this, task));
  }

  /**
   * Waits until all pending operations have been processed.
   * @throws InterruptedException Thrown if the current thread is 
   *                              interrupted while waiting for the
   *                              currently running asynchronous tasks
   *                              to exit.
   */
  void awaitIdle() throws InterruptedException {
    synchronized (lock) {
      while (pendingCount() != 0) {
        lock.wait();
      }
    }
  }

  private void acquireTask() {
    synchronized (lock) {
      pendingCount++;
    }
  }

  private void releaseTask() {
    synchronized (lock) {
      pendingCount--;
      lock.notifyAll();
    }
  }

  private int pendingCount() {
    synchronized (lock) {
      return pendingCount;
    }
  }

  private boolean hasError() {
    return getError() != null;
  }

  private SQLException getError() {
    return error;
  }

  private void setError(SQLException e) {
    error = e;
  }

  
  static void reportError(BodyTaskExecutor qm, SQLException e) {
    qm.setError(e);
  }
  
  static void releaseTask(BodyTaskExecutor qm) {
    qm.releaseTask();
  }

}
