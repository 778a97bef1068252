package com.welsavel.rhapsody.event;

/**
 * The EventDispatcher delivers fired events to the listeners subscribed
 * to it. Any object which has a reference to an EventDispatcher can fire
 * events to those subscribed to that EventDispatcher.
 */
public interface EventDispatcher {

    /**
     * Add an administration event to the events to be delivered.
     *
     * @param e the event to deliver.
     */
    void fireAdministrationEvent(SMEEvent e);

    /**
     * Add a monitoring event to the events to be delivered.
     *
     * @param e the event to deliver.
     */
    void fireMonitoringEvent(SMEEvent e);

    /**
     * Add a monitoring event listener to this dispatcher.
     *
     * @param eventListener the listener to add
     */
    void addMonitoringEventListener(SMEEventListener eventListener);

    /**
     * Remove a monitoring event listener from this dispatcher.
     *
     * @param eventListener the listener to remove
     */
    void removeMonitoringEventListener(SMEEventListener eventListener);

    /**
     * Add an administration event listener to this dispatcher.
     *
     * @param eventListener the event listener to add.
     */
    void addAdministrationEventListener(SMEEventListener eventListener);

    /**
     * Remove an administration event listener from this dispatcher.
     *
     * @param eventListener the event listener to remove.
     */
    void removeAdministrationEventListener(SMEEventListener eventListener);
}
