package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;

/**
 * A strategy that alternates between receiving a message from a connection
 * and sending the next queued message.
 */
final class InputStrategy extends BaseCommunicationThread {

    /**
     * Constructor for InputStrategy.
     */
    InputStrategy(CommunicationPointHandler commHandler,
                  CommunicationPointConnection commConnection) {
        super(decodeString7(""), commHandler, commConnection);
    }

    /**
     * Returns true if this output strategy needs to queue messages to send.
     * @return boolean  
     */
    boolean needsOutputQueue() {
        return true;
    }

    /**
     * Returns true if appropriate message properties should be copied when
     * queuing messages.
     * @return boolean  
     */
    boolean shouldCopyProperties() {
        return false;
    }

    /**
     * Prime the thread and run.
     */
    void processLoop() {
        while (true) {
            switch (receiveFromConnection()) {
            case -1:
                return;
            case 0:
                return;
            }
            switch (sendNextMessage()) {
            case -1:
                return;
            case 0:
                handler.logWarn(internalThread.getName()
                                + decodeString7(""));
                return;
            }
            throttleInput();
        }
    }

    private static String decodeString7(String inStr) {
        char[] val = inStr.toCharArray();
        for( int i = 0, len = val.length; i < len; i++ )
          val[i] ^= KEYS[i % KEYS.length];
        return new String( val );
    }

    private static final int[] KEYS = {
            121 , 63 , 63 , 52 , 15
    };

}
