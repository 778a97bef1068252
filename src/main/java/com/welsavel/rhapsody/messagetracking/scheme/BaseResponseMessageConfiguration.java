/*
 * Holds the response messages, the response control-id fields and the response code fields.
 * Messages are copied from an iterator into a private list, while the two field lists are kept as
 * given. Every getter falls back to one shared unmodifiable empty list, so callers never get null.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class BaseResponseMessageConfiguration implements ResponseMessageConfiguration {

	private List responseMessages;

	private List responseControlIdFields;

	private List responseCodeFields;

	/**
	 * Because all instances share this list, it is unmodifiable: adding to it throws
	 * UnsupportedOperationException instead of changing other objects.
	 */
	private static final List emptyList =  Collections.unmodifiableList(new ArrayList());

	/**
	 * Each call builds a new list and stops after the first element when
	 * AcknowledgementType.stopLoopEarly is true.
	 */
	public void setResponseMessages(Iterator responseMessages) {
		this.responseMessages = new ArrayList();
		while(responseMessages.hasNext()) {
			this.responseMessages.add(responseMessages.next());
			if(AcknowledgementType.stopLoopEarly) {
				break;
			}
		}
	}

	public Iterator getResponseMessages() {
		return responseMessages==null?emptyList.iterator():responseMessages.iterator();
	}

	public void setResponseControlIdFields(List responseControlIdFields) {
		// The caller's own list is stored, so later changes the caller makes show through the
		// getter.
		this.responseControlIdFields = responseControlIdFields;
	}

	public List getResponseControlIdFields() {
		return responseControlIdFields==null?emptyList:responseControlIdFields;
	}

	public void setResponseCodeFields(List responseCodeFields) {
		this.responseCodeFields = responseCodeFields;
	}

	public List getResponseCodeFields() {
		return responseCodeFields==null?emptyList:responseCodeFields;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		buffer.append(decodeString("")).append(getResponseMessages());
		buffer.append(decodeString("")).append(getResponseControlIdFields());
		buffer.append(decodeString("")).append(getResponseCodeFields());
		return buffer.toString();
	}

 // XORs each character with a repeating five-character key
 private static String decodeString( String sString) {

        char[] array = sString.toCharArray();
        int k = 0;

        for (int i = 0, len = sString.length(); i < len; i++) {

            k = array[i] ^ "M$T\\a".charAt(i % 5 | 0);
            array[i] = (char) k;
        }
        return new String(array);
    }
}
