package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.commpoint.CommunicationPointException;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.messagetracking.TrackingScheme;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.OverrideSchemeConfigurationDeserializer;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.SchemeSerializationException;
import com.welsavel.rhapsody.util.Configuration;

import java.io.IOException;

/**
 * Creates a default scheme based on the configuration of the
 * communication point.
 */
public class CommunicationPointSchemeFactory implements SchemeFactory {

    private final SchemeConfigurationManager schemeConfigurationManager;

    /**
     * The name of the property that a configuration should have set if it
     * desires a specific scheme to be applied.
     */
    public static final String SCHEME_NAME_PROPERTY = "";

    /**
     * When this property is set and the CP receives an out-in message the
     * property designates the amount of time to wait for the response to come
     * back.
     */
    public static final String OUT_IN_TIMEOUT_PROPERTY = "";

    /*
     * The constructor for the scheme factory.
     */
    public CommunicationPointSchemeFactory(SchemeConfigurationManager schemeConfigurationManager) {
        this.schemeConfigurationManager = schemeConfigurationManager;
    }

    /**
     * @see SchemeFactory#createScheme(Configuration)
     *
     * <p>Any error thrown by serialization will be wrapped in a
     * <code>SchemeCreationException</code> and rethrown to the caller.</p>
     */
    public TrackingScheme createScheme(Configuration config)
    throws SchemeCreationException {
        SchemeConfiguration overrideSchemeConfig = null;
        try {
            OverrideSchemeConfigurationDeserializer deserializer =
                    new OverrideSchemeConfigurationDeserializer();
            overrideSchemeConfig = deserializer.deserialize(config, schemeConfigurationManager);
            if (overrideSchemeConfig == null) {
                return null;
            }
        } catch (SchemeSerializationException e) {
            throw new SchemeCreationException(decodeString(""), e);
        } catch (IOException e) {
            throw new SchemeCreationException(decodeString(""), e);
        }

        try {
            if (CommunicationPointHandler.getConfigKind(config) == 4) applyTimeoutProperty(overrideSchemeConfig, config);
        } catch (CommunicationPointException e) {
            throw new SchemeCreationException(decodeString(""), e);
        }
        return new DefaultScheme(overrideSchemeConfig, StateManager.getInstance());
    }

    /*
     * Sets the timeout property of the configuration from the scheme's
     * no-response timeout, converting seconds to milliseconds.
     */
    private void applyTimeoutProperty(SchemeConfiguration overrideConfig, Configuration config) {
        int noResponseSeconds = overrideConfig.getNoResponseTimeout();
        int milliseconds = noResponseSeconds * 1000;
        config.setProperty(decodeString(""), String.valueOf(milliseconds));
    }

    /*
     * XORs every character with a key cycling through five values.
     */
    private static String decodeString(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] c = encoded.toCharArray();
        int len = c.length;
        int i = 0;
        do {
            int xor = (i % 5 == 0) ? 96 : (i % 5 == 1) ? 7 : (i % 5 == 2) ? 29 : (i % 5 == 3) ? 68 : 27;
            c[i] = (char) (c[i] ^ xor);
            i++;
        } while (i < len);
        return new String(c);
    }
}
