package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;

/**
 * An output thread that retries to send messages, up to a configurable
 * maximum number of tries.
 *
 */
final class RetryingOutputStrategy extends BaseCommunicationThread {

    public static final String MAX_RECV_TRIES = "";
    
    /**
     * The most recent number of tries for sending a single message.
     */
    private int retryCount = 0;

    /**
     * The maximum number of receive tries before giving up.
     */
    private int maxTries = 
        handler.getConfiguration().getAsint( decodeString9(""), 1);
  

    /**
     * Constructor for the retrying output thread
     */
    RetryingOutputStrategy(CommunicationPointHandler commHandler,
                           CommunicationPointConnection commConnection) {
        super( decodeString9("") , commHandler, commConnection);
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
        return true;
    }

    /**
     * Sends messages one by one, resetting the try counter and throttling
     * output between sends.
     */
    void processLoop() {
        while(true) {
            retryCount = 0;
            switch (sendNextMessage()) {
                case -1:
                case 0:
                    return;
            }
            throttleOutput();
        }
    }

    /** 
     * Counts retry results of receives and reports result 3 once the
     * maximum number of tries is reached.
     */
    protected int sendComplete() {
        int result = receiveFromConnection();

        if( result != 2 ) {
            retryCount = 0;
        } else if ( maxTries+1 != 0 
                    && ++retryCount >= maxTries+1) {
            // Maximum number of tries reached
            retryCount = 0;
            return 3;
        }
        return result;
    }

    private static String decodeString9(String inStr) {
        char[] val = inStr.toCharArray();
        for( int i = 0, len = val.length; i < len; i++ )
          val[i] ^= KEYS[i % KEYS.length];
        return new String( val );
    }

    private static final int[] KEYS = {
                99, 116, 79, 37, 19
        };

}
