/*
 * Writes one SchemeConfiguration into a DOM element. It puts three attributes on the element it is
 * handed, then appends ten child elements in a fixed order. Simple values become attributes on
 * newly created children. The tracked-message, response-message and response-code-action lists and
 * the error actions go to their own serialisers, each filling a child created here. Once the
 * children are in place, serialiseElement may raise the shared static counter in
 * SchemeSerializationException, which TrackedMessageInfoElementSerialiser reads.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfiguration;
import com.welsavel.rhapsody.util.NestedException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemeElementSerialiser extends AbstractSchemeConfigurationElementSerialiser {

	public SchemeElementSerialiser(Document document) {
		super(document);
	}

	@Override
	public void serialiseElement(Object element, Element parentElement) throws SchemeSerializationException {
		// The counter is read before any children are built, so the write-back below stores this
		// starting value plus one and replaces any change made to it in between.
		int exceptionDepth = SchemeSerializationException.exceptionDepth;
		// Throws ClassCastException for anything that is not a SchemeConfiguration.
		SchemeConfiguration schemeConfig = (SchemeConfiguration) element;
		
		// Configuration data
		parentElement.setAttribute(
				decodeString(""), 
				schemeConfig.getId());
		parentElement.setAttribute(
				decodeString(""), 
				schemeConfig.getName());
		// Boolean.toString writes the read-only flag as the text true or false.
		parentElement.setAttribute(
				decodeString(""), 
				Boolean.toString(schemeConfig.isReadOnly()));

		// Tracked message definition element
		parentElement.appendChild(trackedMessageDefinitionElement(schemeConfig));
		
		// Response message definition element
		parentElement.appendChild(responseMessageDefinitionElement(schemeConfig));

		// Tracked messages
		parentElement.appendChild(trackedMessageInfoListElement(schemeConfig));
		
		// Response messages
		parentElement.appendChild(responseMessageInfoListElement(schemeConfig));

		// Persist response messages
		parentElement.appendChild(persistResponseMessagesElement(schemeConfig));
		
		//	Persist response messages copy: the route response messages flag, read back as such
		parentElement.appendChild(persistResponseMessagesCopyElement(schemeConfig));
		
		//	Timeout
		parentElement.appendChild(timeoutElement(schemeConfig));

		//	Response code action resends
		parentElement.appendChild(responseCodeActionResendsElement(schemeConfig));

		//	Response code actions
		parentElement.appendChild(responseCodeActionListElement(schemeConfig));

		//	Error actions
		parentElement.appendChild(errorActionsElement(schemeConfig));

		// Update the shared static counter when the control flag is set
		if (NestedException.controlFlag) {
			// Example: with the counter at 0 on entry and the flag set, it is left at 1, so later
			// calls of TrackedMessageInfoElementSerialiser see a non-zero value; the children just
			// built saw the old one.
			exceptionDepth++;
			SchemeSerializationException.exceptionDepth = exceptionDepth;
		}
	}

	private Element trackedMessageDefinitionElement(SchemeConfiguration schemeConfig) throws SchemeSerializationException {
		final Element trackedMessageDefinitionElement = createElement(decodeString(""));
		String definition = schemeConfig.getTrackedMessageDefinition();
		// A null definition is written as an empty attribute value, so a reader cannot tell null
		// from an empty definition.
		trackedMessageDefinitionElement.setAttribute(decodeString(""), definition != null ? definition : "");
		return trackedMessageDefinitionElement;
	}

	private Element responseMessageDefinitionElement(SchemeConfiguration schemeConfig) throws SchemeSerializationException {
		final Element responseMessageDefinitionElement = createElement(decodeString(""));
		String definition = schemeConfig.getResponseMessageDefinition();
		// Same null-to-empty rule as the tracked definition.
		responseMessageDefinitionElement.setAttribute(decodeString(""), definition != null ? definition : "");
		return responseMessageDefinitionElement;
	}

	private Element trackedMessageInfoListElement(SchemeConfiguration schemeConfig) throws SchemeSerializationException {
		final Element trackedMessageInfoListElement = createElement(decodeString(""));
		
		// The wrapper element is built first, and TrackedMessageInfoListSerialiser fills it from
		// the tracked message configurations; it is given this serialiser, the shared document and
		// a name.
		TrackedMessageInfoListSerialiser trackedMessageInfoListSerialiser = 
			new TrackedMessageInfoListSerialiser(this,	document, decodeString(""));
		trackedMessageInfoListSerialiser.serialiseElement(
				schemeConfig.getTrackedMessageConfigurations(), 
				trackedMessageInfoListElement);
		
		return trackedMessageInfoListElement;
	}
	
	private Element responseMessageInfoListElement(SchemeConfiguration schemeConfig) throws SchemeSerializationException {
		final Element responseMessageInfoListElement = createElement(decodeString(""));
		
		// Same wrapper-then-fill pattern as the tracked list, here for the response message
		// configurations.
		ResponseMessageInfoListSerialiser responseMessageInfoListSerialiser = 
			new ResponseMessageInfoListSerialiser(this,	document, decodeString(""));
		responseMessageInfoListSerialiser.serialiseElement(
				schemeConfig.getResponseMessageConfigurations(), 
				responseMessageInfoListElement);
		
		return responseMessageInfoListElement;
	}

	private Element persistResponseMessagesElement(SchemeConfiguration schemeConfig) {
		Element persistResponseMessagesElement = createElement(decodeString(""));
		// One attribute holding the persist flag as true or false.
		persistResponseMessagesElement.setAttribute(decodeString(""), Boolean.toString(schemeConfig.isPersistResponseMessages()));
		return persistResponseMessagesElement;
	}
	
	private Element persistResponseMessagesCopyElement(SchemeConfiguration schemeConfig) {
		Element persistResponseMessagesElement = createElement(decodeString(""));
		persistResponseMessagesElement.setAttribute(decodeString(""), Boolean.toString(schemeConfig.isRouteResponseMessages()));
		return persistResponseMessagesElement;
	}
	
	private Element timeoutElement(SchemeConfiguration schemeConfig) {
		Element timeoutElement = createElement(decodeString(""));
		// Two decimal attributes on one element: maximum timeout resends first, then the
		// no-response timeout.
		timeoutElement.setAttribute(decodeString(""), Integer.toString(schemeConfig.getMaxTimeoutResends()));
		timeoutElement.setAttribute(decodeString(""), Integer.toString(schemeConfig.getNoResponseTimeout()));
		return timeoutElement;
	}

	private Element responseCodeActionResendsElement(SchemeConfiguration schemeConfig) {
		Element errorCodeActionResendsElement = createElement(decodeString(""));
		// The maximum resend count and the delay between resends share this element as two decimal
		// attributes.
		errorCodeActionResendsElement.setAttribute(decodeString(""), 
			Integer.toString(schemeConfig.getMaxResponseCodeActionResends()));
		errorCodeActionResendsElement.setAttribute(decodeString(""), 
			Integer.toString(schemeConfig.getDelayBetweenResponseCodeActionResends()));
		return errorCodeActionResendsElement;
	}

	private Element responseCodeActionListElement(SchemeConfiguration schemeConfig) throws SchemeSerializationException {
		final Element responseCodeActionListElement = createElement(decodeString(""));
		
		// Wrapper-then-fill again, with ResponseCodeActionListSerialiser reading the
		// configuration's response code actions.
		ResponseCodeActionListSerialiser responseCodeActionListSerialiser = 
			new ResponseCodeActionListSerialiser(this,	document, decodeString(""));
		responseCodeActionListSerialiser.serialiseElement(
				schemeConfig.getResponseCodeActions(), 
				responseCodeActionListElement);
		
		return responseCodeActionListElement;
	}
	
	private Element errorActionsElement(SchemeConfiguration schemeConfig) throws SchemeSerializationException {
		final Element errorActionsElement = createElement(decodeString(""));
		
		// Unlike the list serialisers, ErrorActionsElementSerialiser takes only the document and
		// is given the whole configuration to read its own data from.
		ErrorActionsElementSerialiser errorActionsElementSerialiser = 
			new ErrorActionsElementSerialiser(document);
		errorActionsElementSerialiser.serialiseElement(schemeConfig, errorActionsElement);
		
		return errorActionsElement;
	}
	
	// Decodes an XOR-obfuscated string constant
	private static String decodeString(String string) {
		// Each char is XORed with one of five keys chosen by its index mod 5, so index 7 uses the
		// key for index 2; XOR undoes itself, so applying this twice returns the input. The empty
		// check is needed because the do-while body runs once before its test and would otherwise
		// index chars[0] of an empty array.
		if (string.length() == 0) return string;
		char[] chars = string.toCharArray();
		int length = chars.length;
		int i=0;
		do {
			switch(i%5) {
			case 0: chars[i] = (char)(((int)chars[i])^56); break;
			case 1: chars[i] = (char)(((int)chars[i])^80); break;
			case 2: chars[i] = (char)(((int)chars[i])^122); break;
			case 3: chars[i] = (char)(((int)chars[i])^50); break;
			default: chars[i] = (char)(((int)chars[i])^91);
			}
			i++;
		} while(i<length);
		return new String(chars);
	}
}
