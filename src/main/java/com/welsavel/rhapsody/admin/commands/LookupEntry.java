/*
 * Immutable pair of a track id and the real-id string found for it. RealIdLookup builds one entry
 * per resolved track.
 */
package com.welsavel.rhapsody.admin.commands;

final class LookupEntry {

    private final Long trackId;
    private final String realId;
    private final DeleteTrackCommand owner;
    
    LookupEntry(DeleteTrackCommand delTrackCmd, Long trkId, String realIdStr) {
	    owner = delTrackCmd;
        trackId = trkId;
        realId = realIdStr;
    }
    
    Long getTrackId() { return trackId; }
    
    String getRealId() { return realId; }
    
}
