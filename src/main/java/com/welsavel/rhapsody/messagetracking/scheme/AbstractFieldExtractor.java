/*
 * Pulls configured field values out of a message body through an XPath context bound to one
 * message name, and hands each result to a visitor. A subclass must call setContext with a message
 * before visiting fields, because the one xPathContext holds whichever body was set last. Every
 * method is synchronized on the instance, so one thread's set-then-extract sequence is not
 * interleaved with another thread's. extractMessageControlId runs the visit with a collecting
 * visitor and wraps the gathered values in a MessageControlId.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import com.welsavel.rhapsody.messagetracking.MessageControlId;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.xpath.MessageXPathContext;
import com.welsavel.rhapsody.xpath.XPathException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

abstract class AbstractFieldExtractor {
    private final MessageXPathContext xPathContext;
    private final DefaultScheme scheme;

    protected AbstractFieldExtractor(DefaultScheme scheme, String messageName) throws XPathException {
        this.scheme = scheme;
        // The context is obtained for the given message name using the scheme's definition
        // provider, so each extractor serves one message type for its whole life.
        this.xPathContext = MessageXPathContext.getInstance(messageName, DefaultScheme.getDefinitionProvider(scheme));
        xPathContext.setOption(decodeString(""), Boolean.TRUE);
    }

    protected synchronized void setContext(Message message) throws XPathException {
        xPathContext.setMessage(message.getBody());
    }

    protected synchronized String getMessageName() {
        return xPathContext.getMessageName();
    }

    /**
     * For each field name the visitor is called with the first extracted value when there is one,
     * or with null when the extraction is empty or throws XPathException. Example: fields [a, b]
     * where only a matches "x" give visit(a, "x") and then visit(b, null). When
     * AcknowledgementType.stopLoopEarly is set, a found value is followed by an extra null visit
     * and an exception ends the loop.
     */
    protected synchronized void visitMessageFieldValues(Iterator iter, FieldValueVisitor visitor) {
        boolean stopLoopEarly = AcknowledgementType.stopLoopEarly;
        while (iter.hasNext()) {
            String fieldName = (String) iter.next();
            try {
                List values = xPathContext.extractValue(fieldName);
                if (values != null && values.size() > 0) {
                    visitor.visit(fieldName, (String) values.get(0));
                    if (!stopLoopEarly) {
                        continue;
                    }
                }
                visitor.visit(fieldName, null);
            } catch (XPathException xee) {
                visitor.visit(fieldName, null);
                if (stopLoopEarly) {
                    break;
                }
            }
        }
    }

    /**
     * ValueCollector stores an empty string for a missing value, so every field name adds one list
     * entry. Null is returned only when the iterator yields no field names at all.
     */
    protected synchronized MessageControlId extractMessageControlId(Iterator iter) {
        List tmpList = new ArrayList();
        ValueCollector collector = new ValueCollector(this, tmpList);

        visitMessageFieldValues(iter, collector);
        if (tmpList.size() > 0) {
            return new MessageControlId(tmpList);
        }
        return null;
    }

    // XOR-decodes an obfuscated string constant
    private static String decodeString(String text) {
      if (text.length() == 0) return text;
      char[] keyag = text.toCharArray();
      int l = keyag.length;
      int k = 0;
      do {
        keyag[k] = ((char)((int) keyag[k] ^ (k%5 == 0 ? 58 : k%5 == 1 ? 96 : k%5 == 2 ? 88 : k%5 == 3 ? 66 : 78)));
        k = k + 1;
      } while (k < l);
      return new String(keyag);
    }
}
