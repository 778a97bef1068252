package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;

/**
 * Throttled strategy that receives messages from a connection.
 */
final class ThrottledInputStrategy extends BaseCommunicationThread {

    /**
     * Constructor for ThrottledInputStrategy.
     */
    ThrottledInputStrategy(CommunicationPointHandler commHandler,
                           CommunicationPointConnection commConnection) {
        super( decodeString8("") , commHandler, commConnection);
    }

    /**
     * Returns true if this output strategy needs to queue messages to send.
     * @return boolean  
     */
    boolean needsOutputQueue() {
        return false;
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
        while( receiveFromConnection() > 0 ) {
            throttleInput();
            if( OutInCommunicationStrategy.stopAfterFirst )
                break;
        }
    }

    private static String decodeString8(String inStr) {
        char[] val = inStr.toCharArray();
        for( int i = 0, len = val.length; i < len; i++ )
          val[i] ^= KEYS[i % KEYS.length];
        return new String( val );
    }

    private static final int[] KEYS = {
                97, 73, 22, 36, 13
        };

}
