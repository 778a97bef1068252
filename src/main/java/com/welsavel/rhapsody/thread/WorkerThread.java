package com.welsavel.rhapsody.thread;

import com.welsavel.rhapsody.persistence.Message;

/**
 * This class is used as the basis of a thread used to process certain types of
 * message. This thread will request work from the engine when it becomes
 * available.
 * 
 */
final class WorkerThread extends Thread
{
    /**
     * Reference to the thread manager.
     */
    private final WorkerCallback callback;

    /**
     * Reference to the message processor.
     */
    private final MessageProcessor processor;

    /**
     * Used to flag that the thread is active.
     */
    private volatile boolean running;

    /**
     * Creates a worker thread named after its numeric id.
     * 
     * @param id The numeric id of the thread.
     * @param callback The callback the thread requests its work from.
     * @param processor The processor that handles each message.
     */
    WorkerThread(int id, WorkerCallback callback, MessageProcessor processor)
    {
        super(decode("") + id);
        assert callback!= null;
        assert processor != null;

        this.callback = callback;
        this.processor = processor;

        // Set the priority of this thread to very low. This should help reduce
        // the effect of this thread on the other requestor threads.
        setPriority(Thread.MIN_PRIORITY);

        // The thread is now ready for use.
        running = true;
    }

    /**
     * Register this thread with its callback.
     *  
     */
    void register()
    {
        callback.registerWorkerThread(this);
    }

    /**
     * Attempt to stop the thread from executing.
     */
    void halt()
    {
        running = false;
        interrupt();
    }

    /**
     * This method handles all of the processing associated with the thread. It
     * keeps requesting and processing messages until it is stopped.
     */
    public void run()
    {
        Message nextDetails;
        try
        {
            while (running)
            {
                // Get more work.
                nextDetails = callback.getNextMessage(this);

                // Anything to do ?
                if (nextDetails != null)
                {
                    // OK, lets go get it.
                    processor.processMessage(nextDetails);
                }
            }
        }
        catch (InterruptedException e)
        {
            // We will terminate now.
        }
        finally
        {
            // Make sure arrangements are made to replace this thread.
            callback.unregisterWorkerThread(this);
        }
    }

    /**
     * Decodes an obfuscated string constant.
     */
    private static String decode(String s)
    {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++)
        {
            int key;
            switch (i % 5)
            {
                case 0:
                    key = 51;
                    break;
                case 1:
                    key = 47;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 13;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
