/*
 * A GetTrackingStateByControlID that changes only the select SQL. The constructor forwards the
 * control ID, source ID, route ID and state class name to the parent unchanged.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;

public class GetLatelySentTrackingStateByControlID extends GetTrackingStateByControlID {
    
    public GetLatelySentTrackingStateByControlID(final MessageControlId messageControlId, final long sourceID, final int routeID, final String trackingStateClassName) { 
        super(messageControlId, sourceID, routeID, trackingStateClassName); 
    }

    
    /**
     * Overrides the parent's SQL hook and decodes the string again on each call, with no caching.
     */
    protected String getSelectTrackingStateSql() {
        
        return decodeString17("");
        
    }

    /**
     * Each char is XORed with a key value taken by index mod 5. The empty-string return is needed
     * because the do-while body would otherwise read chars[0].
     */
    private static String decodeString17(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int len = chars.length;
        int i = 0;
        do {
            int v;
            switch (i % 5) {
                case 0: v = 0x19; break;
                case 1: v = 0x7a; break;
                case 2: v = 0x1c; break;
                case 3: v = 0x1d; break;
                default: v = 0xc; break;
            }
            chars[i] = (char) (chars[i] ^ v);
            i++;
        } while (i < len);
        return new String(chars);
    }
}
