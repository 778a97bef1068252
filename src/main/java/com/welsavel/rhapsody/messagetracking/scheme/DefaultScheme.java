package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.core.DefinitionProvider;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;
import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingEvent;
import com.welsavel.rhapsody.messagetracking.TrackingScheme;
import com.welsavel.rhapsody.messagetracking.TrackingState;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.xpath.XPathException;

public class DefaultScheme implements TrackingScheme {

    private final String schemeId;
    private final ConfigurationIndex settings;
    private final TrackingActionFactory actionResolver;
    private final DefinitionProvider definitionProvider;

    private final TrackedMessageParser trackedMessageLookup;
    private final ResponseMessageParser responseMessageLookup;

    public DefaultScheme(
            SchemeConfiguration schemeConfiguration,
            DefinitionProvider messageDefinitionProvider)
            throws SchemeCreationException {
        this.schemeId = schemeConfiguration.getId();
        this.definitionProvider = messageDefinitionProvider;
        this.settings = new ConfigurationIndex(schemeConfiguration);
        this.actionResolver = new TrackingActionFactory(this.settings);

        try {
            String trackedMessageDefinition = schemeConfiguration.getTrackedMessageDefinition();
            String responseMessageDefinition = schemeConfiguration.getResponseMessageDefinition();

            this.trackedMessageLookup = new TrackedMessageParser(this, trackedMessageDefinition);
            this.responseMessageLookup = new ResponseMessageParser(this, responseMessageDefinition);
        }
        catch (XPathException exception) {
            throw new SchemeCreationException(
                    DEC(""), exception);
        }
    }

    public String getId() {
        return this.schemeId;
    }

    public TrackedMessageInfo getTrackedMessageInfo(Message persistentMessage) {
        // Track all messages?
        if (this.settings.isTrackingAnyMessage()) {
            return new EmptyTrackedMessageInfo(this);
        }
        else {
            return this.trackedMessageLookup.getTrackedMessageInfo(persistentMessage);
        }
    }

    public ResponseMessageInfo getResponseMessageInfo(Message persistentMessage) {
        // Accept all responses?
        if (this.settings.isAcceptingAnyResponseMessage()) {
            return new UnknownResponseMessageInfo(this);
        }
        else {
            return this.responseMessageLookup.getResponseMessageInfo(persistentMessage);
        }
    }

    public boolean isResponseMessage(
            ResponseMessageInfo responseMessageInfo, TrackedMessageInfo trackedMessageInfo) {
        if ((responseMessageInfo != null) && (trackedMessageInfo != null)) {
            return this.settings.isValidResponseMessage(
                    responseMessageInfo.getMessageName(), trackedMessageInfo.getMessageName());
        }
        else {
            return false;
        }
    }

    public TrackingAction getAction(TrackingEvent event, TrackingState state) {
        return this.actionResolver.getAction(event, state);
    }

    public String getName() {
        return this.settings.getName();
    }

    static DefinitionProvider getDefinitionProvider(DefaultScheme instance) {
        return instance.definitionProvider;
    }

    static ConfigurationIndex getSettings(DefaultScheme instance) {
        return instance.settings;
    }

    private static final String DEC(String str) {
        if (str.length() == 0) return str;
        int n = 0;

        char[] cipherArray = str.toCharArray();
        for (boolean flag = false; !flag || n < cipherArray.length; n++) {
            int c = switch (n % 5) {
                case 0 -> 'x';
                case 1 -> 'x';
                case 2 -> 'Y';
                case 3 -> '`';
                default -> '\u000f';
            };
            cipherArray[n] = (char)(cipherArray[n] ^ c);
            flag = true;
        }

        return new String(cipherArray);
    }
}
