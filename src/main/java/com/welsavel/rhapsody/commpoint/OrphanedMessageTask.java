/*
 * Scheduled task that clears messages whose connection node is missing or no longer valid. On each
 * run it reads the valid connection IDs from the scheduler's communication point and wraps them in
 * a ConnectionNodeMessageCondition. It then takes matching messages off the scheduler's queue
 * without blocking, deletes each one from the persistence store and logs it. If a delete fails,
 * the message goes back on the queue. The run ends when no message matches, after the first
 * message if CommunicationPointException.stopAfterFirst is set, or when the queue or store reports
 * an interrupt or a closed database.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.schedule.ScheduledTask;

import java.util.Set;

class OrphanedMessageTask implements ScheduledTask {
    private final OnlineModeCommunicationPointScheduler scheduler;
    private final String userName;
    
    OrphanedMessageTask( OnlineModeCommunicationPointScheduler scheduler ) {
        this.scheduler = scheduler;
        
        // The user name is looked up once, here, so every later getName call reuses this value.
        userName = 
            StateManager.getInstance().getCommPointUserName( 
                OnlineModeCommunicationPointScheduler.getName( this.scheduler ) );
    }

    public String getName() {
        return decodeString( "" ) + userName + "";
    }
    
    public void executeTask() {
        // The IDs are read again on each run, so the condition matches against the connections
        // that are valid at that moment.
        Set connectionIDs = 
            OnlineModeCommunicationPointScheduler.getCommunicationPoint( scheduler ).getValidConnectionIDs();
        ConnectionNodeMessageCondition msgCond = 
            new ConnectionNodeMessageCondition( this, connectionIDs );
        try {
            Message msg = 
                OnlineModeCommunicationPointScheduler.getMessageQueue( 
                        scheduler).getMessageNoWait( msgCond );
            
            do {
                // A null result means no queued message matches the condition, which ends the run
                // normally.
                if ( msg == null ) return;
                    
                long id = msg.getMessageID();
                // The flag turns true only after removeMessage returns. If removal throws, the
                // finally block puts the message back on the queue before the exception leaves
                // this block.
                boolean threadSuccess = false;
                try {
                    // Delete the message from the persistence store.
                    OnlineModeCommunicationPointScheduler.getPersistenceManager( 
                            scheduler ).removeMessage( msg );
                    threadSuccess = true;
                    
                    // Logging comes after the flag is set, so a failure here cannot re-queue a
                    // message that was already deleted.
                    OnlineModeCommunicationPointScheduler.getLogger( scheduler ).info( getName() + decodeString( "" ) + id + "" + decodeString( "" ) + msg.getConnectionNode() + "" );
                }
                finally {
                    // Put the message back on the queue if it could not be removed.
                    if ( !threadSuccess ) {
                        OnlineModeCommunicationPointScheduler.getMessageQueue( 
                                scheduler ).addMessage( msg );
                    }
                }
                
                msg = OnlineModeCommunicationPointScheduler.getMessageQueue( 
                        scheduler).getMessageNoWait( msgCond );
            }
            while ( !CommunicationPointException.stopAfterFirst );
        }
        catch (InterruptedException ie) {
            // Interruption is only logged. The task ends its run and does not re-throw.
            OnlineModeCommunicationPointScheduler.getLogger( scheduler ).error( decodeString( "" ) + getName(), ie );
        }
        catch (DBClosedException dbce) {
            OnlineModeCommunicationPointScheduler.getLogger( scheduler ).error( decodeString( "" ) + getName(), dbce );
            return;
        }
    }
    
    public String toString() {
        return getName();
    }
    
    /**
     * The orphan sweep is reported as not long-running.
     */
    public boolean isLongRunning() {
        return false;
    }
    
    // Restores an obfuscated literal by XOR-ing each character with a repeating five-value key.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        int n = chars.length;
        if (n == 0) return str;
        int i = 0;
        do {
            chars[i] ^= (i % 5 == 0) ? 51 : ((i % 5 == 1) ? 123 : ((i % 5 == 2) ? 21 : ((i % 5 == 3) ? 110 : 56)));
            i++;
        } while (i < n);
        return new String(chars);
    }
}
