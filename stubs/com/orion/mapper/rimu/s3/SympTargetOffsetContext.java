package com.orion.mapper.rimu.s3;

import com.orion.welsavel3.MessageElement;

/**
 * Stand-in for the mapping library's SympTargetOffsetContext (an outside library of
 * the program's maker that no registry serves). Called members only.
 *
 * A parsed message ({@link MessageElement}) as the target of a mapping: as its
 * source view, and a repeat asked for one past the last is appended.
 */
public class SympTargetOffsetContext extends SympOffsetContext {

    public SympTargetOffsetContext(MessageElement element) {
        super(element, true);
    }
}
