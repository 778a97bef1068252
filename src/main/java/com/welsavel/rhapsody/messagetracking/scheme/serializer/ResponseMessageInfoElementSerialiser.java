/*
 * Writes a ResponseMessageConfiguration as three child elements under the given element, in a
 * fixed order. The first holds the response messages, the second the response control id fields
 * and the third the response code fields. Each child is filled by a list serialiser bound to the
 * same document and is appended only after it has been filled.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.ResponseMessageConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ResponseMessageInfoElementSerialiser
 * <p>
 * Response message info element serializer.
 */

public class ResponseMessageInfoElementSerialiser extends AbstractSchemeConfigurationElementSerialiser {

    public ResponseMessageInfoElementSerialiser(Document document) {
        super(document);
    }

    /**
     * object must be a ResponseMessageConfiguration, or the cast throws ClassCastException.
     */
    public void serialiseElement(Object object, Element element) throws SchemeSerializationException {
        ResponseMessageConfiguration rmProps = (ResponseMessageConfiguration) object;

        // Children come from this serialiser's document so they can be appended to element, which
        // belongs to that document.
        Element messagesElement = createElement(unscramble(""));
        new MessageElementListSerialiser(document).serialiseElement(rmProps.getResponseMessages(), messagesElement);
        element.appendChild(messagesElement);

        Element propsElement = createElement(unscramble(""));
        new FieldElementListSerialiser(document).serialiseElement(rmProps.getResponseControlIdFields(), propsElement);
        element.appendChild(propsElement);

        // propsElement is reused for the third child; the second child was already appended, so
        // reassigning the variable does not drop it.
        propsElement = createElement(unscramble(""));
        new FieldElementListSerialiser(document).serialiseElement(rmProps.getResponseCodeFields(), propsElement);
        element.appendChild(propsElement);
    }

    // Decodes a string by XOR with a repeating five-value key.
    private static String unscramble(String s) {
        // Skips empty input, which the do-while loop would otherwise index past its end.
        if (s.length() == 0) return s;
        char ac[] = s.toCharArray();
        int length = ac.length;
        int i = 0;

        do {
            char key;
            switch (i % 5) {
                case 0:
                    key = 88;
                    break;
                case 1:
                    key = 106;
                    break;
                case 2:
                    key = 32;
                    break;
                case 3:
                    key = 38;
                    break;
                default:
                    key = 87;
                    break;
            }

            // XOR with the position-selected key is its own inverse, so the same method both
            // encodes and decodes.
            ac[i] = (char) (ac[i] ^ key);

            i++;
        } while (i < length);

        return new String(ac);
    }
}
