/*
 * Receives SAX parse events and writes a rough echo of the element structure to standard output.
 * Start tags are printed with their attributes, each text chunk goes on its own line, and end tags
 * follow. Every other callback returns without doing anything, so only startElement, characters
 * and endElement produce output.
 */
package com.welsavel.rhapsody.filter;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

/**
 * A SAX content handler which prints the received elements to standard output.
 *
 */
class XmlEchoHandler implements ContentHandler {

  /**
   * A parser may split one text run across several characters calls, so one run can appear over
   * several printed lines.
   */
  public void characters(char[] ch, int start, int length)
        throws SAXException {
    System.out.println(new String(ch,start,length));
    return;
  }

  public void endDocument()
        throws SAXException {
    return;
  }

  /**
   * Uses the local name, not qName, so any namespace prefix is left out of the closing tag.
   */
  public void endElement(String namespaceURI, String localName, String qName)
        throws SAXException {
    System.out.println(decodeString("") + localName + ">");
    return;
  }

  public void endPrefixMapping(String prefix)
        throws SAXException {
    return;
  }

  public void ignorableWhitespace(char[] ch, int start, int length)
        throws SAXException {
    return;
  }

  public void processingInstruction(String target, String data)
        throws SAXException {
    return;
  }

  public void setDocumentLocator(Locator locator) {
    return;
  }

  public void skippedEntity(String name)
        throws SAXException {
    return;
  }

  public void startDocument()
        throws SAXException {
    return;
  }

  public void startElement(String namespaceURI, String localName,
                           String qName, Attributes atts)
        throws SAXException {
    System.out.print("<" + localName);
    // Attributes are printed in the order the Attributes object indexes them, each as a local name
    // followed by its value.
    for (int i = 0; i < atts.getLength(); i++) {
      System.out.print(" " + atts.getLocalName(i));
      System.out.print(decodeString("") + atts.getValue(i) + "\"");
      // When Collector.guardFlag is set, the loop stops after the first attribute.
      if (Collector.guardFlag) {
        break;
      }
    }
    System.out.println(">");
    return;
  }

  public void startPrefixMapping(String prefix, String uri)
        throws SAXException {
    return;
  }
	
	// XOR-decodes an obfuscated string constant.
	private static String decodeString(final String value) {
		// The do-while runs its body before testing, so without this early return an empty input
		// would index past the array.
		if (value.length() == 0) return value;
		final char[] buf = value.toCharArray();
		final int length = buf.length;
		int i = 0;
		do {
			buf[i] = (char) (buf[i] ^ ("^kv]<".toCharArray())[i % 5]);
			i++;
		} while (i < length);
		return new String(buf);
	}
	
}
