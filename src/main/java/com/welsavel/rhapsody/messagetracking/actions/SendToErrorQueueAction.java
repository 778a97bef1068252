/*
 * Marks a tracked message as an error, and for a SentEvent also moves a copy of it to the error
 * queue. For any other event type, perform only tags the event's own message with a
 * SendToErrorMessageTag carrying the describeError text and sets its error flag; nothing is stored
 * or queued. For a SentEvent it works on the object returned by copy() at construction. It assigns
 * that object an ID, tags it not routable, flags and records the error, audits the re-route,
 * replaces the destination, updates the store and adds it to the error queue. describeError picks
 * the error text from the event's runtime type.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.commpoint.NotRoutableMessageTag;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.messagetracking.SendToErrorMessageTag;
import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingEvent;
import com.welsavel.rhapsody.messagetracking.events.DuplicateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.LateResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.ResponseEvent;
import com.welsavel.rhapsody.messagetracking.events.SentEvent;
import com.welsavel.rhapsody.messagetracking.events.UnrecognizedRegisteredEvent;
import com.welsavel.rhapsody.messagetracking.events.UnsolicitedResponseEvent;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessagePersister;
import com.welsavel.rhapsody.queue.MessageQueueHolder;

public class SendToErrorQueueAction implements TrackingAction
{

    private final TrackingEvent event;
    private final MessageQueueHolder queueHolder;
    private final MessagePersister persister;
    /**
     * Used only on the SentEvent path; the other path changes event.getMessage() directly.
     */
    private final Message message;



    public SendToErrorQueueAction(final TrackingEvent event, final MessagePersister persister,
                                  final MessageQueueHolder queueHolder)
    {
        this.event = event;
        this.message = event.getMessage().copy();
        this.persister = persister;
        this.queueHolder = queueHolder;
    }

    public void perform(final TrackingActionContext context) throws TrackingActionFailedException
    {
        if (!(this.event instanceof SentEvent))
        {
            // Here the event's message itself is changed, not the copy, and the method returns
            // before any store update or queueing.
            final Message message = this.event.getMessage();
            message.putMessageTag(new SendToErrorMessageTag(this.describeError(this.event)));
            message.setError(true);
            return;
        }
        final Message message = this.message;
        this.persister.assignMessageID(message);
        // This path tags with NotRoutableMessageTag rather than SendToErrorMessageTag, and it also
        // adds the error text to the message's errors.
        message.putMessageTag(new NotRoutableMessageTag());
        message.setError(true);
        message.addError(this.describeError(this.event));
        message.auditMessageReRouted(message.getDestination(), message.getRoute(), decryptString(""), true);
        // Saved before setDestination overwrites it, so the old destination is the one the message
        // had when the action ran.
        message.setOldDestination(message.getDestination());
        message.setDestination(decryptString(""));
        try
        {
            // The store update comes first, so a DBClosedException skips the error-queue add. Both
            // failures, interruption included, surface as TrackingActionFailedException, because
            // perform does not declare InterruptedException.
            this.persister.updateMessageInStore(message);
            this.queueHolder.getErrorQueue().addMessage(message);
        }
        catch (DBClosedException e)
        {
            throw new TrackingActionFailedException(decryptString(""), e);
        }
        catch (InterruptedException e)
        {
            throw new TrackingActionFailedException(decryptString(""), e);
        }
    }

    /**
     * The tests run in order and the first match wins, so an event that matches several instanceof
     * checks gets the earliest branch's text. Only the ResponseEvent branch adds data from the
     * event itself.
     */
    private String describeError(final TrackingEvent event)
    {
        if (event instanceof SentEvent)
        {
            return decryptString("");
        }
        if (event instanceof UnrecognizedRegisteredEvent)
        {
            return decryptString("");
        }
        if (event instanceof DuplicateResponseEvent)
        {
            return decryptString("");
        }
        if (event instanceof LateResponseEvent)
        {
            return decryptString("");
        }
        if (event instanceof UnsolicitedResponseEvent)
        {
            return decryptString("");
        }
        if (event instanceof ResponseEvent)
        {
            final ResponseEvent responseEvent = (ResponseEvent) event;
            // The response code is placed between two fixed texts; string concatenation writes a
            // null code as "null".
            final String responseCode = responseEvent.getResponseMessageInfo().getResponseCode();
            return decryptString("") + responseCode + decryptString("");
        }
        // Fallback for any event type not matched above.
        return decryptString("");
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
            // XOR with five constants cycled by index modulo 5; running the transform twice gives
            // back the input.
            charArray[i] = (char)(((i % 5 != 0) ? ((i % 5 != 1) ? ((i % 5 != 2) ? ((i % 5 != 3) ? 119 : 107) : 21) : 5) : 106) ^ charArray[i]);
            ++i;
            if (length != 0) {
                checkEnd = 1;
            }
        }
    }
}
