/*
 * Event holding a single user name in a final field, stored unchecked and only read back by
 * getUserName.
 */
package com.welsavel.rhapsody.event.events;

import com.welsavel.rhapsody.event.SMEEvent;

/**
 * A new licence was loaded.
 */
public class UpdateLicenseEvent extends SMEEvent {

    private final String userName;

    public UpdateLicenseEvent(Object source, String userName) {
        super(source);
        this.userName = userName;
    }

    public String getName() {
        return "UpdateLicense";
    }

    public String getUserName() {
        return userName;
    }
}
