/*
 * Reads scheme configuration values out of a shared JXPath context for subclasses that rebuild
 * configuration objects. Each lookup builds a path string, asks the context for matching values
 * and keeps only the first. The optional getters return null or false when nothing matches. The
 * required getters trim the value and raise SchemeSerializationException when it is absent or
 * blank. Any failure during a lookup is wrapped, with the path in the message.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import java.util.Iterator;

import org.apache.commons.jxpath.JXPathContext;

public abstract class AbstractSchemeConfigurationElementDeserialiser implements SchemeConfigurationElementDeserialiser {

    /**
     * Shared with subclasses, which pass it paths built by appending onto the node paths they were
     * given.
     */
    protected final JXPathContext context;

    AbstractSchemeConfigurationElementDeserialiser(JXPathContext context) { this.context = context; }

    protected String getValue(String path) throws SchemeSerializationException {
        String value = null;
        try {
            // Only the first match is used, and later matches for the same path are ignored; a
            // match that is not a String fails the cast below and is wrapped by the catch.
            Iterator iterator = context.iterate(path);
            if (iterator != null && iterator.hasNext())
                value = (String) iterator.next();
        } catch (Exception e) {
            throw new SchemeSerializationException(decode("") + path + "", e);
        }

        return value;
    }

    protected String getAttributeValue(String elementPath, String attributeName)
                   throws SchemeSerializationException { return getValue(elementPath + decode("") + attributeName); }

    protected boolean getBooleanAttributeValue(String elementPath, String attributeName)
                      throws SchemeSerializationException {
        String valueString = getAttributeValue(elementPath, attributeName);
        boolean value = false;
        // A missing or empty attribute yields false; otherwise Boolean.valueOf ignores case, so
        // "TRUE" gives true while "yes" gives false.
        if (valueString != null && valueString.length() != 0)
            value = Boolean.valueOf(valueString).booleanValue();
        return value;
    }

    protected final String getRequiredAttributeValue(String elementPath, String attributeName) throws
                          SchemeSerializationException {
        String path = elementPath + decode("") + attributeName;
        String value = null;
        // The catch also traps the missing-value exception thrown inside this try, so that case
        // reaches the caller wrapped again with the full path.
        try {
            value = getValue(path);
            if (value == null)
                throw new SchemeSerializationException(decode("") + attributeName +
                                                       decode("") + elementPath +
                                                       decode(""));
        } catch (Exception e) {
            throw new SchemeSerializationException(decode("") + path + "", e);
        }

        // A value of only whitespace trims to empty and is rejected like a missing one, so "  "
        // fails while " x " returns "x".
        value = value.trim();
        if (value.equals(""))
            throw new SchemeSerializationException(decode("") + attributeName +
                                                   decode("") + elementPath +
                                                   decode(""));

        return value;
    }

    protected boolean getRequiredBooleanAttributeValue(String elementPath, String attributeName)
                      throws SchemeSerializationException {
        // Unlike getBooleanAttributeValue, an absent or blank attribute raises an exception
        // instead of defaulting to false; any present text other than "true" in some case gives
        // false.
        return Boolean.valueOf(getRequiredAttributeValue(elementPath, attributeName)).booleanValue();
    }

    protected String getNameAttributeValue(String elementPath) throws SchemeSerializationException {
        return getRequiredAttributeValue(elementPath, decode(""));
    }

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        // The do-while reads chars[0] before any length check, so without this guard an empty
        // input would throw ArrayIndexOutOfBoundsException.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: key = 67; break;
                case 1: key = 45; break;
                case 2: key = 89; break;
                case 3: key = 65; break;
                default: key = 112; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
