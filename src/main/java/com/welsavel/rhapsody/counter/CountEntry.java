/*
 * Holds one named counter's initial count and its most recent current count, so that a batch of
 * changes keeps only the newest value per name. update overwrites the current count, and the
 * static accessors let other classes in the package read the fields.
 */
package com.welsavel.rhapsody.counter;

final class CountEntry {
    private final String name;
    private final long initialCount;
    /**
     * Stays 0 until update is first called.
     */
    private long currentCount = 0;

    public
    CountEntry(String name, long initialCount)
    {
        this.name = name;
        this.initialCount = initialCount;
    }

    public void
    update(long currentCount)
    {
        this.currentCount = currentCount;
    }

    public String
    toString()
    {
        StringBuffer b = new StringBuffer(unscramble(""));
        b.append(name);
        b.append(unscramble(""));
        b.append(initialCount);
        b.append(unscramble(""));
        b.append(currentCount);
        b.append("");
        return b.toString();
    }

    public int
    hashCode()
    {
        // Only the name feeds the hash. equals is not overridden, so two entries with the same
        // name are still distinct objects.
        return name.hashCode();
    }

    static String
    getName(CountEntry e)
    {
        return e.name;
    }

    static long
    getInitialCount(CountEntry e)
    {
        return e.initialCount;
    }

    static long
    getCurrentCount(CountEntry e)
    {
        return e.currentCount;
    }

    /**
     * XORs each char with one of five keys, picked by its position mod 5. Applying the method
     * twice returns the input.
     */
    private static String unscramble(String input) {
        char[] chars = input.toCharArray();
        int len = chars.length;

        for (int i = 0; i < len; i++) {
            int key;
            switch (i % 5) {
                case 0: key = 0x4b; break;
                case 1: key = 0x77; break;
                case 2: key = 0x53; break;
                case 3: key = 0x30; break;
                default: key = 0x33; break;
            }
            chars[i] = (char)(chars[i] ^ key);
        }
   
        return new String(chars);
    }
}
