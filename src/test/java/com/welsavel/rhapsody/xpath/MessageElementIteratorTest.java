/*
 * Checks the child iterator of MessageElementPointer over a parsed MSH segment whose children hold
 * 42 and Smith. Iterating forward from a start node must begin at the child after it. Iterating in
 * reverse with no start node must begin at the last child.
 */
package com.welsavel.rhapsody.xpath;

import static org.junit.Assert.assertEquals;

import com.orion.welsavel3.MessageElement;
import com.orion.welsavel3.MessageFactory;

import java.io.ByteArrayInputStream;
import java.util.Locale;

import org.apache.commons.jxpath.ri.model.NodeIterator;
import org.junit.Test;

public class MessageElementIteratorTest {

    private static MessageElement segment() throws Exception {
        MessageFactory factory = new MessageFactory();
        // Element 0 of the parsed message is the segment. Smith is its last child and follows
        // child 0, as both tests rely on.
        factory.loadDefinition(new ByteArrayInputStream("ORDERS\nMSH id name\n".getBytes("ISO-8859-1")));
        return factory.parse(new ByteArrayInputStream("MSH|42|Smith\n".getBytes("ISO-8859-1"))).getElementAt(0);
    }

    @Test
    public void forwardIterationFromAStartNodeBeginsAtItsNextSibling() throws Exception {
        MessageElement segment = segment();
        // The start pointer is the segment's first child. With no node test (null) and reverse
        // false, position 1 is the child right after it.
        NodeIterator children = new MessageElementPointer(segment, Locale.ROOT).childIterator(null, false,
                new MessageElementPointer(segment.getElementAt(0), Locale.ROOT));
        // Positions count from 1, as JXPath node iterators do.
        children.setPosition(1);
        assertEquals("Smith", ((MessageElement) children.getNodePointer().getNodeValue()).getValue());
    }

    @Test
    public void reverseIterationWithoutStartBeginsAtTheLastChild() throws Exception {
        MessageElement segment = segment();
        NodeIterator children = new MessageElementPointer(segment, Locale.ROOT).childIterator(null, true, null);
        children.setPosition(1);
        assertEquals("Smith", ((MessageElement) children.getNodePointer().getNodeValue()).getValue());
    }
}
