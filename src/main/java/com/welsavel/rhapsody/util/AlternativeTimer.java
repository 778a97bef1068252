/*
 * Schedules Runnables to run at a Date or after a delay, once or repeatedly with a period, with
 * separate fixed-rate variants; each call returns an AlternativeTimerTask handle, and cancel acts
 * on the timer as a whole.
 */
package com.welsavel.rhapsody.util;

import java.util.Date;

 public abstract interface AlternativeTimer {
   public abstract AlternativeTimerTask schedule(Runnable task, Date time, long period);
   public abstract AlternativeTimerTask schedule(Runnable task, Date time);
   public abstract AlternativeTimerTask scheduleAtFixedRate(Runnable task, Date firstTime, long period);
   public abstract AlternativeTimerTask schedule(Runnable task, long delay, long period);
   public abstract AlternativeTimerTask schedule(Runnable task, long delay);
   public abstract AlternativeTimerTask scheduleAtFixedRate(Runnable task, long delay, long period);
   public abstract void cancel();
}
