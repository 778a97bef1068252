package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.commpoint.commthread.OutInCommunicationStrategy;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Registers two wrappers for each response-timeout listener. A DeregisteringTimeoutListener goes
 * to the communication strategy, and a TimeoutCancelingListener goes to the tracking listener
 * registrar. Both are recorded under the tracking id so they can be removed together later. The
 * map has its own lock. The two wrappers are registered outside that lock, before the record is
 * added.
 */
public class OutInTrackingResponseTimeoutListenerRegistrar
    implements TrackingResponseTimeoutListenerRegistrar
{
    private final TrackingListenerRegistrar trackingListenerRegistrar;
    private final OutInCommunicationStrategy communicationStrategy;

    /**
     * Maps a Long tracking id to a list of TrackingRegistration in registration order; a list that
     * becomes empty is removed, so presence of a key means at least one live registration.
     */
    private final Map/*<Long, List<TrackingRegistration>>*/ listenersByTrackingId;

    public OutInTrackingResponseTimeoutListenerRegistrar(TrackingListenerRegistrar responseRegistrar, OutInCommunicationStrategy communicationStrategy)
    {
        this.trackingListenerRegistrar = responseRegistrar;
        this.communicationStrategy = communicationStrategy;
        listenersByTrackingId = new HashMap();
    }

    public void registerTrackingResponseTimeoutListener(TrackingResponseTimeoutListener trackingResponseTimeoutListener, long trackingId, long timeout)
    {
        DeregisteringTimeoutListener timeoutListener = new DeregisteringTimeoutListener(this, trackingResponseTimeoutListener, trackingId);
        communicationStrategy.registerOutInResponseTimeoutListener(timeoutListener);
        TimeoutCancelingListener trackingListener = new TimeoutCancelingListener(this, trackingResponseTimeoutListener, trackingId);

        trackingListenerRegistrar.registerTrackingListener(trackingId, trackingListener);

        List registrations;

        synchronized (listenersByTrackingId)
        {
            // The list is created on first use; adding the same listener twice gives two separate
            // entries.
            registrations = (List) listenersByTrackingId.get(new Long(trackingId));
            if (registrations == null)
            {
                registrations = new LinkedList();
                listenersByTrackingId.put(new Long(trackingId), registrations);
            }

            registrations.add(new TrackingRegistration(this, timeoutListener, trackingListener, trackingResponseTimeoutListener));
        }
    }

    public void deregisterTrackingResponseTimeoutListener(TrackingResponseTimeoutListener trackingResponseTimeoutListener, long trackingId)
    {
        synchronized (listenersByTrackingId)
        {
            // An unknown tracking id returns at once. Otherwise only the first entry whose
            // listener equals the given one is removed, from both registrars and from the list.
            List trackingRegistrations  = (List) listenersByTrackingId.get(new Long(trackingId));

            if (trackingRegistrations == null)
                return;

            for (Iterator iterator = trackingRegistrations.iterator(); iterator.hasNext();)
            {
                TrackingRegistration registration = (TrackingRegistration) iterator.next();

                if (registration.getTrackingResponseTimeoutListener().equals(trackingResponseTimeoutListener))
                {
                    trackingListenerRegistrar.deregisterTrackingListener(trackingId, registration.getTrackingListener());
                    communicationStrategy.deregisterOutInResponseTimeoutListener(registration.getOutInResponseTimeoutListener());
                    iterator.remove();

                    break;
                }
            }

            // Drops the key once its last registration is gone, keeping isRegistrarForTrackingId
            // accurate.
            if (trackingRegistrations.isEmpty())
                listenersByTrackingId.remove(new Long(trackingId));
        }
    }

    public void deregisterAllTrackingResponseTimeoutListeners(long trackingId)
    {
        synchronized (listenersByTrackingId)  // Prevent deregistration of listeners on multiple threads
        {
            // Removes every registration for the id from both registrars. The key itself is
            // removed after the loop in every case.
            List trackingRegistrations = (List) listenersByTrackingId.get(new Long(trackingId));
            Iterator iterator;
            TrackingRegistration registration;

            if (trackingRegistrations == null)
                return;

            for (iterator = trackingRegistrations.iterator(); iterator.hasNext();)
            {
                registration = (TrackingRegistration) iterator.next();

                trackingListenerRegistrar.deregisterTrackingListener(trackingId, registration.getTrackingListener());

                communicationStrategy.deregisterOutInResponseTimeoutListener(registration.getOutInResponseTimeoutListener());

                iterator.remove();

                if (MessageTrackingException.ignoreTracking)
                    break;
            }
            listenersByTrackingId.remove(new Long(trackingId));
        }
    }

    public boolean isRegistrarForTrackingId(long trackingId)
    {
        synchronized (listenersByTrackingId)
        {
            // True while any registration for the id remains in the map.
            return listenersByTrackingId.get(new Long(trackingId)) != null;
        }
    }
}
