/*
 * Writes a list of SchemeConfiguration objects. ElementListSerialiser handles the list, and
 * serialiseChildElement writes each entry through a new SchemeElementSerialiser on the same
 * document.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfiguration;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class SchemesElementSerialiser extends ElementListSerialiser {

	public SchemesElementSerialiser(Document document) {
		super(document, decodeString(""));
	}

	protected void serialiseChildElement(Object object, Element parentElement) throws SchemeSerializationException {
		SchemeConfiguration schemeConfig = (SchemeConfiguration) object;
		// Each SchemeElementSerialiser may raise the shared counter as it finishes, so later
		// schemes in the list can be written with a different counter value than earlier ones.
		SchemeElementSerialiser schemeElementSerialiser = new SchemeElementSerialiser(document);
		schemeElementSerialiser.serialiseElement(schemeConfig, parentElement);
	}
	
	// Decodes an XOR-obfuscated string constant
	private static String decodeString(String string) {
		// Five-key XOR cycle; empty input is returned unchanged.
		if (string.length() == 0) return string;
		char[] chars = string.toCharArray();
		int length = chars.length;
		int i=0;
		do {
			switch(i%5) {
			case 0: chars[i] = (char)(((int)chars[i])^51); break;
			case 1: chars[i] = (char)(((int)chars[i])^9); break;
			case 2: chars[i] = (char)(((int)chars[i])^110); break;
			case 3: chars[i] = (char)(((int)chars[i])^101); break;
			default: chars[i] = (char)(((int)chars[i])^19);
			}
			i++;
		} while(i<length);
		return new String(chars);
	}

}
