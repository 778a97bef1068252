package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.BaseSchemeConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Deserialises scheme elements into SchemeConfiguration objects
 */
public class SchemeElementDeserialiser extends
        AbstractSchemeConfigurationElementDeserialiser {
    /**
     * @param context context of the XPath evaluation
     */
    public SchemeElementDeserialiser(JXPathContext context) {
        super(context);
    }

    /**
     * @param xpath of the scheme element to deserialise
     * @return SchemeConfiguration object corresponding to the serialised form
     * of the given scheme element
     * @throws SchemeSerializationException
     */
    public SchemeConfiguration deserializeSchemeConfiguration(String xpath)
            throws SchemeSerializationException {
        String bvcid = getRequiredAttributeValue(xpath, decodeString(""));
        String interchangeId = getRequiredAttributeValue(
                xpath, decodeString(""));
        boolean readOnly = getBooleanAttributeValue(xpath, decodeString(""));

        BaseSchemeConfiguration config =
                new BaseSchemeConfiguration(bvcid, interchangeId);

        config.setReadOnly(readOnly);

        readTrackedMessageDefinition(xpath, config);
        readResponseMessageDefinition(xpath, config);
        readTrackedMessageConfigurations(xpath, config);
        readResponseMessageConfigurations(xpath, config);
        readPersistResponseMessages(xpath, config);
        readRouteResponseMessages(xpath, config);
        readResendTimeouts(xpath, config);
        readResponseCodeActionResends(xpath, config);
        readResponseCodeActions(xpath, config);
        readErrorActions(xpath, config);

        return config;
    }

    public void deserializeElement(String xpath)
            throws SchemeSerializationException {
        deserializeSchemeConfiguration(xpath);
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object to alter according to the tracked message
     * definition under the scheme element given by the xpath
     */
    private void readTrackedMessageDefinition(String xpath,
            BaseSchemeConfiguration config)
            throws SchemeSerializationException {
        String srcDAID = getAttributeValue(
                xpath + "" + decodeString(""), decodeString(""));

        // a missing or empty value is stored as null
        if ((srcDAID == null) || (srcDAID.length() == 0)) {
            config.setTrackedMessageDefinition(null);
        } else {
            config.setTrackedMessageDefinition(srcDAID);
        }
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object to alter according to the response message
     * definition under the scheme element given by the xpath
     */
    private void readResponseMessageDefinition(String xpath,
            BaseSchemeConfiguration config)
            throws SchemeSerializationException {
        String srcDAID = getAttributeValue(
                xpath + "" + decodeString(""), decodeString(""));

        // a missing or empty value is stored as null
        if ((srcDAID == null) || (srcDAID.length() == 0)) {
            config.setResponseMessageDefinition(null);
        } else {
            config.setResponseMessageDefinition(srcDAID);
        }
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object to alter according to the tracked message
     * configurations under the scheme element given by the xpath
     */
    private void readTrackedMessageConfigurations(String xpath,
            BaseSchemeConfiguration config)
            throws SchemeSerializationException {
        List messageInfo = new ArrayList();

        TrackedMessageInfoListDeserialiser deserialiser =
                new TrackedMessageInfoListDeserialiser(context, messageInfo);
        deserialiser.deserializeElement(xpath + "" + decodeString(""));

        if (!messageInfo.isEmpty()) {
            config.setTrackedMessageConfigurations(messageInfo);
        }
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object to alter according to the response message
     * configurations under the scheme element given by the xpath
     */
    private void readResponseMessageConfigurations(String xpath,
            BaseSchemeConfiguration config)
            throws SchemeSerializationException {
        List messageInfo = new ArrayList();

        ResponseMessageInfoListDeserialiser deserialiser =
                new ResponseMessageInfoListDeserialiser(context, messageInfo);
        deserialiser.deserializeElement(xpath + "" + decodeString(""));

        if (!messageInfo.isEmpty()) {
            config.setResponseMessageConfigurations(messageInfo);
        }
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object whose persist-response-messages flag is set
     * from the scheme element given by the xpath
     */
    private void readPersistResponseMessages(String xpath,
            BaseSchemeConfiguration config)
            throws SchemeSerializationException {
        boolean persist = getRequiredBooleanAttributeValue(xpath + "" +
                decodeString(""), decodeString(""));
        config.setPersistResponseMessages(persist);
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object whose route-response-messages flag is set
     * from the scheme element given by the xpath
     */
    private void readRouteResponseMessages(String xpath,
            BaseSchemeConfiguration config)
            throws SchemeSerializationException {
        boolean route = getRequiredBooleanAttributeValue(xpath + "" +
                decodeString(""), decodeString(""));
        config.setRouteResponseMessages(route);
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object whose maximum timeout resends and no-response
     * timeout are set from the scheme element given by the xpath
     */
    private void readResendTimeouts(String xpath,
            BaseSchemeConfiguration config)
            throws SchemeSerializationException {
        String xpathRoot = xpath + "" + decodeString("");
        String resendGraceAtt = getRequiredAttributeValue(xpathRoot,
                decodeString(""));

        int maxResends = 0;
        int resendTimeout = 0;

        try {
            maxResends = Integer.parseInt(resendGraceAtt);
        } catch (NumberFormatException e) {
            throw new SchemeSerializationException(decodeString("") +
                    resendGraceAtt, e);
        }

        String timeoutAtt = getRequiredAttributeValue(xpathRoot,
                decodeString(""));

        try {
            resendTimeout = Integer.parseInt(timeoutAtt);
        } catch (NumberFormatException e) {
            throw new SchemeSerializationException(decodeString("") +
                    timeoutAtt, e);
        }

        config.setMaxTimeoutResends(maxResends);
        config.setNoResponseTimeout(resendTimeout);
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object whose response code action resend settings
     * are set from the scheme element given by the xpath
     */
    private void readResponseCodeActionResends(String xpath,
            BaseSchemeConfiguration config)
            throws SchemeSerializationException {
        String xpathRoot = xpath + "" + decodeString("");
        String maxAtt = getRequiredAttributeValue(xpathRoot,
                decodeString(""));
        int maxResends = 0;

        try {
            maxResends = Integer.parseInt(maxAtt);
        } catch (NumberFormatException e) {
            throw new SchemeSerializationException(decodeString("") + maxAtt, e);
        }

        config.setMaxResponseCodeActionResends(maxResends);

        // optional attribute
        String delayAtt = getAttributeValue(xpathRoot,
                decodeString(""));

        int delay = 0;
        try {
            if (delayAtt != null) {
                delay = Integer.parseInt(delayAtt);
            }
        } catch (NumberFormatException e) {
            throw new SchemeSerializationException(decodeString("") +
                    delayAtt, e);
        }

        config.setDelayBetweenResends(delay);
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object to alter according to the response code
     * actions under the scheme element given by the xpath
     */
    private void readResponseCodeActions(String xpath,
            BaseSchemeConfiguration config)
            throws SchemeSerializationException {
        String xpathRoot = xpath + "" + decodeString("");
        List actions = new ArrayList();

        ResponseCodeActionListDeserialiser deserialiser =
                new ResponseCodeActionListDeserialiser(context, actions);
        deserialiser.deserializeElement(xpathRoot);

        if (!actions.isEmpty()) {
            config.setResponseCodeActions(actions);
        }
    }

    /**
     * @param xpath pointing to the scheme element
     * @param config object to alter according to the error actions
     * under the scheme element given by the xpath
     */
    private void readErrorActions(String xpath, BaseSchemeConfiguration config)
        throws SchemeSerializationException {
        String xpathRoot = xpath + "" + decodeString("");

        // deserializes error action info for both tracked & response msgs
        ErrorActionsElementDeserialiser deserialiser =
            new ErrorActionsElementDeserialiser(context, config);
        deserialiser.deserializeElement(xpathRoot);
    }

    // XORs each character with a cycle of five keys
    private static String decodeString(String string) {
        if (string.length() == 0) return string;
        char[] arrayOfChar = string.toCharArray();
        int length = arrayOfChar.length;
        int j = 0;
        do {
            char c2;
            switch (j % 5) {
                case 0:
                    c2 = 'Q';
                    break;
                case 1:
                    c2 = 'p';
                    break;
                case 2:
                    c2 = ' ';
                    break;
                case 3:
                    c2 = 'x';
                    break;
                default:
                    c2 = 'C';
                    break;
            }
            arrayOfChar[j] = (char) (arrayOfChar[j] ^ c2);
            j++;
        } while (j < length);
        return new String(arrayOfChar);
    }
}
