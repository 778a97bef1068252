package com.welsavel.rhapsody.thread;

import com.welsavel.rhapsody.persistence.Message;

/**
 * Implemented by a class that is able to process a message.
 * 
 */
interface MessageProcessor
{
  /**
   * Processes a message.
   * @param details The message details.
   */
  void processMessage(Message details) 
      throws InterruptedException;
}
