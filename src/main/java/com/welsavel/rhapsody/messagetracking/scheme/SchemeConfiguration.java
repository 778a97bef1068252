/*
 * Everything needed to build a tracking scheme: identity, message definitions, per-message
 * configuration lists, timeout and resend limits, response code actions, and one ErrorAction for
 * each error kind. It extends Cloneable and redeclares clone as public so callers can copy a
 * configuration.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.List;

/**
 * Encapsulates the required information needed to create tracking scheme instances
 */
public interface SchemeConfiguration extends Cloneable {

    String getId();

    String getName();

    boolean isReadOnly();

    String getTrackedMessageDefinition();

    String getResponseMessageDefinition();

    List getTrackedMessageConfigurations();

    List getResponseMessageConfigurations();

    boolean isPersistResponseMessages();

    boolean isRouteResponseMessages();

    int getNoResponseTimeout();

    int getMaxTimeoutResends();

    int getMaxResponseCodeActionResends();

    int getDelayBetweenResponseCodeActionResends();

    List getResponseCodeActions();

    ErrorAction getDuplicateResponseAction();

    ErrorAction getLateResponseAction();

    ErrorAction getMaxTimeoutResendsAction();

    ErrorAction getUnrecognizedMessageAction();

    ErrorAction getUnsolicitedResponseAction();

    Object clone();
}
