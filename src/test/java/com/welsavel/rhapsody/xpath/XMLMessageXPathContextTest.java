/*
 * Checks XMLMessageXPathContext, which parses an XML message from a stream and then reads, writes
 * and removes values by XPath. Values come back as lists, a path matching nothing gives null,
 * writes show up in getMessage, and malformed XML throws XPathException.
 * NonParsingMessageXPathContext, built on unfinished XML without throwing, must take a new message
 * through setMessage.
 */
package com.welsavel.rhapsody.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.util.Collections;

import org.junit.Test;

public class XMLMessageXPathContextTest {

    private static XMLMessageXPathContext parse(String xml) throws XPathException {
        // getBytes uses the platform charset, and the test messages are plain ASCII.
        return new XMLMessageXPathContext(new ByteArrayInputStream(xml.getBytes()));
    }

    @Test
    public void readsAndWritesValuesOfAParsedMessage() throws Exception {
        XMLMessageXPathContext context = parse("<order><id>7</id><item><sku>A</sku></item><item><sku>B</sku></item></order>");

        assertEquals("order", context.getMessageName());
        // XPath indexes count from 1, so item[2] is the second item, whose sku is B.
        assertEquals(Collections.singletonList("B"), context.extractXPathValue("/order/item[2]/sku"));

        context.insertXPathValue("/order/item[1]/sku", "Z");
        // /order/note doesn't exist yet, so the insert has to create the element, not only change
        // existing text.
        context.insertXPathValue("/order/note", "rush");

        // Reparsing the written bytes proves the edits reached the serialised message. The id
        // check shows that untouched content was kept.
        XMLMessageXPathContext written = parse(new String(context.getMessage()));
        assertEquals(Collections.singletonList("Z"), written.extractXPathValue("/order/item[1]/sku"));
        assertEquals(Collections.singletonList("rush"), written.extractXPathValue("/order/note"));
        assertEquals(Collections.singletonList("7"), written.extractXPathValue("/order/id"));
    }

    @Test
    public void messageNamingADtdThatIsNotAtHandIsRead() throws Exception {
        // order.dtd can't be found, so parsing has to go on without loading it.
        XMLMessageXPathContext context = parse("<!DOCTYPE order SYSTEM \"order.dtd\"><order><id>7</id></order>");
        assertEquals(Collections.singletonList("7"), context.extractXPathValue("/order/id"));
    }

    @Test
    public void pathMatchingNothingReadsNoValues() throws Exception {
        assertNull(parse("<order><id>7</id></order>").extractXPathValue("/order/missing"));
    }

    @Test
    public void malformedMessageIsRefused() {
        try {
            parse("<order><id>7</order>");
            fail("parsed a malformed message");
        } catch (XPathException expected) {
        }
    }

    @Test
    public void removingAPathRemovesEveryNodeItMatches() throws Exception {
        XMLMessageXPathContext context = parse("<a><b>1</b><b>2</b><b>3</b><c>4</c></a>");
        // /a/b matches three elements; all of them go, and the sibling c stays.
        context.removeXPath("/a/b");
        assertNull(context.extractXPathValue("/a/b"));
        assertEquals(Collections.singletonList("4"), context.extractXPathValue("/a/c"));
    }

    @Test
    public void contextOfAFailedParseTakesTheNextMessage() throws Exception {
        // "<a>" isn't well-formed, yet this constructor doesn't throw.
        MessageXPathContext context = new NonParsingMessageXPathContext(new ByteArrayInputStream("<a>".getBytes()));
        context.setMessage("<a><b>1</b></a>".getBytes());
        assertEquals(Collections.singletonList("1"), context.extractXPathValue("/a/b"));
    }
}
