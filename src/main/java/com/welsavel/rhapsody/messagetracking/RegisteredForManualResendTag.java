/*
 * Marker tag with no state; a message is recognised only by the tag's type.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.tag.MessageTag;

public class RegisteredForManualResendTag
    implements MessageTag
{
}
