/*
 * Reacts to an expired response timeout for a tracked message. While holding the tracking id's
 * update lock, it first records a TimeoutAuditEvent and then performs the follow-up action that
 * the owning SetTimeoutAction carries. The lock comes from the context's
 * TrackingStateUpdateSynchronizer and is released in a finally block whether the audit, the
 * action, or neither fails.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingResponseTimeoutListener;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdateSynchronizer;
import com.welsavel.rhapsody.messagetracking.audit.TimeoutAuditEvent;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;

class ResponseTimeoutHandler implements TrackingResponseTimeoutListener
{
    private final TrackingActionContext context;
    private final SetTimeoutAction setTimeoutAction;
    
    ResponseTimeoutHandler(final SetTimeoutAction setTimeoutAction, final TrackingActionContext context) throws InterruptedException {
        this.setTimeoutAction = setTimeoutAction;
        this.context = context;
    }
    
    @Override
    public void onTimeoutOccured() throws InterruptedException {
        final TrackingStateUpdateSynchronizer trackingStateUpdateSynchronizer = this.context.getTrackingStateUpdateSynchronizer();
        // The lock is taken outside the try, so a failure to obtain it skips the release in the
        // finally block.
        final Object updateStateLock = trackingStateUpdateSynchronizer.getUpdateStateLock(SetTimeoutAction.getState(this.setTimeoutAction).getTrackingId());
        try {
            // The audit event is registered before the action runs, so a timeout is recorded even
            // if the action then fails. If registration throws TrackingPersistenceException, the
            // action is never performed.
            this.context.getTrackingAuditEventRegistrar().registerAuditEvent(new TimeoutAuditEvent(SetTimeoutAction.getState(this.setTimeoutAction).getTrackingId()));
            SetTimeoutAction.getAction(this.setTimeoutAction).perform(this.context);
        }
        catch (TrackingActionFailedException ex) {
            // Both checked failures become RuntimeException because the listener method only
            // declares InterruptedException. The cause is kept so the underlying error stays
            // visible.
            throw new RuntimeException(decode(""), ex);
        }
        catch (TrackingPersistenceException ex2) {
            throw new RuntimeException(decode(""), ex2);
        }
        finally {
            trackingStateUpdateSynchronizer.releaseUpdateStateLock(updateStateLock);
        }
    }
    
    // Decodes an obfuscated string by XOR-ing each char with a repeating five-value key.
    private static String decode(final String s) {
        // An empty input is returned unchanged, since the do-while always executes once and would
        // index past an empty array.
        if (s.length() == 0) return s;
        final char[] chars = s.toCharArray();
        final int length = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 25;
                    break;
                case 1:
                    key = 69;
                    break;
                case 2:
                    key = 63;
                    break;
                case 3:
                    key = 3;
                    break;
                default:
                    key = 39;
                    break;
            }
            // XOR with the same key sequence is its own inverse, so running a string through this
            // method twice gives back the original characters.
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }

}
