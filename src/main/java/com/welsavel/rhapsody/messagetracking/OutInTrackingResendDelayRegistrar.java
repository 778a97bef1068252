/*
 * Connects tracking resend-delay requests to the communication strategy, which holds one resend
 * delay at a time. The registrar remembers which tracking id owns the delay. It also records
 * whether the delay was cancelled by explicit deregistration. ResendDelayTimeoutAdapter and
 * ResendDelayTimer read that flag through the static accessors.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.commpoint.commthread.OutInCommunicationStrategy;

public class OutInTrackingResendDelayRegistrar
    implements TrackingResendDelayTimeoutListenerRegistrar
{
    private final OutInCommunicationStrategy communicationStrategy;

    /**
     * -1 means no delay is registered; isRegistrarForTrackingId compares against this value.
     */
    private long trackingId = -1;
    /**
     * Set only by explicit deregistration and reset by each new registration. removeRegistration
     * leaves it untouched, so isResendInterrupted tells a cancelled delay from one that simply
     * ended.
     */
    private boolean deregistered;

    public OutInTrackingResendDelayRegistrar(OutInCommunicationStrategy communicationStrategy)
    {
        this.communicationStrategy = communicationStrategy;
    }

    public void registerTrackingResendDelayTimeoutListener(TrackingResendDelayTimeoutListener trackingResendDelayTimerPopListener, long trackingId, long timeout)
    {
        ResendDelayTimeoutAdapter timeoutAdapter = new ResendDelayTimeoutAdapter(this, trackingResendDelayTimerPopListener, trackingId);
        // Absolute expiry time: a timeout of 5000 ms asked for at time 1,000,000 expires at
        // 1,005,000.
        long expiryTime = System.currentTimeMillis() + timeout;
        ResendDelayTimer timer = new ResendDelayTimer(this, expiryTime, timeoutAdapter);

        communicationStrategy.registerResendDelay(timer);
        this.trackingId = trackingId;
        deregistered = false;
    }

    private void clearResendDelay(long trackingId)
    {
        // Removes whatever delay the strategy holds and marks this registrar as owning none.
        communicationStrategy.deregisterResendDelay();
        this.trackingId = -1;
    }

    public void deregisterTrackingResendDelayTimeoutListener(long trackingId)
    {
        deregistered = true;

        clearResendDelay(trackingId);
    }

    public boolean isRegistrarForTrackingId(long trackingId)
    {
        return this.trackingId == trackingId;
    }

    // accessors for ResendDelayTimeoutAdapter and ResendDelayTimer
    static void removeRegistration(OutInTrackingResendDelayRegistrar registrar, long trackingId)
    {
        registrar.clearResendDelay(trackingId);
    }

    static boolean isResendInterrupted(OutInTrackingResendDelayRegistrar registrar)
    {
        return registrar.deregistered;
    }
}
