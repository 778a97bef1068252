/*
 * Event with final fields carrying the ID and name of a changed tracking scheme, both stored
 * unchecked.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A tracking scheme was changed.
 */
public class UpdateTrackingSchemeEvent extends SMEEvent {

    private final String schemeID;
    private final String schemeName;

    /**
     * No source argument, so the implicit no-argument SMEEvent constructor runs first.
     */
    public UpdateTrackingSchemeEvent(String schemeID, String schemeName) {
        this.schemeID = schemeID;
        this.schemeName = schemeName;
    }

    public String getName() {
        return "UpdateTrackingScheme";
    }

    public String getSchemeID() {
        return schemeID;
    }

    public String getSchemeName() {
        return schemeName;
    }
}
