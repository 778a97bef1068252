package com.welsavel.rhapsody.persistence.tag;

import java.io.Externalizable;

/**
 * A message tag which is written and read back with the message it is placed on.
 * Implementations need a public no-argument constructor.
 */
public interface PersistentMessageTag extends MessageTag, Externalizable
{
}
