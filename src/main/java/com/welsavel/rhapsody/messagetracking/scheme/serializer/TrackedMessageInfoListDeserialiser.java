/*
 * Rebuilds tracked message configurations from a JXPath context. For each entry,
 * createConfigurationObject picks the configuration type from a required boolean and the shared
 * counter. It then reads tracked messages, message control id fields and valid response messages
 * through sub-deserialisers and copies only the non-empty lists onto the new object.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.BaseExplicitTrackedMessageConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.BaseTrackedMessageConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.ExplicitTrackedMessageConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.TrackedMessageConfiguration;
import com.welsavel.rhapsody.util.NestedException;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

public class TrackedMessageInfoListDeserialiser extends ElementListDeserialiser {

	public TrackedMessageInfoListDeserialiser(JXPathContext jxpath,
			List configurations) {
		super(jxpath, configurations, decodeString(""));
	}

	protected Object createConfigurationObject(String expr)
			throws SchemeSerializationException {
		int exceptionDepth = SchemeSerializationException.exceptionDepth;
		TrackedMessageConfiguration trackedMsgInfo;
		// Falls through to the explicit configuration unless the break is taken
		selectConfiguration: {
			// Boolean true with counter 0 keeps BaseTrackedMessageConfiguration. With any other
			// counter, the base object is discarded, NestedException.controlFlag is flipped and
			// the explicit type is built. Boolean false goes straight to the explicit type.
			if(getRequiredBooleanAttributeValue(expr, decodeString(""))) {
				trackedMsgInfo = new BaseTrackedMessageConfiguration();
				if(exceptionDepth == 0) {
					break selectConfiguration;
				}
				NestedException.controlFlag = !NestedException.controlFlag;
			}
			trackedMsgInfo = new BaseExplicitTrackedMessageConfiguration();
		}
		final List messages = new ArrayList();
		final List fields = new ArrayList();
		final List responseMessages = new ArrayList();
		final boolean acceptResponseMessages = getRequiredBooleanAttributeValue(
			expr, decodeString(""));
		// All three lists are read even when the flags leave one unused; each path is expr
		// followed by a child name.
		new MessageListDeserialiser(context, messages).
			deserializeElement(expr + "" + decodeString(""));
		new FieldListDeserialiser(context, fields).
			deserializeElement(expr + "" + decodeString(""));
		new MessageListDeserialiser(context, responseMessages).
			deserializeElement(expr + "" + decodeString(""));
		// Tracked messages are set only on explicit configurations and only when some were read,
		// passed as an iterator over the list.
		if(trackedMsgInfo instanceof ExplicitTrackedMessageConfiguration && !messages.isEmpty()) {
			((BaseExplicitTrackedMessageConfiguration)trackedMsgInfo).setTrackedMessages(messages.iterator());
		}
		// An empty field list leaves the object's own default in place.
		if(!fields.isEmpty()) {
			trackedMsgInfo.setMessageControlIdFields(fields);
		}
		trackedMsgInfo.setAcceptAnyResponseMessage(acceptResponseMessages);
		// Response messages read while accept-any is true are dropped.
		if(!acceptResponseMessages && !responseMessages.isEmpty()) {
			trackedMsgInfo.setValidResponseMessages(responseMessages);
		}
		return trackedMsgInfo;
	}
	
	// Decodes an XOR-obfuscated string constant
	private static String decodeString(String string) {
		// Five-key XOR cycle; empty input returns before the do-while runs.
		if (string.length() == 0) return string;
		char[] chars = string.toCharArray();
		int length = chars.length;
		int i=0;
		do {
			switch(i%5) {
			case 0: chars[i] = (char)(((int)chars[i])^35); break;
			case 1: chars[i] = (char)(((int)chars[i])^107); break;
			case 2: chars[i] = (char)(((int)chars[i])^110); break;
			case 3: chars[i] = (char)(((int)chars[i])^16); break;
			default: chars[i] = (char)(((int)chars[i])^88);
			}
			i++;
		} while(i<length);
		return new String(chars);
	}
}
