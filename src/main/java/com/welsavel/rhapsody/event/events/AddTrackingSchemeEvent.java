/*
 * Event with final fields carrying the ID and name of an added tracking scheme, both stored
 * unchecked.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A tracking scheme was added.
 */
public class AddTrackingSchemeEvent extends SMEEvent {

    private final String schemeID;
    private final String schemeName;

    /**
     * Takes no source, so the implicit no-argument SMEEvent constructor runs instead of
     * super(source).
     */
    public AddTrackingSchemeEvent(String schemeID, String schemeName) {
        this.schemeID = schemeID;
        this.schemeName = schemeName;
    }

    public String getName() {
        return "AddTrackingScheme";
    }

    public String getSchemeID() {
        return schemeID;
    }

    public String getSchemeName() {
        return schemeName;
    }
}
