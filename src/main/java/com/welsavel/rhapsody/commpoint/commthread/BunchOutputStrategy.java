package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;

/**
 * A thread in which all messages for a particular connection are 
 * grouped into a bunch and sent as a single unit.
 *
 */
final class BunchOutputStrategy extends BaseCommunicationThread {

    /**
     * Constructor for the bunch-of-messages output thread
     */
    BunchOutputStrategy(CommunicationPointHandler commHandler,
                        CommunicationPointConnection commConnection) {
        super( decodeString10("") , commHandler, commConnection);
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
     * Preprocess and send as many messages in a bunch as possible.
     */
    void processLoop() {
        while( sendNextMessage() > 0 ) {
            throttleOutput();
            if( OutInCommunicationStrategy.stopAfterFirst )
                break;
        }
    }

    /**
     * Allows sending of multiple messages in a bunch.
     */
    protected boolean canSendBunch() {
        return true;
    }

    /**
     * Decodes an obfuscated string literal.
     */
    private static String decodeString10(String inStr) {
        char[] val = inStr.toCharArray();
        for( int i = 0, len = val.length; i < len; i++ )
          val[i] ^= KEYS[i % KEYS.length];
        return new String( val );
    }

    private static final int[] KEYS = {
                27, 41, 44, 122, 10
        };


}
