/*
 * A GetTrackingState whose only change is the select SQL it supplies. The constructor passes the
 * source ID and the state class name to the parent unchanged.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

/**
 * Get the latest sent tracking state regardless to control ID
 *
 */
public class GetLatelySentTrackingState extends GetTrackingState {

    public GetLatelySentTrackingState(final long sourceID, final String trackingStateClassName) { 
        super(sourceID, trackingStateClassName); 
    }
    
    /**
     * Overrides the parent's SQL hook. The string is decoded again on every call rather than
     * cached.
     */
    protected String getSelectTrackingStateSql() {
        
        final String sql = decodeString("");
        
        return sql;
        
    }

    /**
     * XORs each char with one of five key values, chosen by index mod 5. Because XOR undoes
     * itself, applying it twice returns the input.
     */
    private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int v;
            switch (i % 5) {
                case 0: v = 0x41; break;
                case 1: v = 0x70; break;
                case 2: v = 0x60; break;
                case 3: v = 0x39; break;
                default: v = 0x59; break;
            }
            chars[i] = (char) (chars[i] ^ v);
            i++;
        } while (i < len);
        return new String(chars);
    }
    
}
