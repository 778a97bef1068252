/*
 * Scheduled task that stops one communication point. When run, it asks the StateManager singleton
 * to stop the point whose name comes from the scheduler, passing the scheduler's administration
 * session. Its name and toString include the point's user name, fetched on each call. It reports
 * itself as long-running.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.schedule.ScheduledTask;

class StopCommunicationPointTask implements ScheduledTask {
    private final CommunicationPointScheduler scheduler;
    
    StopCommunicationPointTask( CommunicationPointScheduler scheduler ) {
        this.scheduler = scheduler;
    }

    public String getName() {
        // The user name is fetched from StateManager on every call, so the name follows later
        // changes.
        return decodeString( "" ) +
            StateManager.getInstance().getCommPointUserName( 
                CommunicationPointScheduler.getSchedulerName( scheduler ) ) + 
                "";
    }
    
    public void executeTask() {
        StateManager.getInstance().stopCommunicationPoint( 
                CommunicationPointScheduler.getSchedulerName( scheduler ), 
                CommunicationPointScheduler.getAdministrationSession() );
    }
    
    public String toString() {
        return getName();
    }
    
    /**
     * Stopping is reported as long-running, unlike the matching start task.
     */
    public boolean isLongRunning() {
        return true;
    }
    
    // Restores an obfuscated literal by XOR-ing each character with a repeating five-value key.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        int n = chars.length;
        if (n == 0) return str;
        int i = 0;
        do {
            chars[i] ^= (i % 5 == 0) ? 75 : ((i % 5 == 1) ? 29 : ((i % 5 == 2) ? 28 : ((i % 5 == 3) ? 89 : 24)));
            i++;
        } while (i < n);
        return new String(chars);
    }
}
