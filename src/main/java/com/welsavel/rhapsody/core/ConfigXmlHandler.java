/*
 * Turns a configuration document into calls on a Module through SAX callbacks. Three element names
 * open an entry: each one clears the gathered fields through reset and records the name attribute.
 * Five inner element names start a fresh TextAccumulator, and its trimmed text is stored in key,
 * kind, value, label or summary when that element ends. When one of three entry elements closes,
 * the fields gathered so far go to addClassEntry, addResourceEntry or addFilterEntry. The handler
 * keeps state across callbacks, so one instance serves one parse at a time.
 */
package com.welsavel.rhapsody.core;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

final class ConfigXmlHandler extends DefaultHandler {

    /**
     * Receives every finished entry and is set once in the constructor.
     */
    private Module module;

    /**
     * Holds the text of the current inner element and is null before the first one, so until then
     * characters are dropped.
     */
    private TextAccumulator textBuffer;

    /**
     * Entry fields gathered from the current entry's attribute and inner elements; reset clears
     * all of them when a new entry opens.
     */
    private String name;

    private String value;

    private String key;

    private String kind;

    private String label;

    private String summary;

    ConfigXmlHandler(final Module _module) {
        super();
        module = _module;
    }

    /**
     * Runs at the start of each entry so values from the previous entry do not carry into the next
     * one; an entry that lacks an inner element passes null for that field.
     */
    private void reset() {
        textBuffer = null;
        name = null;
        key = null;
        kind = null;
        label = null;
        summary = null;
        value = null;
    }

    /**
     * Element names are matched against names from decrypt, ignoring case. The order of the checks
     * matters, because a match returns early only while flowFlag is zero.
     */
    public void startElement(
            final String uri,
            final String localName,
            final String qName,
            final Attributes attributes) throws SAXException {
        // while the flag is zero, a matched element ends the handling
        final int flowFlag = StateManager.flowFlag;
        if ((0 == localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) ||
            (0 == localName.compareToIgnoreCase(
            	ConfigXmlHandler.decrypt("")
            )) ||
            (0 == localName.compareToIgnoreCase(
            	ConfigXmlHandler.decrypt("")
            ))) {
            reset();
            // The name comes from an attribute of the opening tag; Attributes.getValue gives null
            // when that attribute is absent.
            name = attributes.getValue(
                ConfigXmlHandler.decrypt("")
                );
            if (flowFlag == 0) {
                return;
            }
        }
        if ((0 == localName.compareToIgnoreCase(
                		ConfigXmlHandler.decrypt("")
                )) ||
            (0 == localName.compareToIgnoreCase(
            		ConfigXmlHandler.decrypt("")
            )) ||
            (0 == localName.compareToIgnoreCase(
            		ConfigXmlHandler.decrypt("")
            )) ||
            (0 == localName.compareToIgnoreCase(
            		ConfigXmlHandler.decrypt("")
            )) ||
            (0 == localName.compareToIgnoreCase(
            		ConfigXmlHandler.decrypt("")
            ))) {
            /*
              The inner elements carry only text content, so a single shared
              text buffer collects it until the element ends.
             */
            textBuffer = new TextAccumulator();
            if (flowFlag == 0) {
                return;
            }
        }
        // When this check is reached, any name other than the one accepted here aborts the parse
        // with a SAXException whose message starts with the element name.
        if (0 != localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            throw new SAXException(
                new StringBuffer(
                    localName
                    )
                    .append(
                    	ConfigXmlHandler.decrypt("")
                    )
                    .toString()
            );
        }
    }

    /**
     * Closing an entry element hands the gathered fields to the Module, and closing an inner
     * element copies the accumulator's text into its field. So inner elements must close before
     * their entry's end tag to be included.
     */
    public void endElement(
            final String uri,
            final String localName,
            final String qName) throws SAXException {
        final int flowFlag = StateManager.flowFlag;
        if (0 == localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            // Class entries take all six fields, resource entries omit value, and filter entries
            // keep only name, kind and key.
            module.addClassEntry(
                name,
                value,
                kind,
                key,
                label,
                summary
                );
            if (flowFlag == 0) {
                return;
            }
        }
        if (0 == localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            module.addResourceEntry(
                name,
                kind,
                key,
                label,
                summary
                );
            if (flowFlag == 0) {
                return;
            }
        }
        if (0 == localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            module.addFilterEntry(
                name,
                kind,
                key
                );
            if (flowFlag == 0) {
                return;
            }
        }
        if (0 == localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            // textBuffer was created by startElement for this same element, and trimming means "
            // abc \n" is stored as "abc".
            key = textBuffer.getText();
            if (flowFlag == 0) {
                return;
            }
        }
        if (0 == localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            kind = textBuffer.getText();
            if (flowFlag == 0) {
                return;
            }
        }
        if (0 == localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            value = textBuffer.getText();
            if (flowFlag == 0) {
                return;
            }
        }
        if (0 == localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            label = textBuffer.getText();
            if (flowFlag == 0) {
                return;
            }
        }
        if (0 == localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            summary = textBuffer.getText();
            if (flowFlag == 0) {
                return;
            }
        }
        if (0 != localName.compareToIgnoreCase(
        		ConfigXmlHandler.decrypt("")
        )) {
            throw new SAXException(
                new StringBuffer(
                    localName
                    )
                    .append(
                    		ConfigXmlHandler.decrypt("")
                    )
                    .toString()
            );
        }
    }
    
    /**
     * SAX may deliver one element's text in several chunks, and appending each chunk keeps the
     * whole text.
     */
    public void characters(
            final char[] ch,
            final int start,
            final int length) throws SAXException {
        if (textBuffer != null) {
            textBuffer.append(ch, start, length);
        }
    }

    private static String decrypt(String s) {
        if (s.length() == 0) return s;
        char[] decryptChar = s.toCharArray();
        int index = 0;
        // each character is XORed with a key that repeats every five positions
        do {
            int key;
            switch (index % 5) {
                case 0:
                    key = 26;
                    break;
                case 1:
                    key = 38;
                    break;
                case 2:
                    key = 78;
                    break;
                case 3:
                    key = 52;
                    break;
                default:
                    key = 72;
                    break;
            }
            decryptChar[index] = (char) (decryptChar[index] ^ key);
            index++;
        } while (index < decryptChar.length);
        return new String(decryptChar);
    }

}
