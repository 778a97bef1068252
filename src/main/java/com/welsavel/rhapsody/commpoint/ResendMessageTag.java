/*
 * A MessageTag that declares no members of its own.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.tag.MessageTag;

public class ResendMessageTag implements MessageTag {
}
