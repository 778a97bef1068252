/*
 * Selects which queued messages the orphaned-message sweep may take. A message matches when it has
 * no connection node, or has one that is not in the given set of connection IDs. A null or empty
 * set matches every message.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessageCondition;

import java.util.Set;

class ConnectionNodeMessageCondition implements MessageCondition {
    private final Set connectionIDs;
    private final OrphanedMessageTask owner;
    
    ConnectionNodeMessageCondition( 
            OrphanedMessageTask owner, Set connectionIDs ) 
    {
        this.owner = owner;
        this.connectionIDs = connectionIDs;
    }
    
    public boolean matches( Message msg ) {
        // With no known connection IDs, no node can be confirmed valid, so every message is
        // accepted.
        if ( (connectionIDs == null) || (connectionIDs.size() == 0) ) {
            return true;
        }
        
        // Matches messages that have no connection node or one that is no longer valid.
        String connectionID = msg.getConnectionNode();
        return connectionID == null || !connectionIDs.contains(connectionID);
    }
}
