/*
 * Routes a tracked message to a named error destination. The constructor keeps the object returned
 * by copy() on the event's message, and perform works only on that object. It gives the object a
 * message ID, records a re-route audit entry, saves the old destination and switches the
 * destination. It then updates the message store and adds the object to the error destination's
 * queue. A closed database or an interruption during those last two steps is reported as
 * TrackingActionFailedException.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingEvent;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessagePersister;
import com.welsavel.rhapsody.queue.MessageQueueHolder;
import com.welsavel.rhapsody.util.NestedException;

/**
 * Re-routes a copy of the tracked message to the given error destination and adds it to that
 * destination's queue.
 */
public class SendToErrorDestinationAction implements TrackingAction
{

    private final TrackingEvent event;
    /**
     * Object returned by copy() at construction; every change in perform goes through this field,
     * never through event.getMessage().
     */
    private final Message message;
    private final MessagePersister persister;
    private final MessageQueueHolder queueHolder;
    /**
     * Used both as the new destination and as the key for the queue lookup in perform.
     */
    private final String errorDestination;


    public SendToErrorDestinationAction(final TrackingEvent event, final MessagePersister persister,
                                        final MessageQueueHolder queueHolder, final String errorDestination)
    {
        this.event = event;
        this.persister = persister;
        this.queueHolder = queueHolder;
        this.errorDestination = errorDestination;
        this.message = event.getMessage().copy();
    }

    public void perform(final TrackingActionContext context) throws TrackingActionFailedException, InterruptedException
    {
        final boolean controlFlag = TrackingActionFailedException.controlFlag;
        final Message message = this.message;
        // The ID is assigned before the store update and the enqueue, which both receive this same
        // object.
        this.persister.assignMessageID(this.message);
        // The audit entry is written while getDestination still returns the original destination;
        // after the next two lines it returns the error destination.
        message.auditMessageReRouted(message.getDestination(), message.getRoute(), this.errorDestination, true);
        // Must run before setDestination, or the saved old destination would already be the error
        // destination.
        message.setOldDestination(message.getDestination());
        message.setDestination(this.errorDestination);
        try
        {
            // The store is updated before queueing, so if it throws DBClosedException, addMessage
            // is never reached and the message is not queued.
            this.persister.updateMessageInStore(this.message);
            this.queueHolder.getQueue(this.errorDestination).addMessage(this.message);
        }
        catch (DBClosedException e)
        {
            throw new TrackingActionFailedException(decryptString(""), e);
        }
        catch (InterruptedException e)
        {
            // An interruption here is wrapped rather than propagated, although perform declares
            // InterruptedException.
            throw new TrackingActionFailedException(decryptString(""), e);
        }
        if (NestedException.flagToggleEnabled)
        {
            TrackingActionFailedException.controlFlag = !controlFlag;
        }
    }

    // Decodes an obfuscated string literal.
    private static String decryptString(final String s) {
        if (s.length() == 0) return s;
        final char[] charArray = s.toCharArray();
        final int length = charArray.length;
        int checkEnd = (length <= 1) ? 0 : 1;
        int i = 0;
        while (true) {
            while (checkEnd != 0) {
                if (i >= length) {
                    return new String(charArray);
                }
                checkEnd = 0;
            }
            // Each character is XORed with one of five constants chosen by its index modulo 5, so
            // the pattern repeats every five characters, and applying the same transform twice
            // gives back the input.
            charArray[i] = (char)(((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 67 : 52) : 99) : 29) : 23) ^ charArray[i]);
            ++i;
            if (length != 0) {
                checkEnd = 1;
            }
        }
    }
}
