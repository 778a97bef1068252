/*
 * Checks that toHexString with offset 1 and length 2 gives the hex of bytes 2 and 3 only, two
 * digits each.
 */
package com.welsavel.rhapsody.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StringUtilsTest {

    @Test
    public void hexOfARangeCoversEveryByteInIt() {
        assertEquals("0203", StringUtils.toHexString(new byte[] { 1, 2, 3, 4 }, 1, 2));
    }
}
