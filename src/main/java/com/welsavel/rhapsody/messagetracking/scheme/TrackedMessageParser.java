/*
 * Extracts the control id of a tracked message. It binds the body to the inherited XPath context,
 * looks up the tracked configuration by the context's message name, and collects the configured id
 * fields. Null means the body could not be bound or the name has no tracked configuration.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.TrackedMessageInfo;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.xpath.XPathException;

import java.util.Iterator;
import java.util.List;

class TrackedMessageParser extends AbstractFieldExtractor {
    private final DefaultScheme scheme3;

    TrackedMessageParser(DefaultScheme scheme, String messageName) throws XPathException {
        super(scheme, messageName);
        this.scheme3 = scheme;
    }

    public synchronized TrackedMessageInfo getTrackedMessageInfo(Message message) {
        String messageName;
        MessageControlId messageControlId;
        TrackedMessageConfiguration config;
        try {
            setContext(message);
        } catch (XPathException e) {
            return null;
        }

        messageName = getMessageName();
        config = DefaultScheme.getSettings(scheme3).getTrackedMessageConfiguration(messageName);
        if (null == config) {
            return null;
        }
        // Stays null when the configuration has no id field list, and the returned info then
        // carries a null control id.
        messageControlId = null;
        List list = config.getMessageControlIdFields();
        if (list != null) {
            Iterator iter = list.iterator();
            messageControlId = extractMessageControlId(iter);

            if (AcknowledgementType.stopLoopEarly)
                messageControlId = null;
        }
        return new SimpleTrackedMessageInfo(this, messageControlId, messageName);
    }
}
