package com.welsavel.rhapsody.thread;

import com.welsavel.rhapsody.persistence.Message;

/**
 * Callback interface used by WorkerThread.
 * 
 */
interface WorkerCallback
{
  /**
   * Get the next available message from any of the registered queues. This
   * method must block when no messages are available.
   * 
   * @param thread The thread requesting the message. Callbacks are being used
   *                for shared resources between threads.
   * @return The next available message. Null indicates a shutdown.
   */
  Message getNextMessage(Thread thread) 
      throws InterruptedException;

  /**
   * Indicate that the specified thread has been registered and will be doing
   * some work.
   * @param thread The worker thread.
   */
  void registerWorkerThread(Thread thread);

  /**
   * Indicate that the specified thread is about to leave.
   * @param thread The worker thread about to leave.
   */
  void unregisterWorkerThread(Thread thread);

}
