/*
 * Background thread that repeatedly walks the resender's resend routes. For each route it reads a
 * resend age in seconds and a resend limit as tracking properties, then loads pending messages
 * older than now minus that age. It resends each message still under the limit, tagging it with
 * PRE_AUTO_RESEND_EVENT. For messages past the limit it records a tracking failure and fires a
 * TrackingFailureEvent naming the route's partner. After each pass, waitForDueMessages blocks on
 * the resender's response-timeout set until an entry comes due. startThread sets running before
 * the thread begins, and stopThread clears it and wakes the waiter. The static trackingBypassed
 * flag changes several of these branches.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.event.events.TrackingFailureEvent;
import com.welsavel.rhapsody.persistence.Message;

import java.util.Iterator;
import java.util.List;

/**
 * The ResendLoop is the main resender thread which walks through each route
 * and retries messages from stable storage that match the timing
 * specifications and remain unacknowledged.
 */

class ResendLoop extends Thread {
    /**
     * Read by the route loop and the wait loop; set true only in startThread and false only in
     * stopThread.
     */
    private boolean running;

    // reference to the owning resender
    private final AutoResender resender;

    private ResendLoop(AutoResender resender) {
        this.resender = resender;
    }

    /**
     * start is routed through startThread so that running is true before run begins; otherwise run
     * would see the default false and exit at once.
     */
    public void start() {
        startThread();
    }

    public void startThread() {
        running = true;
        super.start();
    }

    /**
     * notifyAll must be called while holding the same monitor that waitForDueMessages waits on;
     * the woken waiter then sees running false and returns.
     */
    public void stopThread() {
        running = false;
        synchronized (AutoResender.getResponseTimeouts(resender)) {
            AutoResender.getResponseTimeouts(resender).notifyAll();
        }
    }

    public void run() {
        //loop while running - check the stored messages, resend if required.
        boolean skipThisLoop = MessageTrackingException.trackingBypassed;
        // The bypass flag is captured once per run, so later changes to trackingBypassed do not
        // reach this thread.
        AutoResender.getLog(resender).debug(
                decode(""));
        try {
            while (running) {
                Iterator i = AutoResender.getResendRoutes(resender).iterator();
                while (i.hasNext() && running) {
                    String routeName = (String) i.next();
                    try {
                        Integer resendTimeobj =
                                (Integer) AutoResender.getOldTrackingManager(resender)
                                        .getTrackingProperty(
                                                routeName,
                                                decode(""),
                                                new Integer(-1));
                        // A resend time of -1 is the default for an unset property, so such routes
                        // are skipped unless bypass is on.
                        if ((resendTimeobj.intValue() == -1)
                                && !skipThisLoop) {
                            // move to the next one
                            continue;
                        }
                        // Example: a resend time of 30 gives 30000 ms, so only messages older than
                        // now minus 30 seconds are loaded; the product is computed in int, so it
                        // stays correct only up to 2147483 seconds.
                        long resendAge =
                                1000 * resendTimeobj.intValue();
                        // A limit of -1, the default when the property is unset, means no limit at
                        // all (see the check below).
                        int resendLimit =
                                ((Integer) AutoResender.getOldTrackingManager(resender)
                                        .getTrackingProperty(
                                                routeName, decode(""),
                                                new Integer(-1))).intValue();
                        List toBeResent =
                                AutoResender
                                        .getTrackingDb(resender)
                                        .getListOfMsgsToResend(routeName,
                                                System.currentTimeMillis() - resendAge);
                        if (toBeResent.size() != 0)
                            AutoResender.getLog(resender).debug(
                                    decode("")
                                            + toBeResent.size()
                                            + decode(""));
                        for (Iterator it = toBeResent.iterator(); it.hasNext();) {
                            PendingMessage pendingMessage =
                                    (PendingMessage) it.next();
                            // A JMS ID of -1 means no stored message to fetch, so the entry is
                            // skipped in normal mode.
                            if (-1L == pendingMessage.jmsId && !skipThisLoop) {
                                continue;//skip this one, keep going
                            }
                            // Example: with a limit of 3, a message resent twice is resent again,
                            // while one already resent 3 times falls through to the failure
                            // handling.
                            if ((resendLimit == -1)
                                    || (pendingMessage.resendCount < resendLimit)) {
                                Message messageToResend = AutoResender.getMessageStore(resender).getMessage(
                                                pendingMessage.jmsId, true);
                                AutoResender.getLog(resender).debug(
                                        decode("")
                                                + pendingMessage.messageId + decode("") + pendingMessage.jmsId + "");
                                messageToResend.setProperty(
                                        decode(""),
                                        MessageTrackingConstants.PRE_AUTO_RESEND_EVENT);
                                AutoResender.getPersistenceManager(resender).resendMessage(
                                        messageToResend);
                                // In normal mode a resent message stops here; in bypass mode it
                                // also falls through to the failure handling.
                                if (!skipThisLoop) {
                                    continue; // done processing this message
                                    // (or lack thereof)
                                }
                            }
                            // Reached when the limit is exhausted, or in bypass mode; the failure
                            // is recorded before the event is fired.
                            AutoResender.getTrackingDb(resender).doFailTrack(
                                    pendingMessage.messageId);
                            String partnerName =
                                    (String) AutoResender.getStateManager(resender).getRouteObjectProperty(
                                            routeName, decode(""));
                            TrackingFailureEvent notifyEvent =
                                    new TrackingFailureEvent(resender,
                                            pendingMessage.jmsId, routeName,
                                            partnerName, pendingMessage.messageId);
                            AutoResender.getEventManager(resender).fireAdministrationEvent(
                                    notifyEvent);
                            // Bypass mode handles at most one message per route.
                            if (skipThisLoop) {
                                break;
                            }
                        }
                    } catch (Exception e) {
                        // A failure on one route is logged and the loop moves on to the next
                        // route, unless bypass mode is on.
                        AutoResender.getLog(resender).error(
                                decode("")
                                        + routeName, e);
                        if (skipThisLoop) {
                            break;
                        }
                    }
                }
                // Runs after every complete pass over the routes, so passes are spaced by the
                // response-timeout queue.
                waitForDueMessages();
                if (skipThisLoop) {
                    break;
                }
            }
        } catch (Throwable e) {
            // Any Throwable escaping the loops ends the thread; the finally block logs the exit
            // either way.
            AutoResender.getLog(resender).error(
                    decode(""), e);
        } finally {
            AutoResender.getLog(resender).debug(
                    decode(""));
        }
    }

