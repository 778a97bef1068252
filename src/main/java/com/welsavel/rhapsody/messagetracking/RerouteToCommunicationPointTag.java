package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.tag.MessageTag;

/**
 * When a processor sets this tag on a message the message tracking manager or error queue processor will move the
 * message to the queue that available communication point listens on, and let it decide which of the possibile communication
 * points should resend the message.
 * </p>
 * If the message should be resent to the <b>same communiction point</b>, then a <code>RegisteredForAutomaticResendTag</code>
 * should be used instead.
 */
public class RerouteToCommunicationPointTag
    implements MessageTag
{

}
