/*
 * Holds a tracking scheme's settings as mutable fields. These are message definitions, lists of
 * tracked-message, response-message and response-code-action configurations, response flags,
 * timeout and resend counts, and five error actions. Id and name are fixed at construction and
 * must be non-null; every other value goes in through a setter and comes back through a getter.
 * List setters replace null with an immutable empty list, and error-action getters fall back to a
 * shared NO_OPERATION action, so those getters never return null. The copy constructor, used by
 * clone, gives each list a new ArrayList but shares its elements and the error actions.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.util.NestedException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * A basic implementation of the <code>SchemeConfiguration</code> interface.
 */
public class BaseSchemeConfiguration implements SchemeConfiguration {

    /**
     * The public constructor rejects null for either value, and equals calls equals on both
     * getters directly, so both are expected to be non-null.
     */
    private final String id;
    private final String name;
    /**
     * This class only stores, copies and compares this flag.
     */
    private boolean readOnly;

    private String trackedMessageDefinition;
    private String responseMessageDefinition;
    /**
     * These lists start as the shared immutable Collections.EMPTY_LIST. Adding to a list returned
     * by a getter throws UnsupportedOperationException until a setter installs a mutable list.
     */
    private List trackedMessageConfigurations = Collections.EMPTY_LIST;
    private List responseMessageConfigurations = Collections.EMPTY_LIST;
    private boolean persistResponseMessages;
    private boolean routeResponseMessages;
    /**
     * Stored as given with no range check. CommunicationPointSchemeFactory reads this value as
     * seconds and multiplies it by 1000.
     */
    private int noResponseTimeout;
    /**
     * The two resend limits are separate counters and are stored as given, including zero or
     * negative values.
     */
    private int maxTimeoutResends;
    private int maxResponseCodeActionResends;
    /**
     * Written by setDelayBetweenResends but read by getDelayBetweenResponseCodeActionResends; the
     * copy constructor and equals pair these two.
     */
    private int delayBetweenResends;

    private List responseCodeActions = Collections.EMPTY_LIST;

    /**
     * Null means unset. Each getter then substitutes the matching static default, so equals and
     * toString work with the default object rather than null.
     */
    private ErrorAction duplicateResponseAction;
    private ErrorAction lateResponseAction;
    private ErrorAction maxTimeoutResendsAction;
    private ErrorAction unrecognizedMessageAction;
    private ErrorAction unsolicitedResponseAction;

    /**
     * Shared constants, one per error type, each pairing that type with ActionType.NO_OPERATION.
     * Every instance with an unset action returns the same object.
     */
    private static final ErrorAction defaultDuplicateResponseAction =
            new ErrorAction(ErrorType.DUPLICATE_RESPONSE, ActionType.NO_OPERATION);
    private static final ErrorAction defaultLateResponseAction =
            new ErrorAction(ErrorType.LATE_RESPONSE, ActionType.NO_OPERATION);
    private static final ErrorAction defaultMaxTimeoutResendsAction =
            new ErrorAction(ErrorType.MAX_TIMEOUT_RESENDS, ActionType.NO_OPERATION);
    private static final ErrorAction defaultUnrecognizedMessageAction =
            new ErrorAction(ErrorType.UNRECOGNIZED_MESSAGE, ActionType.NO_OPERATION);
    private static final ErrorAction defaultUnsolicitedResponseAction =
            new ErrorAction(ErrorType.UNSOLICITED_RESPONSE, ActionType.NO_OPERATION);

    /**
     * Constructor.
     *
     * @param id Value used to identify the
     * <code>SchemeConfiguration</code> instance.
     *
     * @param name Human readable name of the <code>SchemeConfiguration</code>
     * instance.
     */
    public BaseSchemeConfiguration(String id, String name) {
        // Both arguments are checked in one test. The exception message is a fixed part plus a
        // part chosen by whether id is the null one.
        if (id == null || name == null) {
            throw new NullPointerException(
                    decodeString("") +
                    (id == null ? decodeString("") : decodeString("")));
        }
        this.id = id;
        this.name = name;
    }