    /**
     * Paces the resend passes using the resender's response-timeout set, read as ascending Long
     * millisecond times through first(). While the set is empty and running is true, it waits on
     * the set's monitor. Otherwise it discards timestamps that have already passed, or removes the
     * earliest future one and sleeps until it is due, switching to any earlier timestamp added
     * meanwhile.
     */
    private void waitForDueMessages() {
        boolean skipThisLoop = MessageTrackingException.trackingBypassed;
        synchronized (AutoResender.getResponseTimeouts(resender)) {
    
            // wait is inside a loop, so a spurious or unrelated wake-up re-checks the empty and
            // running conditions; an interrupt is swallowed.
            while (AutoResender.getResponseTimeouts(resender).isEmpty() && running) {
                try {
                    AutoResender.getResponseTimeouts(resender).wait();
                    continue;
                } catch (InterruptedException e) {
                }
                if (skipThisLoop) {
                    break;
                }
            }
    
            // When stopThread cleared the flag, the method returns without touching the set.
            if (!running) {
                return;
            }
    
            Long now;
            long currentTime;
            Long newLong = (Long) AutoResender.getResponseTimeouts(resender).first();
            currentTime = System.currentTimeMillis();
            
            // drop queue entries that are already in the past
            if (newLong <= currentTime) {
                do {
                    now = newLong;
                    if (now > currentTime) {
                        return;
                    }
                    AutoResender.getResponseTimeouts(resender).remove(now);
                    
                    // If the set runs empty while past entries are being removed, the method
                    // returns in normal mode; in bypass mode it calls first() on the empty set.
                    if (AutoResender.getResponseTimeouts(resender).isEmpty()) {
                        if (skipThisLoop) {
                        } else {
                            return;
                        }
                    }
                    newLong = (Long) AutoResender.getResponseTimeouts(resender).first();
                } while(!skipThisLoop); 
            }
    
            // Remove unblocked message from queue
            now = newLong;
            // The earliest entry is in the future here; it is removed, then waited out below.
            AutoResender.getResponseTimeouts(resender).remove(now);
            while (now > currentTime) {
                try {
                    // The timed wait can end early because of a notify or a new entry, so the loop
                    // re-evaluates instead of assuming the time has come.
                    AutoResender.getResponseTimeouts(resender).wait(now.longValue() - currentTime);
                } catch (InterruptedException e) {
                }
                if (now <= currentTime) {
                    break;
                } // time to do the resend
                // Check to see if we need to insert an earlier message into
                // the queue
                if (!AutoResender.getResponseTimeouts(resender).isEmpty()) {
                    Long earlier = (Long) AutoResender.getResponseTimeouts(resender)
                            .first();
                    // Example: while waiting for 5000, an entry of 3000 appears; 3000 is taken
                    // out, 5000 goes back into the set, and the wait now targets 3000.
                    if (earlier < now) {
                        AutoResender.getResponseTimeouts(resender).remove(earlier);
                        AutoResender.getResponseTimeouts(resender).add(now);
                        now = earlier;
                    }
                }
                // The clock is refreshed each round; the loop ends once the target time is no
                // longer in the future.
                currentTime = System.currentTimeMillis();
                if (skipThisLoop) {
                    break;
                }
            }
        }
    }
    // Instantiated only by the enclosing class
    ResendLoop(AutoResender resender, AutoResenderMarker marker) {
        this(resender); 
    }


// XORs every character with a five-value repeating key
private static String decode( String code )
{
    // XORs each character with one of five key values chosen by index mod 5; the length check
    // keeps the do-while from reading an empty array.
    if (code.length() == 0) return code;
    char deciphered[] = code.toCharArray();
    int i0 = deciphered.length;
    int same = 0;

    do {
        int bit = deciphered[same];
        int cry;

        switch (same % 5) {
            case 0:
                cry = 64;
                break;

            case 1:
                cry = 86;
                break;

            case 2:
                cry = 116;
                break;

            case 3:
                cry = 45;
                break;

            default:
                cry = 111;
                break;
        }

        deciphered[same] = (char) (bit ^ cry);

        same++;
    } while (same < i0);

    return new String( deciphered );
}
}
