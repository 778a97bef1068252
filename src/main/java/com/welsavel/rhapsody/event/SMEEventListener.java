package com.welsavel.rhapsody.event;

/**
 *  Interface definition for all event listeners.  If you wish to receive
 *  events you need to implement this interface and register it with a
 *  dispatcher.
 */
public interface SMEEventListener {
    /**
     * Invoked by the dispatcher when an event is fired.
     *
     * @param e The event being fired
     */
    void receiveEvent(SMEEvent e);
}
