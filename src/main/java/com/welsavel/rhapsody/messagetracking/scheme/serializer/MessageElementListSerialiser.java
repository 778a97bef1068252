/*
 * Serialises a list of message names as one child element each, with each name stored in a single
 * attribute of its element. The constructor fixes the child element name for the inherited list
 * walk. Each item is cast to String, so the list must hold only Strings.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class MessageElementListSerialiser extends ElementListSerialiser {

    public MessageElementListSerialiser(Document document) { super(document, decode("")); }

    protected void serialiseChildElement(Object fieldName, Element messageElement)
              throws SchemeSerializationException {
        // Any item that is not a String fails this cast with ClassCastException rather than
        // SchemeSerializationException.
        messageElement.setAttribute(decode(""), (String) fieldName);
    }

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: key = 125; break;
                case 1: key = 37; break;
                case 2: key = 45; break;
                case 3: key = 48; break;
                default: key = 123; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
