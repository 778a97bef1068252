/*
 * Serialises a list of field values as one child element each, with each value stored in a single
 * attribute of its element. The constructor fixes the child element name for the inherited list
 * walk. serialiseChildElement casts each item to String, so the list must hold only Strings.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class FieldElementListSerialiser extends ElementListSerialiser {

    public FieldElementListSerialiser(Document document) { super(document, decode("")); }

    protected void serialiseChildElement(Object field, Element fieldElement) throws
                                                                              SchemeSerializationException {
        // Any item that is not a String fails this cast with ClassCastException, which is not
        // wrapped as SchemeSerializationException.
        fieldElement.setAttribute(decode(""), (String) field);
    }

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: key = 93; break;
                case 1: key = 87; break;
                case 2: key = 103; break;
                case 3: key = 19; break;
                default: key = 92; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
