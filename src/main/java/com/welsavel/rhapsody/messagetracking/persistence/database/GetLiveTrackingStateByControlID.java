/*
 * Supplies the select statement for a control-ID lookup. The constructor passes every argument
 * unchanged to GetTrackingStateByControlID, which binds the parameters, runs the query, filters
 * the rows and builds the result.
 */
package com.welsavel.rhapsody.messagetracking.persistence.database;

import com.welsavel.rhapsody.messagetracking.MessageControlId;

public class GetLiveTrackingStateByControlID
extends GetTrackingStateByControlID {
    public GetLiveTrackingStateByControlID(MessageControlId messageControlId, long routeId, int stateType, String sourceName) {
        super(messageControlId, routeId, stateType, sourceName);
    }

    /**
     * The inherited execute prepares this text. It must take the owner ID as parameter 1 and the
     * state type as parameter 2, and it must return the columns that TrackingStateBuilder reads.
     */
    protected String getSelectTrackingStateSql() {
        return decode("");
    }

    // Decodes an obfuscated string literal by XOR with a repeating five-value key.
    private static String decode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 103;
                    break;
                case 1:
                    key = 97;
                    break;
                case 2:
                    key = 59;
                    break;
                case 3:
                    key = 43;
                    break;
                default:
                    key = 61;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
}
