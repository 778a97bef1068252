/*
 * A GetTrackingState that changes only the select SQL it returns. The constructor passes the
 * source ID and the state class name to the parent as given.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

/**
 * Get the latest 'live' tracking state.
 *
 */
public class GetLiveTrackingState extends GetTrackingState {

    public GetLiveTrackingState(final long sourceID, final String trackingStateClassName) { 
        super(sourceID, trackingStateClassName); 
    }
    
    /**
     * Overrides the parent's SQL hook. The string is decoded afresh on each call.
     */
    protected String getSelectTrackingStateSql() {
        
        final String sql = decodeString("");
        
        return sql;
        
    }

    /**
     * XORs each char with one of five key values, selected by index mod 5. The empty check guards
     * the do-while from reading chars[0].
     */
    private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int v;
            switch (i % 5) {
                case 0: v = 0x14; break;
                case 1: v = 0x3e; break;
                case 2: v = 0x27; break;
                case 3: v = 0x74; break;
                default: v = 0xd; break;
            }
            chars[i] = (char) (chars[i] ^ v);
            i++;
        } while (i < len);
        return new String(chars);
    }
    
}
