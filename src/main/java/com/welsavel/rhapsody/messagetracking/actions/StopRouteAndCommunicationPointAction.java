/*
 * Implements a tracking action that stops a route and then the communication point a tracked
 * message was sent through, both via the context's Rhapsody component controller. The
 * communication point, message and tracking ids come from the SentState, and the message store and
 * queue holder are passed along to the controller. Each step turns its own RhapsodyException into
 * a TrackingActionFailedException naming either the route or the communication point.
 */
package com.welsavel.rhapsody.messagetracking.actions;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.messagetracking.TrackingAction;
import com.welsavel.rhapsody.messagetracking.TrackingActionContext;
import com.welsavel.rhapsody.messagetracking.states.SentState;
import com.welsavel.rhapsody.persistence.MessageStore;
import com.welsavel.rhapsody.queue.MessageQueueHolder;

public class StopRouteAndCommunicationPointAction implements TrackingAction
{
    private final String routeId;
    private final SentState sentState;
    private final MessageStore messageStore;
    private final MessageQueueHolder messageQueueHolder;
    
    public StopRouteAndCommunicationPointAction(final String routeId, final SentState sentState, final MessageStore messageStore, final MessageQueueHolder messageQueueHolder) {
        this.routeId = routeId;
        this.sentState = sentState;
        this.messageStore = messageStore;
        this.messageQueueHolder = messageQueueHolder;
    }
    
    public void perform(final TrackingActionContext trackingActionContext) throws TrackingActionFailedException {
        // The route is stopped first. If that throws, perform exits here and the communication
        // point is never touched.
        try {
            trackingActionContext.getRhapsodyComponentController().stopRoute(this.routeId);
        }
        catch (RhapsodyException ex) {
            throw new TrackingActionFailedException(new StringBuffer().append(decode("")).append(this.routeId).append("").toString(), ex);
        }
        // The communication point ids are read from the state only after the route stop has
        // succeeded.
        final String communicationPointId = this.sentState.getCommunicationPointId();
        final long messageId = this.sentState.getMessageId();
        final long trackingId = this.sentState.getTrackingId();
        try {
            // If this second stop fails, the route stopped above stays stopped, because nothing in
            // this method restarts it.
            trackingActionContext.getRhapsodyComponentController().stopCommunicationPoint(communicationPointId, messageId, trackingId, this.messageStore, this.messageQueueHolder);
        }
        catch (RhapsodyException ex2) {
            // The failure message names the communication point, which tells it apart from the
            // route failure reported above.
            throw new TrackingActionFailedException(new StringBuffer().append(decode("")).append(communicationPointId).append("").toString(), ex2);
        }
    }
    
    // Decodes an obfuscated string by XOR-ing each char with a repeating five-value key.
    private static String decode(final String s) {
        // An empty input is returned unchanged, because the do-while would otherwise index
        // chars[0] of an empty array.
        if (s.length() == 0) return s;
        final char[] chars = s.toCharArray();
        final int length = chars.length;
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 68;
                    break;
                case 2:
                    key = 113;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 108;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < length);
        return new String(chars);
    }

}
