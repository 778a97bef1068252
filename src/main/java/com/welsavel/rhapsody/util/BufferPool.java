/*
 * Recycles 1024-byte arrays through a fixed ring locked on the ring array: getBuffer takes from
 * head or allocates when empty, returnBuffer stores at tail or drops when full, and main exercises
 * both.
 */
package com.welsavel.rhapsody.util;

 public class BufferPool {
    private static final int POOL_SIZE = 1024;
    private static final int BUFFER_SIZE = 1024;

    private static byte[][] pool = new byte[1024][];
   private static int head = 0;
   private static int tail = 0;

  public static byte[] getBuffer()
   {
     synchronized (pool)
     {
       // head equal to tail means empty, so one slot always stays unused and at most 1023 buffers
       // are held.
       if (head != tail)
       {
         byte[] b = pool[head];
         head = (head + 1) % 1024;
         return b;
       }

       return new byte[1024];
     }
   }

  public static void returnBuffer(byte[] buffer)
   {
     synchronized (pool)
     {
       // the pool is full, the buffer is dropped
       if ((tail + 1) % 1024 == head)
       {
         return;
       }
       pool[tail] = buffer;
       tail = (tail + 1) % 1024;
     } }

   public static void main(String[] args)
   {
     for (int i = 0; i < 12345; i++)
     {
       byte[] b = getBuffer();
       if (Math.random() > 0.5D)
         returnBuffer(b);
       if (Configuration.guard != 0) break;
     }
   }
}