    /**
     * Copy constructor.
     *
     * @param other The <code>BaseSchemeConfiguration</code> instance whose
     * contents are to be copied into this object.
     */
    protected BaseSchemeConfiguration(BaseSchemeConfiguration other) {
        // Id and name are assigned directly because they are final. Every other property goes
        // through its setter, so a subclass that overrides a setter has that override run during
        // copying.
        id = other.getId();
        name = other.getName();

        setReadOnly(other.isReadOnly());

        setTrackedMessageDefinition(other.getTrackedMessageDefinition());
        setResponseMessageDefinition(other.getResponseMessageDefinition());
        // copyList gives the copy its own mutable ArrayList, so adding or removing elements on one
        // configuration does not affect the other. The element objects themselves stay shared.
        setTrackedMessageConfigurations(
                copyList(other.getTrackedMessageConfigurations()));
        setResponseMessageConfigurations(
                copyList(other.getResponseMessageConfigurations()));
        setPersistResponseMessages(other.isPersistResponseMessages());
        setRouteResponseMessages(other.isRouteResponseMessages());
        setNoResponseTimeout(other.getNoResponseTimeout());
        setMaxTimeoutResends(other.getMaxTimeoutResends());
        setMaxResponseCodeActionResends(other.getMaxResponseCodeActionResends());
        setDelayBetweenResends(other.getDelayBetweenResponseCodeActionResends());

        setResponseCodeActions(copyList(other.getResponseCodeActions()));

        // The getters substitute defaults for unset actions, so the copy stores the default object
        // explicitly instead of null; reading through the getters gives the same result.
        setDuplicateResponseAction(other.getDuplicateResponseAction());
        setLateResponseAction(other.getLateResponseAction());
        setMaxTimeoutResendsAction(other.getMaxTimeoutResendsAction());
        setUnrecognizedMessageAction(other.getUnrecognizedMessageAction());
        setUnsolicitedResponseAction(other.getUnsolicitedResponseAction());

        if (NestedException.verbose) {
            boolean b = AcknowledgementType.stopLoopEarly;
            AcknowledgementType.stopLoopEarly = !b;
        }
    }

    /*
     * Creates a new list containing the contents of the specified list and
     * returns it.
     */
    private List copyList(List list) {
        // A null source becomes an empty ArrayList, so the caller always gets a mutable list.
        // Example: a two-element list copies to a new two-element ArrayList holding the same two
        // references.
        return list == null ? new ArrayList() : new ArrayList(list);
    }

    /*
     * Creates a new map containing the contents of the specified map and
     * returns it.
     */
    private Map copyMap(Map map) {
        return map == null ? new HashMap() : new HashMap(map);
    }

