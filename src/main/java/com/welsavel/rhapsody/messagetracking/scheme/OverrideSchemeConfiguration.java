/*
 * Layers per-field overrides on top of another SchemeConfiguration. Until its setter is called,
 * each overridable setting reads from the base configuration; after that it reads the value stored
 * in the BaseSchemeConfiguration superclass. A boolean array, indexed by the flag constants,
 * records which settings have been set. Read-only state, message definitions and message
 * configuration lists have no override and always come from the base. The base is held by
 * reference, so settings that have not been set follow later changes to it.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class OverrideSchemeConfiguration extends BaseSchemeConfiguration {

    private final SchemeConfiguration baseConfiguration;
    private final boolean[] overriddenFlags;
    private final Map overriddenValues;

    /**
     * Indices into overriddenFlags, one for each overridable setting; a setter and its getter must
     * use the same index.
     */
    private static final int PERSIST_RESPONSE_MESSAGES_FLAG = 0;
    private static final int ROUTE_RESPONSE_MESSAGES_FLAG = 1;
    private static final int NO_RESPONSE_TIMEOUT_FLAG = 2;
    private static final int MAX_TIMEOUT_RESENDS_FLAG = 3;
    private static final int MAX_RESPONSE_CODE_ACTION_RESENDS_FLAG = 4;
    private static final int DELAY_BETWEEN_RESPONSE_CODE_ACTION_RESENDS_FLAG = 5;
    private static final int RESPONSE_CODE_ACTIONS_FLAG = 6;
    private static final int DUPLICATE_RESPONSE_ACTION_FLAG = 7;
    private static final int LATE_RESPONSE_ACTION_FLAG = 8;
    private static final int MAX_TIMEOUT_RESENDS_ACTION_FLAG = 9;
    private static final int UNRECOGNIZED_MESSAGE_ACTION_FLAG = 10;
    private static final int UNSOLICITED_RESPONSE_ACTION_FLAG = 11;
    private static final int RESERVED_FLAG = 12;
    /**
     * Length of overriddenFlags; it must stay greater than every index above, or the setter for
     * the extra index would throw ArrayIndexOutOfBoundsException.
     */
    private static final int FLAG_COUNT = 13;

    /**
     * All flags start false, so every overridable getter reads through to the base. The id and
     * name are copied from the base once, here.
     */
    public OverrideSchemeConfiguration(SchemeConfiguration baseConfiguration) {
        super(baseConfiguration.getId(), baseConfiguration.getName());

        this.baseConfiguration = baseConfiguration;
        this.overriddenFlags = new boolean[FLAG_COUNT];
        this.overriddenValues = new HashMap();
    }

    /**
     * Used by clone. The base is cloned rather than shared, and the flag array is copied so the
     * copy's overrides change independently. The value map is a new HashMap holding the same
     * entries.
     */
    private OverrideSchemeConfiguration(OverrideSchemeConfiguration original) {
        super(original);

        this.baseConfiguration = (SchemeConfiguration)(original.baseConfiguration.clone());
        this.overriddenFlags = new boolean[FLAG_COUNT];

        // Copy flag state
        System.arraycopy(original.overriddenFlags, 0, this.overriddenFlags, 0, original.overriddenFlags.length);

        // Shallow copy overridden values
        this.overriddenValues = new HashMap(original.overriddenValues);
    }

    public Object clone() {
        return new OverrideSchemeConfiguration(this);
    }

    /**
     * Does nothing, because isReadOnly reports the base's state; read-only status cannot be set on
     * the override itself.
     */
    public void setReadOnly(boolean readOnly) {
        // Read-only state is taken from the base configuration
    }

    public boolean isReadOnly() {
        return this.baseConfiguration.isReadOnly();
    }

    /**
     * Definitions and message configuration lists have no override flag and are always delegated
     * to the base.
     */
    public String getTrackedMessageDefinition() {
        return this.baseConfiguration.getTrackedMessageDefinition();
    }

    public String getResponseMessageDefinition() {
        return this.baseConfiguration.getResponseMessageDefinition();
    }

    public List getTrackedMessageConfigurations() {
        return this.baseConfiguration.getTrackedMessageConfigurations();
    }

    public List getResponseMessageConfigurations() {
        return this.baseConfiguration.getResponseMessageConfigurations();
    }

    /**
     * Every setter sets its flag before storing the value in the superclass. The flag therefore
     * stays set even if the superclass setter throws, and nothing ever clears it.
     */
    public void setPersistResponseMessages(boolean persistResponseMessages) {
        this.overriddenFlags[PERSIST_RESPONSE_MESSAGES_FLAG] = true;
        super.setPersistResponseMessages(persistResponseMessages);
    }

    /**
     * Each getter returns the superclass value when its flag is set, and otherwise the base's
     * current value.
     */
    public boolean isPersistResponseMessages() {
        return this.overriddenFlags[PERSIST_RESPONSE_MESSAGES_FLAG] ?
                super.isPersistResponseMessages() : this.baseConfiguration.isPersistResponseMessages();
    }

    public void setRouteResponseMessages(boolean routeResponseMessages) {
        this.overriddenFlags[ROUTE_RESPONSE_MESSAGES_FLAG] = true;
        super.setRouteResponseMessages(routeResponseMessages);
    }

    public boolean isRouteResponseMessages() {
        return this.overriddenFlags[ROUTE_RESPONSE_MESSAGES_FLAG] ?
                super.isRouteResponseMessages() : this.baseConfiguration.isRouteResponseMessages();
    }

    public void setNoResponseTimeout(int noResponseTimeout) {
        this.overriddenFlags[NO_RESPONSE_TIMEOUT_FLAG] = true;
        super.setNoResponseTimeout(noResponseTimeout);
    }

    /**
     * Example: with a base timeout of 30, this returns 30. After setNoResponseTimeout(60) it
     * returns 60, and a later change of the base to 45 is no longer seen.
     */
    public int getNoResponseTimeout() {
        return this.overriddenFlags[NO_RESPONSE_TIMEOUT_FLAG] ?
                super.getNoResponseTimeout() : this.baseConfiguration.getNoResponseTimeout();
    }

    public void setMaxTimeoutResends(int maxTimeoutResends) {
        this.overriddenFlags[MAX_TIMEOUT_RESENDS_FLAG] = true;
        super.setMaxTimeoutResends(maxTimeoutResends);
    }

    public int getMaxTimeoutResends() {
        return this.overriddenFlags[MAX_TIMEOUT_RESENDS_FLAG] ?
                super.getMaxTimeoutResends() : this.baseConfiguration.getMaxTimeoutResends();
    }

    public void setMaxResponseCodeActionResends(int maxResponseCodeActionResends) {
        this.overriddenFlags[MAX_RESPONSE_CODE_ACTION_RESENDS_FLAG] = true;
        super.setMaxResponseCodeActionResends(maxResponseCodeActionResends);
    }

    public int getMaxResponseCodeActionResends() {
        return this.overriddenFlags[MAX_RESPONSE_CODE_ACTION_RESENDS_FLAG] ?
                super.getMaxResponseCodeActionResends() : this.baseConfiguration.getMaxResponseCodeActionResends();
    }

    /**
     * The setter and getter names differ, but both use
     * DELAY_BETWEEN_RESPONSE_CODE_ACTION_RESENDS_FLAG, so this setter controls what
     * getDelayBetweenResponseCodeActionResends returns.
     */
    public void setDelayBetweenResends(int delayBetweenResends) {
        this.overriddenFlags[DELAY_BETWEEN_RESPONSE_CODE_ACTION_RESENDS_FLAG] = true;
        super.setDelayBetweenResends(delayBetweenResends);
    }

    public int getDelayBetweenResponseCodeActionResends() {
        return this.overriddenFlags[DELAY_BETWEEN_RESPONSE_CODE_ACTION_RESENDS_FLAG] ?
                super.getDelayBetweenResponseCodeActionResends() :
                this.baseConfiguration.getDelayBetweenResponseCodeActionResends();
    }

    public void setResponseCodeActions(List responseCodeActions) {
        this.overriddenFlags[RESPONSE_CODE_ACTIONS_FLAG] = true;
        super.setResponseCodeActions(responseCodeActions);
    }

    public List getResponseCodeActions() {
        return this.overriddenFlags[RESPONSE_CODE_ACTIONS_FLAG] ?
                super.getResponseCodeActions() : this.baseConfiguration.getResponseCodeActions();
    }

    /**
     * The flag is set unconditionally, so passing null still pins this field: from then on the
     * getter returns the superclass value instead of the base's.
     */
    public void setDuplicateResponseAction(ErrorAction duplicateResponseAction) {
        this.overriddenFlags[DUPLICATE_RESPONSE_ACTION_FLAG] = true;
        super.setDuplicateResponseAction(duplicateResponseAction);
    }

    public ErrorAction getDuplicateResponseAction() {
        return this.overriddenFlags[DUPLICATE_RESPONSE_ACTION_FLAG] ?
                super.getDuplicateResponseAction() : this.baseConfiguration.getDuplicateResponseAction();
    }

    public void setLateResponseAction(ErrorAction lateResponseAction) {
        this.overriddenFlags[LATE_RESPONSE_ACTION_FLAG] = true;
        super.setLateResponseAction(lateResponseAction);
    }

    public ErrorAction getLateResponseAction() {
        return this.overriddenFlags[LATE_RESPONSE_ACTION_FLAG] ?
                super.getLateResponseAction() : this.baseConfiguration.getLateResponseAction();
    }

    public void setMaxTimeoutResendsAction(ErrorAction maxTimeoutResendsAction) {
        this.overriddenFlags[MAX_TIMEOUT_RESENDS_ACTION_FLAG] = true;
        super.setMaxTimeoutResendsAction(maxTimeoutResendsAction);
    }

    public ErrorAction getMaxTimeoutResendsAction() {
        return this.overriddenFlags[MAX_TIMEOUT_RESENDS_ACTION_FLAG] ?
                super.getMaxTimeoutResendsAction() : this.baseConfiguration.getMaxTimeoutResendsAction();
    }

    public void setUnrecognizedMessageAction(ErrorAction unrecognizedMessageAction) {
        this.overriddenFlags[UNRECOGNIZED_MESSAGE_ACTION_FLAG] = true;
        super.setUnrecognizedMessageAction(unrecognizedMessageAction);
    }

    public ErrorAction getUnrecognizedMessageAction() {
        return this.overriddenFlags[UNRECOGNIZED_MESSAGE_ACTION_FLAG] ?
                super.getUnrecognizedMessageAction() : this.baseConfiguration.getUnrecognizedMessageAction();
    }

    public void setUnsolicitedResponseAction(ErrorAction unsolicitedResponseAction) {
        this.overriddenFlags[UNSOLICITED_RESPONSE_ACTION_FLAG] = true;
        super.setUnsolicitedResponseAction(unsolicitedResponseAction);
    }

    public ErrorAction getUnsolicitedResponseAction() {
        return this.overriddenFlags[UNSOLICITED_RESPONSE_ACTION_FLAG] ?
                super.getUnsolicitedResponseAction() : this.baseConfiguration.getUnsolicitedResponseAction();
    }
}
