/*
 * Event with final fields carrying the ID and name of a removed tracking scheme, both kept
 * unchecked.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A tracking scheme was removed.
 */
public class RemoveTrackingSchemeEvent extends SMEEvent {

    private final String schemeID;
    private final String schemeName;

    /**
     * No source argument: the implicit no-argument SMEEvent constructor runs before the fields are
     * set.
     */
    public RemoveTrackingSchemeEvent(String schemeID, String schemeName) {
        this.schemeID = schemeID;
        this.schemeName = schemeName;
    }

    public String getName() {
        return "RemoveTrackingScheme";
    }

    public String getSchemeID() {
        return schemeID;
    }

    public String getSchemeName() {
        return schemeName;
    }
}
