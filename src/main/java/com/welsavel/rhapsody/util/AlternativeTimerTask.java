/*
 * Handle for a scheduled task; cancel reports its result as a boolean.
 */
package com.welsavel.rhapsody.util;

 public abstract interface AlternativeTimerTask {
   public abstract boolean cancel();
}
