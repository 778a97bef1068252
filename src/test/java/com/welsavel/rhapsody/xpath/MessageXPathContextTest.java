package com.welsavel.rhapsody.xpath;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.util.Arrays;

import org.junit.Test;

public class MessageXPathContextTest {

    @Test
    public void removingAPathRemovesEveryNodeItMatches() throws Exception {
        MessageXPathContext context = new XMLMessageXPathContext(
                new ByteArrayInputStream("<a><b>1</b><b>2</b><b>3</b><c>4</c></a>".getBytes("UTF-8")));
        context.removeXPath("/a/b");
        assertNull(context.extractXPathValue("/a/b"));
        assertEquals(Arrays.asList("4"), context.extractXPathValue("/a/c"));
    }

    @Test
    public void contextOfAFailedParseTakesTheNextMessage() throws Exception {
        MessageXPathContext context = new NonParsingMessageXPathContext(
                new ByteArrayInputStream("<a>".getBytes("UTF-8")));
        context.setMessage("<a><b>1</b></a>".getBytes("UTF-8"));
        assertEquals(Arrays.asList("1"), context.extractXPathValue("/a/b"));
    }
}
