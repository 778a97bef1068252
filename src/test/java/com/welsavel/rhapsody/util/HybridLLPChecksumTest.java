/*
 * Checks that one HybridLLPChecksum object gives the same result when calculate runs twice over
 * the same six bytes, so its first call doesn't differ from later ones.
 */
package com.welsavel.rhapsody.util;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class HybridLLPChecksumTest {

    @Test
    public void firstChecksumMatchesLaterOnes() throws Exception {
        byte[] message = "MSH|42".getBytes("ISO-8859-1");
        HybridLLPChecksum checksum = new HybridLLPChecksum();
        byte[] first = checksum.calculate(message, 0, message.length);
        assertArrayEquals(first, checksum.calculate(message, 0, message.length));
    }
}
