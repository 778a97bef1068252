/*
 * Writes a response-code action's settings as attributes of a DOM element. A boolean flag
 * attribute is false for explicit actions, which also get their code as an attribute, and true for
 * every other action. The acknowledgement type and action are then written by name, followed by
 * resend-original and notify as "true"/"false" strings.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.ExplicitResponseCodeActionConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.ResponseCodeActionConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * ResponseCodeActionElementSerialiser
 * <p>
 * Response Code Action element serialiser.
 */

public class ResponseCodeActionElementSerialiser extends AbstractSchemeConfigurationElementSerialiser {

    public ResponseCodeActionElementSerialiser(Document document) {
        super(document);
    }

    /**
     * object must be a ResponseCodeActionConfiguration; anything else fails the cast with
     * ClassCastException.
     */
    public void serialiseElement(Object object, Element element) throws SchemeSerializationException {
        ResponseCodeActionConfiguration code = (ResponseCodeActionConfiguration) object;

        // Only explicit actions carry a code, so the code attribute is written in this branch
        // alone and is never present when the flag is true.
        if (code instanceof ExplicitResponseCodeActionConfiguration) {
            ExplicitResponseCodeActionConfiguration explCode = (ExplicitResponseCodeActionConfiguration) code;
            element.setAttribute(unscramble(""), Boolean.toString(false));
            element.setAttribute(unscramble(""), explCode.getCode());
        }
        else {
            element.setAttribute(unscramble(""), Boolean.toString(true));
        }

        // Enum-like values are stored by getName rather than toString, so readers must map names
        // back to the same types.
        element.setAttribute(unscramble(""), code.getAcknowledgementType().getName());
        element.setAttribute(unscramble(""), code.getAction().getName());
        element.setAttribute(unscramble(""), Boolean.toString(code.isResendOriginal()));

        element.setAttribute(unscramble(""), Boolean.toString(code.isNotify()));
    }

    // Decodes a string by XOR with a repeating five-value key.
    private static String unscramble(String s) {
        // The early return is required because the do-while body touches ac[0] before any length
        // test.
        if (s.length() == 0) return s;
        char ac[] = s.toCharArray();
        int length = ac.length;
        int i = 0;

        do {
            char key;
            switch (i % 5) {
                case 0:
                    key = 21;
                    break;
                case 1:
                    key = 109;
                    break;
                case 2:
                    key = 36;
                    break;
                case 3:
                    key = 92;
                    break;
                default:
                    key = 21;
                    break;
            }

            // Each char is XORed with the key chosen by its position modulo 5, so the sixth char
            // reuses the first key.
            ac[i] = (char) (ac[i] ^ key);

            i++;
        } while (i < length);

        return new String(ac);
    }
}
