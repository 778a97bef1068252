package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.tag.MessageTag;

/**
 * Message tag indicating that the message will not route
 */
public class NotRoutableMessageTag implements MessageTag {

}
