/*
 * Holds the settings for one tracked message: a list of message control id fields, a flag for
 * accepting any response message, and a list of valid response messages. Setters store the given
 * lists as they are. Only the control-id getter replaces an unset list with a shared unmodifiable
 * empty list.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A basic implementation of the <code>TrackedMessageConfiguration</code>
 * interface.
 */
public class BaseTrackedMessageConfiguration
implements TrackedMessageConfiguration {

    /**
     * Null until set; getMessageControlIdFields reads null as the empty list.
     */
    private List messageControlIdFields;
    private boolean acceptAnyResponseMessage;
    /**
     * Has no empty default, unlike the control-id list: getValidResponseMessages returns null when
     * the list was never set.
     */
    private List validResponseMessages;

    /**
     * An unmodifiable wrapper, so a caller that tries to add to the default list returned by
     * getMessageControlIdFields gets UnsupportedOperationException.
     */
    protected static final List EMPTY_LIST = Collections.unmodifiableList(
        new ArrayList());

    /**
     * Constructor.
     */
    public BaseTrackedMessageConfiguration() {
        super();
    }

    /**
     * @see TrackedMessageConfiguration
     */
    public void setMessageControlIdFields(List messageControlIdFields) {
        // Stores the caller's list itself, so later changes to it are visible through the getter;
        // passing null restores the empty default.
        this.messageControlIdFields = messageControlIdFields;
    }

    /**
     * @see TrackedMessageConfiguration
     */
    public List getMessageControlIdFields() {
        return ( messageControlIdFields == null ? EMPTY_LIST :
            messageControlIdFields );
    }

    /**
     * @see TrackedMessageConfiguration
     */
    public void setAcceptAnyResponseMessage(boolean acceptAnyResponseMessage) {
        this.acceptAnyResponseMessage = acceptAnyResponseMessage;
    }

    /**
     * @see TrackedMessageConfiguration
     */
    public boolean isAcceptAnyResponseMessage() {
        return acceptAnyResponseMessage;
    }

    /**
     * @see TrackedMessageConfiguration
     */
    public void setValidResponseMessages(List validResponseMessages) {
        this.validResponseMessages = validResponseMessages;
    }

    /**
     * @see TrackedMessageConfiguration
     */
    public List getValidResponseMessages() {
        return this.validResponseMessages;
    }

    /**
     * Reads the control-id list through its getter, so an unset list prints as an empty list,
     * while an unset valid-response list prints as null.
     */
    public String toString() {
        StringBuffer buf = new StringBuffer();

        buf.append(decodeString(""));
        buf.append(decodeString("")).append(getMessageControlIdFields());
        buf.append(decodeString("")).append(isAcceptAnyResponseMessage());
        buf.append(decodeString("")).append(getValidResponseMessages()).append("");
        return buf.toString();
    }

    /*
     * XORs every character with a key cycling through five values.
     */
    private static String decodeString(String encoded) {
        // Empty input is returned before the do-while, whose body would otherwise index the first
        // character of an empty array.
        if (encoded.length() == 0) return encoded;
        char[] c = encoded.toCharArray();
        int len = c.length;
        int i = 0;
        do {
            int xor = (i % 5 == 0) ? 72 : (i % 5 == 1) ? 35 : (i % 5 == 2) ? 94 : (i % 5 == 3) ? 81 : 51;
            c[i] = (char) (c[i] ^ xor);
            i++;
        } while (i < len);
        return new String(c);
    }
}
