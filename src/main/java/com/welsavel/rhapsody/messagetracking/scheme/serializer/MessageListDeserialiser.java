/*
 * Reads message names back from the matching child nodes through getNameAttributeValue and adds
 * each trimmed name to the caller's list. A node whose name attribute is missing or blank stops
 * the read with SchemeSerializationException, and the names already added stay in the list.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

public class MessageListDeserialiser extends ElementListDeserialiser {

    public MessageListDeserialiser(JXPathContext context, List messageList) {
        super(context, messageList, decode(""));
    }

    protected Object createConfigurationObject(String elementPath) throws SchemeSerializationException {
        // The value is required, so a blank name fails here instead of adding an empty entry to
        // the list.
        return getNameAttributeValue(elementPath);
    }

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: key = 74; break;
                case 1: key = 77; break;
                case 2: key = 64; break;
                case 3: key = 2; break;
                default: key = 32; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
