/*
 * Writes a collection as repeated child elements of one fixed name under a given parent DOM
 * element. serialiseElement accepts either a List or an Iterator that is already open. It creates
 * one element per item from the shared Document and lets the subclass fill it through
 * serialiseChildElement, then appends it. The output order therefore follows the iteration order.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import java.util.Iterator;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public abstract class ElementListSerialiser extends AbstractSchemeConfigurationElementSerialiser {

    private final String elementName;

    public ElementListSerialiser(Document document, String elementName) {
        super(document);
        this.elementName = elementName;
    }

    public final void serialiseElement(Object elementList, Element parentElement) throws
                                                                                SchemeSerializationException {
        // A null collection is treated as empty rather than as an error.
        if (elementList == null)
            return;

        Iterator iter = null;
        if (elementList instanceof List)
            iter = ((List) elementList).iterator();
        else if (elementList instanceof Iterator)
            iter = (Iterator) elementList;
        else
            throw new SchemeSerializationException(decode("") + parentElement.getNodeName() +
                                                   decode("") + elementList.getClass() +
                                                   decode(""));

        while (iter.hasNext()) {
            Element childElement = createElement(elementName);
            Object child = iter.next();
            // Each child is filled before it is appended, so if the subclass throws, that element
            // is never attached while the items already written stay in the parent.
            serialiseChildElement(child, childElement);
            parentElement.appendChild(childElement);
        }
    }

    protected abstract void serialiseChildElement(Object element, Element childElement)
                   throws SchemeSerializationException;

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: key = 42; break;
                case 1: key = 56; break;
                case 2: key = 103; break;
                case 3: key = 24; break;
                default: key = 53; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
