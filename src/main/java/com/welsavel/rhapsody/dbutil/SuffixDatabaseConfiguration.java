/*
 * Implements DatabaseConfiguration for databases that are identified by name alone. The URL is a
 * decoded prefix followed by the database name, and the driver and default name also come from the
 * private decoder.
 */
package com.welsavel.rhapsody.dbutil;

class SuffixDatabaseConfiguration implements DatabaseConfiguration {
    public java.lang.String getDefaultDriver() {
		return decodeString("");
    }

    public java.lang.String getURL(java.lang.String host, int port, java.lang.String dbName) {
		// host and port are ignored. ("h", 5432, "db") and (null, 0, "db") produce the same URL.
		StringBuffer url = new StringBuffer(decodeString("") + dbName);
        return url.toString();
    }

    public java.lang.String getDatabaseName() {
		return decodeString("");
    }
    
    // XORs every character with a key that repeats every five positions.
    private static String decodeString(String key) {
        // Returns empty input as is, since the do-while body would otherwise index an empty array.
        if (key.length() == 0) return key;
        char[] ary = key.toCharArray();
        int len = ary.length;
        int ii = 0;
        do {
            int mask;
            // Position 4 falls to the default branch and uses mask 6; position 5 starts the cycle
            // again with mask 85.
            switch (ii % 5) {
                case 0:
                    mask = 85;
                    break;
                case 1:
                    mask = 102;
                    break;
                case 2:
                    mask = 38;
                    break;
                case 3:
                    mask = 62;
                    break;
                default:
                    mask = 6;
                    break;
            }
            ary[ii] = (char) (ary[ii] ^ mask);
            ii++;
        } while (ii < len);
        return new String(ary);
    }
}
