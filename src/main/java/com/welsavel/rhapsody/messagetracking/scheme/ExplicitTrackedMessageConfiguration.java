/*
 * Extends tracked message configuration with an explicit set of tracked messages, set and read as
 * an Iterator.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.Iterator;

public interface ExplicitTrackedMessageConfiguration extends TrackedMessageConfiguration {

    void setTrackedMessages(Iterator trackedMessages);
    Iterator getTrackedMessages();
}