    /*
     * Clones the configuration; the lists are copied, their elements shared.
     */
    public Object clone() {
        // Always returns a BaseSchemeConfiguration, even when called on a subclass, because it
        // uses the copy constructor rather than super.clone.
        return new BaseSchemeConfiguration(this);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setTrackedMessageDefinition(String trackedMessage) {
        this.trackedMessageDefinition = trackedMessage;
    }

    public String getTrackedMessageDefinition() {
        return this.trackedMessageDefinition;
    }

    public void setResponseMessageDefinition(String responceMessage) {
        this.responseMessageDefinition = responceMessage;
    }

    public String getResponseMessageDefinition() {
        return this.responseMessageDefinition;
    }

    public void setTrackedMessageConfigurations(List trackedMessageConfigurations) {
        // Stores the caller's list itself, not a copy, so later changes made by the caller show
        // through the getter. Null resets the field to the immutable empty list.
        this.trackedMessageConfigurations = ((trackedMessageConfigurations != null)
                ? trackedMessageConfigurations : Collections.EMPTY_LIST);
    }

    /**
     * Returns the stored list directly, so a caller can modify the configuration's list whenever
     * that list is mutable.
     */
    public List getTrackedMessageConfigurations() {
        return this.trackedMessageConfigurations;
    }

    public void setResponseMessageConfigurations(List responseMessageConfigurations) {
        this.responseMessageConfigurations = ((responseMessageConfigurations != null)
                ? responseMessageConfigurations : Collections.EMPTY_LIST);
    }

    public List getResponseMessageConfigurations() {
        return this.responseMessageConfigurations;
    }

    public void setPersistResponseMessages(boolean persistResponseMessages) {
        this.persistResponseMessages = persistResponseMessages;
    }

    public boolean isPersistResponseMessages() {
        return this.persistResponseMessages;
    }

    public void setRouteResponseMessages(boolean routeResponseMessages) {
        this.routeResponseMessages = routeResponseMessages;
    }

    public boolean isRouteResponseMessages() {
        return this.routeResponseMessages;
    }

    public void setNoResponseTimeout(int noResponseTimeout) {
        this.noResponseTimeout = noResponseTimeout;
    }

    public int getNoResponseTimeout() {
        return this.noResponseTimeout;
    }

    public void setMaxTimeoutResends(int maxTimeoutResends) {
        this.maxTimeoutResends = maxTimeoutResends;
    }

    public int getMaxTimeoutResends() {
        return this.maxTimeoutResends;
    }

    public void setMaxResponseCodeActionResends(int maxResponseCodeActionResends) {
        this.maxResponseCodeActionResends = maxResponseCodeActionResends;
    }

    public int getMaxResponseCodeActionResends() {
        return this.maxResponseCodeActionResends;
    }

    public void setDelayBetweenResends(int delayBetweenResends) {
        this.delayBetweenResends = delayBetweenResends;
    }

    public int getDelayBetweenResponseCodeActionResends() {
        return this.delayBetweenResends;
    }

    public void setResponseCodeActions(List responseCodeActions) {
        this.responseCodeActions = ((responseCodeActions != null) ? responseCodeActions :
                Collections.EMPTY_LIST);
    }

    public List getResponseCodeActions() {
        return this.responseCodeActions;
    }

    public void setDuplicateResponseAction(ErrorAction duplicateResponseAction) {
        this.duplicateResponseAction = duplicateResponseAction;
    }

    /**
     * Example: before setDuplicateResponseAction is called, or after it is called with null, this
     * returns the shared default of type DUPLICATE_RESPONSE with NO_OPERATION.
     */
    public ErrorAction getDuplicateResponseAction() {
        return ((duplicateResponseAction != null) ? duplicateResponseAction :
                defaultDuplicateResponseAction);
    }

    public void setLateResponseAction(ErrorAction lateResponseAction) {
        this.lateResponseAction = lateResponseAction;
    }

    public ErrorAction getLateResponseAction() {
        return ((lateResponseAction != null) ? lateResponseAction :
                defaultLateResponseAction);
    }

    public void setMaxTimeoutResendsAction(ErrorAction maxTimeoutResendsAction) {
        this.maxTimeoutResendsAction = maxTimeoutResendsAction;
    }

    public ErrorAction getMaxTimeoutResendsAction() {
        return ((maxTimeoutResendsAction != null) ? maxTimeoutResendsAction :
                defaultMaxTimeoutResendsAction);
    }

    public void setUnrecognizedMessageAction(ErrorAction unrecognizedMessageAction) {
        this.unrecognizedMessageAction = unrecognizedMessageAction;
    }

    public ErrorAction getUnrecognizedMessageAction() {
        return ((unrecognizedMessageAction != null) ? unrecognizedMessageAction :
                defaultUnrecognizedMessageAction);
    }

    public void setUnsolicitedResponseAction(ErrorAction unsolicitedResponseAction) {
        this.unsolicitedResponseAction = unsolicitedResponseAction;
    }

    public ErrorAction getUnsolicitedResponseAction() {
        return ((unsolicitedResponseAction != null) ? unsolicitedResponseAction :
                defaultUnsolicitedResponseAction);
    }

    /**
     * Routes the action to the setter that matches its error type. An action whose type is none of
     * the five tested here is ignored, and a null argument throws NullPointerException at
     * getErrorType.
     */
    public void setErrorAction(ErrorAction errorAction) {
        boolean b = AcknowledgementType.stopLoopEarly;
        ErrorType errorType = errorAction.getErrorType();
        if (errorType == ErrorType.UNRECOGNIZED_MESSAGE) {
            setUnrecognizedMessageAction(errorAction);
            if (!b) return;
        }
        if (errorType == ErrorType.UNSOLICITED_RESPONSE) {
            setUnsolicitedResponseAction(errorAction);
            if (!b) return;
        }
        if (errorType == ErrorType.LATE_RESPONSE) {
            setLateResponseAction(errorAction);
            if (!b) return;
        }
        if (errorType == ErrorType.DUPLICATE_RESPONSE) {
            setDuplicateResponseAction(errorAction);
            if (!b) return;
        }
        if (errorType == ErrorType.MAX_TIMEOUT_RESENDS) {
            setMaxTimeoutResendsAction(errorAction);
        }
    }

    /**
     * Each property is appended after a label by calling its getter. As a result, unset error
     * actions print as their NO_OPERATION defaults and lists print through their own toString.
     */
    public String toString() {
        boolean b = AcknowledgementType.stopLoopEarly;
        StringBuffer buffer = new StringBuffer();

        buffer.append(decodeString("")).append(getId());
        buffer.append(decodeString("")).append(getName());
        buffer.append(decodeString("")).append(isReadOnly());
        buffer.append(decodeString("")).append(getTrackedMessageDefinition());
        buffer.append(decodeString("")).append(getResponseMessageDefinition());
        buffer.append(decodeString("")).append(getTrackedMessageConfigurations());
        buffer.append(decodeString("")).append(getResponseMessageConfigurations());
        buffer.append(decodeString("")).append(isPersistResponseMessages());
        buffer.append(decodeString("")).append(isRouteResponseMessages());
        buffer.append(decodeString("")).append(getNoResponseTimeout());
        buffer.append(decodeString("")).append(getMaxTimeoutResends());
        buffer.append(decodeString("")).append(getMaxResponseCodeActionResends());
        buffer.append(decodeString("")).append(getDelayBetweenResponseCodeActionResends());
        buffer.append(decodeString("")).append(getResponseCodeActions());

        buffer.append(decodeString("")).append(getDuplicateResponseAction());
        buffer.append(decodeString("")).append(getLateResponseAction());
        buffer.append(decodeString("")).append(getMaxTimeoutResendsAction());
        buffer.append(decodeString("")).append(getUnrecognizedMessageAction());
        buffer.append(decodeString("")).append(getUnsolicitedResponseAction());
        buffer.append("");

        String retval = buffer.toString();
        if (b) NestedException.verbose = !NestedException.verbose;
        return retval;
    }

    private String describeMap(Map map) {
        StringBuffer buf = new StringBuffer();
        Iterator iter = map.entrySet().iterator();

        buf.append("");
        if (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            buf.append(entry.getKey()).append("").append(entry.getValue());
        }

        while (iter.hasNext()) {
            Map.Entry entry = (Map.Entry) iter.next();
            buf.append("").append(entry.getKey()).append("").append(entry.getValue());
            if (AcknowledgementType.stopLoopEarly) break;
        }
        buf.append("");
        return buf.toString();
    }

    /**
     * Accepts any SchemeConfiguration, not only this class, and reads both sides through getters.
     * An unset error action on either side is therefore compared as its default.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof SchemeConfiguration)) return false;
        SchemeConfiguration other = (SchemeConfiguration) obj;

        // The && chain stops at the first property that differs.
        return (getId().equals(other.getId()) &&
                getName().equals(other.getName()) &&
                isReadOnly() == other.isReadOnly() &&
                equalStrings(getTrackedMessageDefinition(),
                        other.getTrackedMessageDefinition()) &&
                equalStrings(getResponseMessageDefinition(),
                        other.getResponseMessageDefinition()) &&
                equalLists(getTrackedMessageConfigurations(),
                        other.getTrackedMessageConfigurations()) &&
                equalLists(getResponseMessageConfigurations(),
                        other.getResponseMessageConfigurations()) &&
                isPersistResponseMessages() == other.isPersistResponseMessages() &&
                isRouteResponseMessages() == other.isRouteResponseMessages() &&
                getNoResponseTimeout() == other.getNoResponseTimeout() &&
                getMaxTimeoutResends() == other.getMaxTimeoutResends() &&
                getMaxResponseCodeActionResends() ==
                other.getMaxResponseCodeActionResends() &&
                getDelayBetweenResponseCodeActionResends() ==
                other.getDelayBetweenResponseCodeActionResends() &&
                equalLists(getResponseCodeActions(), other.getResponseCodeActions()) &&
                equalErrorActions(getUnrecognizedMessageAction(),
                        other.getUnrecognizedMessageAction()) &&
                equalErrorActions(getMaxTimeoutResendsAction(),
                        other.getMaxTimeoutResendsAction()) &&
                equalErrorActions(getDuplicateResponseAction(),
                        other.getDuplicateResponseAction()) &&
                equalErrorActions(getLateResponseAction(), other.getLateResponseAction()) &&
                equalErrorActions(getUnsolicitedResponseAction(),
                        other.getUnsolicitedResponseAction()));
    }

    /**
     * Null-safe: two nulls are equal, and a null is never equal to a non-null.
     */
    private boolean equalStrings(String s1, String s2) {
        return (s1 == null ? s2 == null : s1.equals(s2));
    }

    private boolean equalErrorActions(ErrorAction e1, ErrorAction e2) {
        return (e1 == null ? e2 == null : e1.equals(e2));
    }

    /**
     * Order is ignored: the sizes must match and each element of either list must be contained in
     * the other. Example: [a, b] equals [b, a]; [a, a, b] and [a, b, b] also match, since both
     * have size 3 and containment holds both ways, so duplicate counts are not compared.
     */
    private boolean equalLists(List l1, List l2) {
        if (l1 == null && l2 == null) return true;
        if (l1 == null && l2 != null || l1 != null && l2 == null) return false;
        if (l1.size() != l2.size()) return false;

        Iterator iter = l1.iterator();
        while (iter.hasNext()) {
            if (!l2.contains(iter.next())) return false;
        }

        iter = l2.iterator();
        while (iter.hasNext()) {
            if (!l1.contains(iter.next())) return false;
        }
        return true;
    }

    private boolean equalMaps(Map m1, Map m2) {
        if (m1 == null) return (m2 == null);
        if (m2 == null) return false;
        if (m1.size() != m2.size()) return false;

        Iterator iter = m1.entrySet().iterator();
        Map.Entry entry;
        Object obj;
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            obj = m2.get(entry.getKey());
            if (entry.getValue() == null && obj != null) return false;
            if (!entry.getValue().equals(obj)) return false;
        }

        iter = m2.entrySet().iterator();
        while (iter.hasNext()) {
            entry = (Map.Entry) iter.next();
            obj = m1.get(entry.getKey());
            if (entry.getValue() == null && obj != null) return false;
            if (!entry.getValue().equals(obj)) return false;
        }
        return true;
    }

    /*
     * XORs every character with a key cycling through five values.
     */
    private static String decodeString(String encoded) {
        // Empty input is returned at once, because the do-while body runs before its test and
        // would otherwise index the first character of an empty array.
        if (encoded.length() == 0) return encoded;
        char[] c = encoded.toCharArray();
        int len = c.length;
        int i = 0;
        do {
            int xor = (i % 5 == 0) ? 101 : (i % 5 == 1) ? 31 : (i % 5 == 2) ? 61 : (i % 5 == 3) ? 81 : 52;
            c[i] = (char) (c[i] ^ xor);
            i++;
        } while (i < len);
        return new String(c);
    }
}
