/*
 * Runs the engine's stop call off the caller's thread for EmbeddedManager.shutdown, which waits on
 * it for a bounded time. It looks up a no-argument engine method by reflection and reads its
 * Boolean result as "stopped". It then writes the inverse into the manager's running flag.
 * Failures are logged, not thrown, because nothing above run() could catch them.
 */
package com.welsavel.rhapsody.embedded;

import java.lang.reflect.Method;

class ShutdownThread
extends Thread {
    /**
     * The manager whose engine, flag and logger this thread reaches only through its static
     * accessors.
     */
    private final EmbeddedManager manager;
    
    ShutdownThread(EmbeddedManager embeddedManager) {
        this.manager = embeddedManager;
    }
    
    public final void run() {
        try {
            Class<?>[] clazzArray = new Class[]{};
            Method method = EmbeddedManager.getEngine(this.manager).getClass().getMethod(ShutdownThread.decodeString(""), clazzArray);
            Object[] objectArray = new Object[]{};
            Object o = method.invoke(EmbeddedManager.getEngine(this.manager), objectArray);
            boolean stopped = (Boolean)o;
            // A true result sets running to false; a false result leaves the engine marked as
            // running.
            EmbeddedManager.setRunning(this.manager, !stopped);
            if (EmbeddedManager.isRunning(this.manager)) return;
            EmbeddedManager.getLogger(this.manager).error(ShutdownThread.decodeString(""));
        }
        catch (Throwable throwable) {
            EmbeddedManager.getLogger(this.manager).error(ShutdownThread.decodeString(""), throwable);
        }
    }
    
    // XORs every character with a key that repeats every five positions.
    private static String decodeString(String x) {
        // Empty input comes back unchanged, since the do-while would otherwise read index 0.
        if (x.length() == 0) return x;
        char[] chars = x.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int mask;
            // Index 3 gives mask 29; index 5 wraps to 5 % 5 = 0 and mask 94.
            switch (index % 5) {
                case 0:
                    mask = 94;
                    break;
                case 1:
                    mask = 15;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 29;
                    break;
                default:
                    mask = 11;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
