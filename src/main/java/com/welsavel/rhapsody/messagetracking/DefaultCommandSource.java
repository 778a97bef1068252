package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.admin.CommandSource;
import com.welsavel.rhapsody.event.SMEEvent;

import java.io.OutputStream;

/**
 * Default shell (empty implementation) for sessions created by the {@link TrackingComponentController TrackingComponentController}.
 *
 * @see com.welsavel.rhapsody.messagetracking.TrackingComponentController
 */
class DefaultCommandSource implements CommandSource {

    /** The tracking component controller with which this instance is working */
    private final TrackingComponentController trackingComponentController;

    /**
     * Creates new empty command source
     *
     * @param controller the tracking component controller
     */
    DefaultCommandSource(TrackingComponentController controller) {
        trackingComponentController = controller;
    }

    /** Does nothing, as there's nothing to do... */
    public void start() {
    }

    /** Does nothing, as there's nothing to do... */
    public void shutDown() {
    }

    /** Indicates default execution location */
    public String getLocation() {
        String location = decode("");

        return location;
    }

    /** No help string is available. */
    public String getHelpString() {
        return "";
    }

    /**
     * Gets the log output stream; there is none.
     *
     * @return null
     */
    public OutputStream getLogOutputStream() {
        return null;
    }

    /**
     * Returns the configuration of this source, which is a blank string.
     */
    public String getConfig() {
        return "";
    }

    /** NO-OP */
    public void receiveEvent(SMEEvent event) {
    }

    /** XOR-decodes an embedded string. */
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            chars[index] =
                    (char)(chars[index] ^
                            ((index % 5) == 0 ? 87 :
                            ((index % 5) == 1 ? 30 :
                            ((index % 5) == 2 ? 62 :
                            ((index % 5) == 3 ? 97 : 10)))));

            index += 1;
        } while (index < chars.length);

        return new String(chars);
    }

}
