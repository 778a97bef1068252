/*
 * Turns XML elements, located by XPath through JXPath, into ResponseCodeActionConfiguration
 * objects. createConfigurationObject reads a boolean attribute that picks between the code-less
 * base class and the explicit class, which also needs a required code attribute. The
 * acknowledgement type, action, notify and resend-original are then read as required attributes
 * and set on whichever object was built.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.AcknowledgementType;
import com.welsavel.rhapsody.messagetracking.scheme.ActionType;
import com.welsavel.rhapsody.messagetracking.scheme.BaseExplicitResponseCodeActionConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.BaseResponseCodeActionConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.ResponseCodeActionConfiguration;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * ResponseCodeActionListDeserialiser
 * <p>
 * Deserialize a list of response code actions
 */
public class ResponseCodeActionListDeserialiser extends ElementListDeserialiser {

    public ResponseCodeActionListDeserialiser(JXPathContext context, List namespaceList) {
        super(context, namespaceList, unscramble(""));
    }

    /**
     * Uses the inherited attribute helpers against xPathExpression; any failure they report as
     * SchemeSerializationException propagates to the caller.
     */
    protected Object createConfigurationObject(String xPathExpression) throws SchemeSerializationException {
        ResponseCodeActionConfiguration code;

        // When this flag is true, no code attribute is read, so one present on the element is
        // ignored.
        if (getBooleanAttributeValue(xPathExpression, unscramble(""))) {
            code = new BaseResponseCodeActionConfiguration();
        }
        else {
            BaseExplicitResponseCodeActionConfiguration explCode = new BaseExplicitResponseCodeActionConfiguration();
            // The explicit variant cannot be built without its code, hence the required lookup.
            explCode.setCode(getRequiredAttributeValue(xPathExpression, unscramble("")));

            code = explCode;
        }

        // The attribute text is converted by AcknowledgementType.valueOf, so it must match a name
        // that type accepts.
        AcknowledgementType acknowledgementType =
                AcknowledgementType.valueOf(getRequiredAttributeValue(xPathExpression, unscramble("")));

        ActionType action =
                ActionType.valueOf(getRequiredAttributeValue(xPathExpression, unscramble("")));

        // notify and resendOriginal are both required, unlike the optional flag that chose the
        // class above.
        boolean notify = getRequiredBooleanAttributeValue(xPathExpression, unscramble(""));

        boolean resendOriginal =
                getRequiredBooleanAttributeValue(xPathExpression, unscramble(""));

        // All four setters apply to both classes, which is why they run after the branch on the
        // shared interface type.
        code.setAcknowledgementType(acknowledgementType);
        code.setAction(action);
        code.setResendOriginal(resendOriginal);
        code.setNotify(notify);

        return code;
    }

    // Decodes a string by XOR with a repeating five-value key.
    private static String unscramble(String s) {
        // Empty input returns at once because the loop below would otherwise index an empty array.
        if (s.length() == 0) return s;
        char ac[] = s.toCharArray();
        int length = ac.length;
        int i = 0;

        do {
            char key;
            switch (i % 5) {
                case 0:
                    key = 65;
                    break;
                case 1:
                    key = 25;
                    break;
                case 2:
                    key = 116;
                    break;
                case 3:
                    key = 109;
                    break;
                default:
                    key = 33;
                    break;
            }

            // Position modulo 5 selects the key, and XOR reverses itself, so encoding and decoding
            // are the same operation.
            ac[i] = (char) (ac[i] ^ key);

            i++;
        } while (i < length);

        return new String(ac);
    }
}
