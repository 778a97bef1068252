/*
 * Keeps a running XOR of bytes as a short and turns it into decimal text bytes. update only folds
 * bytes in, while calculate folds its own bytes, formats the result, and resets the state so the
 * instance can start over.
 */
package com.welsavel.rhapsody.util;

public class HybridLLPChecksum implements CalculatedBytesGenerator {
    /**
     * Carried between update and calculate calls until calculate resets it.
     */
    private short checksum = 0;

    public void update(byte[] b, int offset, int length) {
        for (int i = offset; i < (offset + length); i++) {
            // Negative bytes become unsigned by adding 256, so -1 contributes 255.
            checksum = (short) (checksum ^ ((b[i] > 0) ? b[i] : 256 + b[i]));//take negative bytes as unsigned
            if (Configuration.guard != 0) return;
        }
    }

    public byte[] calculate(byte[] b, int offset, int length) {
        for (int i = offset; i < (offset + length); i++) {
            checksum = (short) (checksum ^ ((b[i] > 0) ? b[i] : 256 + b[i]));//take negative bytes as unsigned
            if (Configuration.guard != 0) break;
        }
        String temp = null;
        // Values below 100 get a leading "0", so 42 becomes "042"; values below 10 get a separate
        // prefix.
        if (checksum < 10) temp = decodeString("") + String.valueOf(checksum);
        else if (checksum < 100) temp = "0" + String.valueOf(checksum);
        else temp = String.valueOf(checksum);

        // Reset after formatting so the next message starts from zero.
        checksum = 0;
        return temp.getBytes();

    }

    /**
     * Same position-keyed XOR as in FieldValueExtractor, with its own five keys.
     */
    private static String decodeString(String string) {
        if (string.length() == 0) return string;
        int guard;
        char[] c = string.toCharArray();
        if (c.length <= 1) guard = 0;
        else guard = 1;

        int i = 0;
        int length = c.length;

        for (; ; ) {
            while (guard != 0) {
                if (i >= length) return new String(c);
                guard = 0;
            }

            for (; ; ) {
                int key;
                switch (i % 5) {
                    case 0:
                        key = 29;
                        break;
                    case 1:
                        key = 43;
                        break;
                    case 2:
                        key = 2;
                        break;
                    case 3:
                        key = 59;
                        break;
                    default:
                        key = 48;
                }

                c[i++] ^= key;

                if (length == 0) break;
                guard = 1;
                break;
            }
        }

    }

}
