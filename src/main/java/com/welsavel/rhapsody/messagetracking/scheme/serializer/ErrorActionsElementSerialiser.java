/*
 * Writes the error actions of a SchemeConfiguration as sibling elements under a parent DOM
 * element. serialiseElement fetches five actions in a fixed order: unrecognised message,
 * unsolicited response, late response, duplicate response and max timeout resends.
 * createErrorActionElement turns each one into an element that carries the error type name, the
 * action type name and, when set, the reroute destination. The object passed in must be a
 * SchemeConfiguration, otherwise the cast throws ClassCastException rather than
 * SchemeSerializationException.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.ActionType;
import com.welsavel.rhapsody.messagetracking.scheme.ErrorAction;
import com.welsavel.rhapsody.messagetracking.scheme.ErrorType;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ErrorActionsElementSerialiser extends AbstractSchemeConfigurationElementSerialiser {

    public ErrorActionsElementSerialiser(Document document) {
        super(document);
    }

    public void serialiseElement(Object object, Element parentElement) throws SchemeSerializationException {
        SchemeConfiguration schemeConfiguration = (SchemeConfiguration) object;
        // Each getter must return a non-null ErrorAction, because createErrorActionElement reads
        // from it without a null check.
        Element errorActionElement = createErrorActionElement(schemeConfiguration.getUnrecognizedMessageAction());
        parentElement.appendChild(errorActionElement);

        errorActionElement = createErrorActionElement(schemeConfiguration.getUnsolicitedResponseAction());
        parentElement.appendChild(errorActionElement);

        errorActionElement = createErrorActionElement(schemeConfiguration.getLateResponseAction());
        parentElement.appendChild(errorActionElement);

        errorActionElement = createErrorActionElement(schemeConfiguration.getDuplicateResponseAction());
        parentElement.appendChild(errorActionElement);

        // The order of these five appends fixes the order of the elements in the written document.
        errorActionElement = createErrorActionElement(schemeConfiguration.getMaxTimeoutResendsAction());
        parentElement.appendChild(errorActionElement);
    }

    /**
     * Builds a fresh element from the shared Document and fills in its attributes; the caller
     * appends it.
     */
    private Element createErrorActionElement(ErrorAction errorAction) {
        Element errorActionElement = createElement(decode(""));
        ErrorType errorType = errorAction.getErrorType();
        ActionType actionType = errorAction.getActionType();
        String rerouteDestinationName = errorAction.getRerouteDestination();

        errorActionElement.setAttribute(decode(""), errorType.getName());
        errorActionElement.setAttribute(decode(""), actionType.getName());
        // The destination attribute is written only when one is set, so a non-rerouting action
        // produces an element with two attributes and a rerouting one produces three.
        if (rerouteDestinationName != null)
            errorActionElement.setAttribute(decode(""),
                                            rerouteDestinationName);
        return errorActionElement;
    }

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: key = 78; break;
                case 1: key = 99; break;
                case 2: key = 17; break;
                case 3: key = 80; break;
                default: key = 96; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }

}
