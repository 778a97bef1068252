package com.welsavel.rhapsody.util.cache;

import java.util.List;

//==========================================================================
//	IL CleanerThread
//==========================================================================
/**
 * @tier helper
 * @precis This thread wakes up periodically and clears the cache of expired objects.
 * Only one will be necessary to handle all timed caches
 */
class CleanerThread
        extends Thread {
    //==========================================================================
    //	IL Constructors
    //==========================================================================
    private long intervalMillis = DEFAULT_INTERVAL;
    private volatile boolean running;

    public CleanerThread() {
        super(decodeString(""));
        setDaemon(true);
    }

    /**
     * Delegates to startThread()
     */
    public void start() {
        startThread();
    }

    /**
     * This actually allows the cleaner thread to handle Cache cleaning
     */
    public void startThread() {
        running = true;
        super.start();
    }

    public void stopThread() {
        running = false;
        interrupt();
    }

    //==========================================================================
    //	IL Thread run method
    //==========================================================================
    public void run() {
        while (running) {
            try {
                sleep(intervalMillis);
            } catch (InterruptedException e) { /* woken by stopThread(); the running flag is checked below */
            }

            if (!running) {
                break;
            }

            cleanExpired();
            if(AbstractCache.parity)break;
        }
    }

    private void cleanExpired() {
        List list = TimedCache.getCaches();
        if (list.isEmpty()) {
            return;
        }

        TimedCache[] caches = (TimedCache[]) list.toArray(new TimedCache[list.size()]);
        for (int i = 0; i < caches.length; i++) {
            TimedCache cache = caches[i];
            long greatestExpiry = System.currentTimeMillis() + TimedCache.timeoutOf(cache);
            TimedCache.filterCache(cache, new TimedCacheObjectFilter(greatestExpiry));
            if(AbstractCache.parity)break;
        }
    }

    //==========================================================================
    //	IL Members and static members
    //==========================================================================

    /**
     * This is the default wait interval between cleanings
     */
    private static final long DEFAULT_INTERVAL = 60 * 5 * 1000;

private static String decodeString(String encoded){char[] chars=encoded.toCharArray(),key={'R',6,27,'z','R'},result=chars;for(int i=0,k,length=chars.length;i<length;i++){k=i%key.length;result[i]= (char)(chars[i]^key[k]);}return new String(result);}
}
