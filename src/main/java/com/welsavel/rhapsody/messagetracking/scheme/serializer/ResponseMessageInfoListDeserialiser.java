package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.BaseResponseMessageConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.ResponseMessageConfiguration;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

/**
 * Deserialiser that turns a list of response message configuration
 * elements into ResponseMessageConfiguration objects
 */
public class ResponseMessageInfoListDeserialiser extends ElementListDeserialiser {

    /**
     * @param context context of the XPath evaluation
     * @param configurations list receiving the deserialised configurations
     */
	public ResponseMessageInfoListDeserialiser(final JXPathContext context,
            final List configurations) {
        super(context, configurations, decodeString(""));
	}

	/**
	 * Create a ResponseMessageConfiguration
	 *
	 * @throws SchemeSerializationException
	 */
	protected Object createConfigurationObject(final String xpath) throws SchemeSerializationException {
        final ResponseMessageConfiguration config = new BaseResponseMessageConfiguration();

        final List controlIdFields = new ArrayList();
        final List responseMessages = new ArrayList();
        final List responseCodeFields = new ArrayList();

		// Create and use sub deserialisers to deserialise the response messages, control id & response code lists
        final MessageListDeserialiser messageDeserialiser = new MessageListDeserialiser(
                context, responseMessages);
        messageDeserialiser.deserializeElement(new StringBuffer().append(xpath)
                .append("").append(decodeString("")).toString());

        final FieldListDeserialiser controlIdDeserialiser = new FieldListDeserialiser(
                context, controlIdFields);
        controlIdDeserialiser.deserializeElement(new StringBuffer()
                .append(xpath).append("")
                .append(decodeString("")).toString());

        final FieldListDeserialiser codeDeserialiser = new FieldListDeserialiser(
                context, responseCodeFields);
        codeDeserialiser.deserializeElement(new StringBuffer().append(xpath)
                .append("").append(decodeString("")).toString());

		// set the expected response messages of each type
		if (!responseMessages.isEmpty()) {
            config.setResponseMessages(responseMessages.iterator());
        }

		// set the expected control id & response code fields
		if (!controlIdFields.isEmpty()) {
            config.setResponseControlIdFields(controlIdFields);
        }

		if (!responseCodeFields.isEmpty()) {
            config.setResponseCodeFields(responseCodeFields);
        }

		return config;
	}

    // XORs each character with a cycle of five keys
    private static String decodeString(final String string) {
        if (string.length() == 0) return string;
        final char[] chars = string.toCharArray();
        final int length = chars.length;
        int index = 0;
        do {
            final int key;
            switch (index % 5) {
                case 0:
                    key = 37;
                    break;
                case 1:
                    key = 122;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 93;
                    break;
                default:
                    key = 41;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
