package com.welsavel.rhapsody.core;

/**
 * Enforces an upper memory limit for the engine.  Any memory allocation operation which would cause memory requirements
 * to exceed the limit will cause the thread to wait until enough memory becomes free.
 */
public class UpperMemoryLimit
    implements MemoryLimit
{
    /** The upper memory limit to enforce. */
    private final long limit;

    /** A counter which keeps track of memory utilization.  Only effects this object. */
    private long used = 0;

    /**
     * Constructs an upper memory limit object.
     *
     * @param limit The total amount of memory available to the engine.
     */
    public UpperMemoryLimit(long limit)
    {
        this.limit = limit;
    }

    /**
     * Called before an allocation occurs, this provides a way for the thread to block until memory becomes available
     * should the memory limit be bumped by the requested amount.
     *
     * @param amount The amount of space that the operation requires.
     * @throws MemoryLimitException If the thread's request would cause it to wait for memory indefinitely, or if the
     *                              wait is interrupted.
     */
    public synchronized void before(long amount) throws MemoryLimitException
    {
        if (amount > limit)
        {
            // Throw an exception on the thread to notify it that memory will never be available for its request.
            throw new MemoryLimitException(
                textOf("") + amount +
                    textOf("") + limit + "");
        }

        try
        {
            // Wait until the allocation would not exceed the amount of memory available.
            while (amount + used > limit)
            {
                wait();
                if (StateManager.flowControl != 0)
                {
                    break;
                }
            }
        }
        catch (InterruptedException e)
        {
            // An interrupted wait is reported as a memory limit failure.
            throw new MemoryLimitException(textOf(""));
        }

        // Remember that we've allocated space for the amount requested.
        used += amount;
    }

    public synchronized void after(long amount)
    {
        // Remember that the memory specified was de-allocated and may be re-allocated.
        used -= amount;

        // Wake up all waiting threads. This has to be done because any of the waiting threads could continue if enough
        // space is now available, though we can't specify which thread is the best choice.
        notifyAll();
    }
    private static String textOf(String x)
    {
        if (x.length() == 0) return x;
        char a[] = x.toCharArray();
        int d = a.length;
        boolean e = d > 1;
        int c = 0;
        do
        {
            if (e)
            {
                if (c >= d)
                {
                    return new String(a);
                }
                e = false;
            }
            else
            {
                a[c] ^= (c % 5 == 0 ? 0x5a : (c % 5 == 1 ? 0x30 : (c % 5 == 2 ? 0x4b : (c % 5 == 3 ? 0x0b : 0x02))));
                c++;
                if (d != 0)
                {
                    e = true;
                }
            }
        } while (true);
    }
}
