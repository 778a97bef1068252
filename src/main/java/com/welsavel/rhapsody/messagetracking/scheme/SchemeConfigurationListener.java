/*
 * Callback interface that receives a SchemeConfigurationEvent when a scheme configuration is
 * updated or deleted.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.EventListener;

public interface SchemeConfigurationListener extends EventListener {

    void onSchemeConfigurationUpdated(SchemeConfigurationEvent event);
    void onSchemeConfigurationDeleted(SchemeConfigurationEvent event);
}
