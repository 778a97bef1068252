/*
 * Writes one tracked message configuration onto the element it is handed. A boolean attribute is
 * written as false for explicit configurations and true for others, and explicit ones also get a
 * child listing their tracked messages. A message control id field list child always follows. A
 * valid response message list child is added only when the configuration does not accept any
 * response message.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.ExplicitTrackedMessageConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.TrackedMessageConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class TrackedMessageInfoElementSerialiser extends AbstractSchemeConfigurationElementSerialiser {

	public TrackedMessageInfoElementSerialiser(Document document) {
		super(document);
	}

	@Override
	public void serialiseElement(Object element, Element parentElement) throws SchemeSerializationException {
		// Throws ClassCastException if the element is not a TrackedMessageConfiguration.
		TrackedMessageConfiguration trackedMsgInfo = (TrackedMessageConfiguration) element;
		
		//	Only serialise tracked messages for explicit configurations
		if(trackedMsgInfo instanceof ExplicitTrackedMessageConfiguration) {
			parentElement.setAttribute(decodeString(""), Boolean.toString(false));
			final Element trackedMsgListElement = createElement(decodeString(""));
			final ExplicitTrackedMessageConfiguration explTrackedMsgInfo = (ExplicitTrackedMessageConfiguration) trackedMsgInfo;
			MessageElementListSerialiser messageSerialiser = 
				new MessageElementListSerialiser(document);
			messageSerialiser.serialiseElement(explTrackedMsgInfo.getTrackedMessages(), trackedMsgListElement);
			parentElement.appendChild(trackedMsgListElement);
			// Reads the shared counter that SchemeElementSerialiser raises; when it is non-zero,
			// an extra attribute is set to true after the tracked message list is appended.
			if(SchemeSerializationException.exceptionDepth!=0) parentElement.setAttribute(decodeString(""), Boolean.toString(true));
		} else {
			parentElement.setAttribute(decodeString(""), Boolean.toString(true));
		}
		
		//	Add Field List
		final Element msgControlIdFields = createElement(decodeString(""));
		FieldElementListSerialiser fieldSerialiser = new FieldElementListSerialiser(document);
		fieldSerialiser.serialiseElement(trackedMsgInfo.getMessageControlIdFields(), msgControlIdFields);
		parentElement.appendChild(msgControlIdFields);
		
		//	Add valid response messages if not accepting any response message
		boolean acceptResponseMessages = trackedMsgInfo.isAcceptAnyResponseMessage();
		// The accept-any flag is always written, even when the response list below is skipped.
		parentElement.setAttribute(
			decodeString(""), 
			Boolean.toString(acceptResponseMessages));
		// Example: accept-any false writes the flag as false and appends the valid response
		// message list; true writes the flag and no list.
		if(!acceptResponseMessages) {
			final Element trackedMsgListElement = createElement(decodeString(""));
			MessageElementListSerialiser messageSerialiser = 
				new MessageElementListSerialiser(document);
			messageSerialiser.serialiseElement(trackedMsgInfo.getValidResponseMessages(), trackedMsgListElement);
			parentElement.appendChild(trackedMsgListElement);
		}
	}
	
	// Decodes an XOR-obfuscated string constant
	private static String decodeString(String string) {
		// Five-key XOR cycle; the empty check keeps the do-while from indexing an empty array.
		if (string.length() == 0) return string;
		char[] chars = string.toCharArray();
		int length = chars.length;
		int i=0;
		do {
			switch(i%5) {
			case 0: chars[i] = (char)(((int)chars[i])^20); break;
			case 1: chars[i] = (char)(((int)chars[i])^44); break;
			case 2: chars[i] = (char)(((int)chars[i])^105); break;
			case 3: chars[i] = (char)(((int)chars[i])^6); break;
			default: chars[i] = (char)(((int)chars[i])^6);
			}
			i++;
		} while(i<length);
		return new String(chars);
	}
}
