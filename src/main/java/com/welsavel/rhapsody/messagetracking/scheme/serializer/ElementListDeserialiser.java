/*
 * Turns each node that matches a child path under a parent path into one configuration object and
 * appends it to a list owned by the caller. deserializeElement finds the nodes through the shared
 * JXPath context and turns each one into its own path. It hands that path to the subclass's
 * createConfigurationObject. Results build up in the list across calls, and any failure is
 * rethrown as a single SchemeSerializationException that names the parent path.
 */
package com.welsavel.rhapsody.messagetracking.scheme.serializer;

import java.util.Iterator;
import java.util.List;

import org.apache.commons.jxpath.JXPathContext;
import org.apache.commons.jxpath.ri.model.NodePointer;

public abstract class ElementListDeserialiser extends AbstractSchemeConfigurationElementDeserialiser {

    /**
     * Filled in place and never cleared here, so calling deserializeElement twice for the same
     * parent adds every object a second time.
     */
    private final List elements;
    private final String elementPath;

    public ElementListDeserialiser(JXPathContext context, List elements, String elementName) {
        super(context);
        this.elements = elements;
        elementPath = elementName;
    }

    public final void deserializeElement(String parentElementPath) throws SchemeSerializationException {
        String elementPathString = parentElementPath + "" + elementPath;
        try {
            Iterator pathIterator = context.iteratePointers(elementPathString);
            while (pathIterator.hasNext()) {
                NodePointer nodePointer = (NodePointer) pathIterator.next();
                // asPath yields a path to this one node, so the subclass reads the attributes of
                // exactly this match rather than those of its siblings.
                String nodePath = nodePointer.asPath();
                elements.add(createConfigurationObject(nodePath));
            }
        } catch (Exception e) {
            // Failures from the subclass, including its own SchemeSerializationException, are
            // wrapped again here, so the cause chain can be two levels deep.
            throw new SchemeSerializationException(decode("") +
                                                   parentElementPath + "", e);
        }
    }

    protected abstract Object createConfigurationObject(String parentElementPath)
                              throws SchemeSerializationException;

    // Reverses the XOR masking applied to the string literals of this class.
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int index = 0;
        do {
            int key;
            switch (index % 5) {
                case 0: key = 82; break;
                case 1: key = 71; break;
                case 2: key = 126; break;
                case 3: key = 98; break;
                default: key = 91; break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars);
    }
}
