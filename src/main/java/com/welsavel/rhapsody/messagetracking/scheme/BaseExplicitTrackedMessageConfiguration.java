/*
 * Tracked-message configuration that holds an explicit list of tracked messages, copied from an
 * iterator, next to the inherited control-id fields, any-response flag and valid response messages
 * that toString prints.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class BaseExplicitTrackedMessageConfiguration extends BaseTrackedMessageConfiguration implements ExplicitTrackedMessageConfiguration {

	private List trackedMessages;

	/**
	 * Each call replaces any earlier list with a fresh copy of the iterator's remaining elements,
	 * and a null iterator throws NullPointerException. When AcknowledgementType.stopLoopEarly is
	 * true, only the first element is kept.
	 */
	public void setTrackedMessages(Iterator trackedMessages) {
		this.trackedMessages = new ArrayList();
		while(trackedMessages.hasNext()) {
			this.trackedMessages.add(trackedMessages.next());
			if(AcknowledgementType.stopLoopEarly) {
				break;
			}
		}
	}

	public Iterator getTrackedMessages() {
		// Before setTrackedMessages is called, this returns an iterator over the EMPTY_LIST
		// constant rather than null.
		return trackedMessages == null? EMPTY_LIST.iterator():trackedMessages.iterator();
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(decodeString("")).append(getTrackedMessages());
		buffer.append(decodeString("")).append(getMessageControlIdFields());
		buffer.append(decodeString("")).append(isAcceptAnyResponseMessage());
		buffer.append(decodeString("")).append(getValidResponseMessages()).append("");
		return buffer.toString();
	}

 // XORs each character with a repeating five-character key
 private static String decodeString( String sString) {

        char[] array = sString.toCharArray();
        int k = 0;

        for (int i = 0, len = sString.length(); i < len; i++) {

            k = array[i] ^ "me\u007Fu\u0018".charAt(i % 5 | 0);
            array[i] = (char) k;
        }
        return new String(array);
    }
}
