/*
 * Implements a tracking action that stops a single route by id through the context's Rhapsody
 * component controller. A controller failure is reported as a TrackingActionFailedException that
 * includes the route id.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;

public class StopRouteAction implements TrackingAction
{
    /**
     * The route id is fixed at construction, so every call to perform targets the same route.
     */
    private final String routeId;
    
    public StopRouteAction(final String routeId) {
        this.routeId = routeId;
    }
    
    public void perform(final TrackingActionContext trackingActionContext) throws TrackingActionFailedException {
        try {
            trackingActionContext.getRhapsodyComponentController().stopRoute(this.routeId);
        }
        catch (RhapsodyException ex) {
            // The RhapsodyException is kept as the cause, so the controller's failure detail
            // survives alongside the route id in the message.
            throw new TrackingActionFailedException(new StringBuffer().append(decode("")).append(this.routeId).append("").toString(), ex);
        }
    }
    
    // Decodes an obfuscated string by XOR-ing each char with a repeating five-value key.
    private static String decode(final String s) {
        // An empty input is returned unchanged, since the do-while always runs at least once and
        // would fail on an empty array.
        if (s.length() == 0) return s;
        final char[] chars = s.toCharArray();
        final int length = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 35;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 25;
                    break;
                case 3:
                    key = 16;
                    break;
                default:
                    key = 105;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }

}
