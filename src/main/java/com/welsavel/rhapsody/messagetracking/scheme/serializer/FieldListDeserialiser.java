/*
 * Reads field values back from the matching child nodes, adding the trimmed value of each node's
 * single required attribute to the caller's list. A node where that attribute is missing or blank
 * stops the read with SchemeSerializationException, and the entries added before it stay in the
 * list.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

public class FieldListDeserialiser extends ElementListDeserialiser {

    public FieldListDeserialiser(JXPathContext context, List fieldList) {
        super(context, fieldList, decode(""));
    }

    protected Object createConfigurationObject(String elementPath) throws SchemeSerializationException {
        // The returned String goes straight into the list, so the values come out trimmed even if
        // they were written with surrounding spaces.
        return getRequiredAttributeValue(elementPath, decode(""));
    }

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: key = 33; break;
                case 1: key = 38; break;
                case 2: key = 67; break;
                case 3: key = 93; break;
                default: key = 125; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
