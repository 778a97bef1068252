/*
 * Reads a list of scheme configurations from a JXPath context into the list it is given, passing a
 * name to ElementListDeserialiser; a fresh SchemeElementDeserialiser turns each entry into a
 * configuration.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import java.util.List;

import org.apache.commons.jxpath.JXPathContext;

public class SchemesElementDeserialiser extends ElementListDeserialiser {

	public SchemesElementDeserialiser(JXPathContext jxpath,
			List configurations) {
		super(jxpath, configurations, decodeString(""));
	}

	protected Object createConfigurationObject(String expr)
			throws SchemeSerializationException {
		// Each new deserialiser shares the inherited JXPath context and evaluates its expression
		// against it.
		final SchemeElementDeserialiser schemeDeserialiser = new SchemeElementDeserialiser(context);
		return schemeDeserialiser.deserializeSchemeConfiguration(expr);
	}
	
	// Decodes an XOR-obfuscated string constant
	private static String decodeString(String string) {
		// Same five-key XOR cycle with its own keys; empty input returns before the do-while can
		// index it.
		if (string.length() == 0) return string;
		char[] chars = string.toCharArray();
		int length = chars.length;
		int i=0;
		do {
			switch(i%5) {
			case 0: chars[i] = (char)(((int)chars[i])^6); break;
			case 1: chars[i] = (char)(((int)chars[i])^9); break;
			case 2: chars[i] = (char)(((int)chars[i])^26); break;
			case 3: chars[i] = (char)(((int)chars[i])^42); break;
			default: chars[i] = (char)(((int)chars[i])^66);
			}
			i++;
		} while(i<length);
		return new String(chars);
	}
}
