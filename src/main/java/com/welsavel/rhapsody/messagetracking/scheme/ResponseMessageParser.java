/*
 * Turns a response message into a ResponseMessageInfo. It binds the body to the inherited XPath
 * context and looks up the response configuration by message name. It then collects the control id
 * fields, concatenates the response code fields, and maps the code to an acknowledgement type
 * through the scheme's response code action settings. Null is returned when the body cannot be
 * bound or when no configuration exists for the name.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.messagetracking.ResponseMessageInfo;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.xpath.XPathException;

import java.util.Iterator;
import java.util.List;

class ResponseMessageParser extends AbstractFieldExtractor {
    private final DefaultScheme scheme2;

    ResponseMessageParser(DefaultScheme scheme, String messageName) throws XPathException {
        super(scheme, messageName);
        this.scheme2 = scheme;
    }

    /**
     * The method is synchronized, so the body set by setContext stays in place while the following
     * extractions read it.
     */
    public synchronized ResponseMessageInfo getResponseMessageInfo(Message message) {
        boolean stopLoopEarly = AcknowledgementType.stopLoopEarly;
        String messageName;
        MessageControlId messageControlId;
        ResponseMessageConfiguration config;
        String responseCode;
        AcknowledgementType acknowledgementType;
        try {
            setContext(message);
        } catch (XPathException xpe) {
            return null;
        }
        messageName = getMessageName();
        config = DefaultScheme.getSettings(scheme2).getResponseMessageConfiguration(messageName);
        if (null == config) {
            return null;
        }

        // The control id stays null when the configuration lists no id fields, and the returned
        // info then carries null.
        messageControlId = null;
        List list = config.getResponseControlIdFields();
        if (list != null) {
            Iterator iter = list.iterator();
            messageControlId = extractMessageControlId(iter);

            if (stopLoopEarly)
                messageControlId = null;
        }
        // The code starts empty, so a configuration without code fields still yields a code, and
        // that code is looked up like any other.
        responseCode = "";
        list = config.getResponseCodeFields();
        if (list != null) {
            Iterator iter = list.iterator();
            responseCode = extractResponseCode(iter);

            if (stopLoopEarly)
                responseCode = "";
        }
        acknowledgementType = lookupAcknowledgementType(responseCode);
        return new SimpleResponseMessageInfo(this, messageName, messageControlId, responseCode, acknowledgementType);
    }

    /**
     * Values are joined with no separator, and missing ones are skipped; for example, values "A"
     * and "E" give "AE", and no values give "".
     */
    private synchronized String extractResponseCode(Iterator iter) {
        StringBuffer tmpBuff = new StringBuffer();
        visitMessageFieldValues(iter, new ValueConcatenator(this, tmpBuff));
        return tmpBuff.toString();
    }

    /**
     * A code with no configured action maps to UNKNOWN, so the result is never null.
     */
    private synchronized AcknowledgementType lookupAcknowledgementType(String responseCode) {
        ResponseCodeActionConfiguration ack = DefaultScheme.getSettings(scheme2).getResponseCodeActionConfiguration(responseCode);
        if (ack != null) {
            return ack.getAcknowledgementType();
        } else {
            return AcknowledgementType.UNKNOWN;
        }

    }
}
