/*
 * Handles the firing of a resend-delay timer by running a resend for the tracking state held by
 * the owning SetResendDelayAction. It takes that state's per-tracking-id update lock from the
 * context's synchronizer, performs a ResendAction while holding it, and releases the lock in a
 * finally block. This way, other updates to the same tracking id that go through the synchronizer
 * are serialized with the resend.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.TrackingResendDelayTimeoutListener;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdateSynchronizer;

class ResendDelayTimeoutHandler implements TrackingResendDelayTimeoutListener
{
    private final TrackingActionContext context;
    private final SetResendDelayAction setResendDelayAction;
    
    ResendDelayTimeoutHandler(final SetResendDelayAction setResendDelayAction, final TrackingActionContext context) throws InterruptedException {
        this.setResendDelayAction = setResendDelayAction;
        this.context = context;
    }
    
    @Override
    public void onTimeoutOccured() throws InterruptedException {
        final TrackingStateUpdateSynchronizer trackingStateUpdateSynchronizer = this.context.getTrackingStateUpdateSynchronizer();
        // The lock is obtained before the try, so the finally block only ever releases a lock that
        // was actually handed out. If getUpdateStateLock itself throws, nothing is released.
        final Object updateStateLock = trackingStateUpdateSynchronizer.getUpdateStateLock(SetResendDelayAction.getCurrentState(this.setResendDelayAction).getTrackingId());
        try {
            // The state is read from the action again here instead of reusing the lookup above, so
            // the resend works on whatever state the action holds at this moment.
            new ResendAction(SetResendDelayAction.getCurrentState(this.setResendDelayAction), 1).perform(this.context);
        }
        catch (TrackingActionFailedException ex) {
            // onTimeoutOccured may only throw InterruptedException, so the checked action failure
            // is wrapped in an unchecked exception with the original kept as its cause.
            throw new RuntimeException(decode(""), ex);
        }
        finally {
            trackingStateUpdateSynchronizer.releaseUpdateStateLock(updateStateLock);
        }
    }
    
    // Decodes an obfuscated string by XOR-ing each char with a repeating five-value key.
    private static String decode(final String s) {
        // An empty input is returned unchanged, because the do-while below always runs once and
        // would otherwise read chars[0] of an empty array.
        if (s.length() == 0) return s;
        final char[] chars = s.toCharArray();
        final int length = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 56;
                    break;
                case 1:
                    key = 87;
                    break;
                case 2:
                    key = 45;
                    break;
                case 3:
                    key = 111;
                    break;
                default:
                    key = 19;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }

}
