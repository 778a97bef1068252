/*
 * Runs one communication point: it checks and applies its configuration, then starts a background
 * thread that keeps opening connections up to a set cap and gives each connection its own
 * communication thread. configure moves the state from NOT_CONFIGURED to STOPPED, start moves
 * STOPPED to RUNNING, stop moves RUNNING to STOPPING, and the worker's run method sets STOPPED as
 * it exits; changeState wakes any waitToStop callers. threadLock guards the two maps that pair
 * connections with threads. stop, finishedThread and interruptIfBlocked notify it to end waits in
 * run and in the retry backoff. Failed connection attempts count against the retry settings, which
 * raise notification events and stop the point at the limit. delete releases the counters,
 * tracking environment and scheme listener.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.commpoint.commthread.CommunicationThread;
import com.welsavel.rhapsody.commpoint.commthread.CommunicationThreadFactory;
import com.welsavel.rhapsody.commpoint.commthread.DefaultCommunicationThreadFactory;
import com.welsavel.rhapsody.commpoint.commthread.IdlingCommunicationStrategy;
import com.welsavel.rhapsody.commpoint.commthread.commlayers.DefaultCommunicationLayerFactory;
import com.welsavel.rhapsody.component.ContextuallyConfigurable;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.MessageCounterCreationException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.counter.CounterStore;
import com.welsavel.rhapsody.counter.MessageCounter;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.CommPointFatalShutDownEvent;
import com.welsavel.rhapsody.event.events.ConnectionFailedEvent;
import com.welsavel.rhapsody.event.events.RepeatedConnectionRetryFailureEvent;
import com.welsavel.rhapsody.event.events.RepeatedConnectionRetryNotificationEvent;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.DefaultTrackingEventBroadcaster;
import com.welsavel.rhapsody.messagetracking.DefaultTrackingStateUpdateSynchronizer;
import com.welsavel.rhapsody.messagetracking.TrackingControllerRegistrar;
import com.welsavel.rhapsody.messagetracking.TrackingEnvironmentManager;
import com.welsavel.rhapsody.messagetracking.TrackingEventBroadcaster;
import com.welsavel.rhapsody.messagetracking.TrackingPersistence;
import com.welsavel.rhapsody.messagetracking.TrackingScheme;
import com.welsavel.rhapsody.messagetracking.TrackingStateUpdateSynchronizer;
import com.welsavel.rhapsody.messagetracking.persistence.MessageTrackingPersistence;
import com.welsavel.rhapsody.messagetracking.persistence.TrackingPersistenceException;
import com.welsavel.rhapsody.messagetracking.scheme.CommunicationPointSchemeFactory;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfigurationEvent;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfigurationListener;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfigurationManager;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeCreationException;
import com.welsavel.rhapsody.queue.QueueManager;
import com.welsavel.rhapsody.security.EncryptorException;
import com.welsavel.rhapsody.security.LicenseManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationContext;
import com.welsavel.rhapsody.util.ConfigurationPasswordProtection;
import com.welsavel.rhapsody.util.ConfigurationVariableSubstitution;
import com.welsavel.rhapsody.util.NestedException;
import com.welsavel.rhapsody.util.Throttle;

import java.text.ParseException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CommunicationPointHandler implements Runnable, SchemeConfigurationListener {
    protected CommunicationPoint commPoint;
    protected CommunicationPointScheduler scheduler;
    /**
     * Tracking scheme built from the configuration; while non-null, this handler is registered as
     * its configuration listener under the scheme's id.
     */
    private TrackingScheme scheme;
    private final TrackingStateUpdateSynchronizer trackingStateUpdateSynchronizer;
    private final TrackingEventBroadcaster trackingEventBroadcaster;
    /**
     * Replaced on every successful configure pass and registered with the tracking environment
     * manager under this handler's id.
     */
    private TrackingPersistence trackingPersistence;
    protected Configuration config;
    /**
     * Ids of routes that take input from this point. The set is replaced by a modified copy on
     * each add or remove, never edited in place by this class.
     */
    protected Set receivingRoutes = new HashSet();
    /**
     * Worker thread running run(); a new one is created on each start.
     */
    protected Thread internalThread;
    protected IdleThread idleThread;
    protected MessageCounter totalSent,
            totalReceived,
            runSent,
            runReceived;
    protected SMEEventManager eventMan;
    protected String typeID;
    protected String id;
    /**
     * Stays UNKNOWN until configure succeeds; start compares it with OUTPUT to decide whether
     * receiving routes are needed.
     */
    protected int kind = UNKNOWN;
    /**
     * maxNumConnections is -1 until configured; in run, 0 means connections are accepted with no
     * cap.
     */
    protected int state = SMEConstants.NOT_CONFIGURED,
            maxNumConnections = -1;
    /**
     * Mirror maps: connections maps each connection to its thread and commThreads maps each thread
     * back to its connection. Both are read and changed under threadLock.
     */
    protected Map connections = new HashMap(),
            commThreads = new HashMap();
    /**
     * Guards the connection maps and failure count, and serves as the wait/notify monitor for the
     * run loop, retry backoff, threadWait and shutdown.
     */
    protected Object threadLock = new Object();
    /**
     * All -1 until configure assigns them; numRetries and numRetriesBeforeNotification may stay -1
     * to mean no limit. failedCommunicationCount is reset by start and by communicationSucceeded.
     */
    protected int retryType = -1,
            numRetries = -1,
            numRetriesBeforeNotification = -1,
            failedCommunicationCount;
    /**
     * Copy of numRetries used by connectionError; -1 disables the stop-on-failures check.
     */
    private int retryLimit;
    protected int retryDelay = -1;
    /**
     * Holds the connection exceptions from the current run of failed attempts. run trims it to the
     * ten newest and clears it once a connection opens.
     */
    private final List recentErrors = Collections.synchronizedList(new LinkedList());
    private final CommPointErrorFormatter errorFormatter = new CommPointErrorFormatter.DefaultCommPointErrorFormatter();

    private final TrackingControllerRegistrar trackingControllerRegistrar;

    private OnlineModeCommunicationPointScheduler onlineScheduler;

    private ConnectionHolder connectionHolder = new ConnectionValidator(this, null);
    public static final String COMMUNICATION_POINT_KIND_KEY = "";
    public static final String NUM_CONNECTIONS_KEY = "";
    public static final String IDLE_TIMEOUT_KEY = "";
    public static final String AUTO_TRACK_KEY = "";
    public static final String RETRY_TYPE_KEY = "";
    public static final String NUM_RETRIES_KEY = "";
    public static final String NOTE_RETRIES_KEY = "";
    public static final String RETRY_DELAY_KEY = "";
    public static final String COMMUNICATION_LAYERS_KEY = "";
    public static final String TOTAL_SENT_COUNT = "";
    public static final String TOTAL_RECEIVED_COUNT = "";
    public static final String RUN_SENT_COUNT = "";
    public static final String RUN_RECEIVED_COUNT = "";
    /**
     * Kind values cover both configured and implementation kinds; UNKNOWN doubles as the "no
     * match" result for both kind and retry-type parsing.
     */
    public static final int BIDIRECTIONAL = 0;
    public static final int INPUT = 1;
    public static final int OUTPUT = 2;
    public static final int IN_OUT = 3;
    public static final int OUT_IN = 4;
    public static final int UNKNOWN = 5;
    /**
     * Retry types share the int space with the kinds but are compared only against each other, so
     * NONE and BIDIRECTIONAL both being 0 does not collide.
     */
    public static final int NONE = 0;
    public static final int LINEAR = 1;
    public static final int IMMEDIATE = 3;
    public static final int EXPONENTIAL = 2;
    private static final int DEFAULT_KIND = UNKNOWN;
    /**
     * Upper bound, in milliseconds, on the first shutdown wait for connections to finish on their
     * own before their threads are stopped.
     */
    private static final int SHUTDOWN_WAIT_MILLIS = 5000;
    /**
     * Created lazily by the getters below and dropped on stop, so each run starts with fresh
     * throttles.
     */
    private Throttle sharedInputThrottle = null;

    private Throttle sharedOutputThrottle = null;
    Logger log = null;

    /**
     * Wires the collaborators and creates the message counters. The handler stays NOT_CONFIGURED
     * until configure succeeds.
     */
    public CommunicationPointHandler(String type, String commID, CommunicationPoint commPoint, IdleThread idleThread,
            CounterStore cStore, SMEEventManager eventMan, TrackingControllerRegistrar trackingControllerRegistrar)
            throws InterruptedException {
        this.typeID = type;
        this.id = commID;
        this.commPoint = commPoint;
        this.idleThread = idleThread;
        this.eventMan = eventMan;

        this.scheduler = new CommunicationPointScheduler(commID);

        trackingStateUpdateSynchronizer = new DefaultTrackingStateUpdateSynchronizer();
        trackingEventBroadcaster = new DefaultTrackingEventBroadcaster();
        this.trackingControllerRegistrar = trackingControllerRegistrar;

        initMessageCounters(cStore, commID);
    }

    protected void initMessageCounters(CounterStore cStore, String commID) throws InterruptedException {
        // The boolean passed to createCounter is true for the two total counters and false for the
        // two per-run counters; start resets only the per-run pair.
        try {
            totalSent = cStore.createCounter(commID + decode(""), true);
            totalReceived = cStore.createCounter(commID + decode(""), true);
            runSent = cStore.createCounter(commID + decode(""), false);
            runReceived = cStore.createCounter(commID + decode(""), false);
        } catch (MessageCounterCreationException e) {
            // Any counter creation failure becomes an unchecked exception, so the constructor
            // fails and no handler is built.
            throw new RuntimeException(decode("") + commID);
        }
    }

    protected void cleanupMessageCounters() {
        // Must only run after the constructor has set all four counters; delete calls this as part
        // of teardown.
        totalSent.cleanup();
        totalReceived.cleanup();
        runSent.cleanup();
        runReceived.cleanup();
    }


    public CommunicationPoint getCommPoint() {
        return commPoint;
    }

    public void setCommPoint(CommunicationPoint commPoint) {
        // A new implementation may be swapped in only while idle. The state drops to
        // NOT_CONFIGURED so that configure must run again before start accepts the new point.
        if (getState() == SMEConstants.STOPPED || getState() == SMEConstants.NOT_CONFIGURED) {
            changeState(SMEConstants.NOT_CONFIGURED);
            this.commPoint = commPoint;
        } else {
            throw new RuntimeException(decode(""));
        }
    }

    public synchronized int getKind() {
        return kind;
    }

    public synchronized int getState() {
        return state;
    }

    /**
     * notifyAll wakes threads blocked in waitToStop on this object's monitor so they can re-check
     * the state.
     */
    public synchronized void changeState(int newState) {
        state = newState;
        notifyAll();
    }

    public synchronized int getMaxNumConnections() {
        return maxNumConnections;
    }

    public synchronized String getID() {
        return id;
    }

    /**
     * Builds a text report of the point's id, type, state, implementation kind, properties and
     * configuration, then one entry per connection and, for non-OUTPUT kinds, one entry per
     * receiving route.
     */
    public String getInfo() {
        boolean reverse = CommunicationPointException.stopAfterFirst;

        StringBuffer buff = new StringBuffer(decode(""));

        buff.append(decode("")).append(decode("")).append(decode("")).append(getID());
        buff.append(decode("")).append(decode("")).append(decode("")).append(decode("")).append(typeID);

        buff.append(decode("")).append(decode("")).append(decode("")).append(decode(""))
                .append(StateManager.stateToString(getState()));
        buff.append(decode("")).append(decode("")).append(decode("")).append(decode(""))
                .append(impKindToString(getCommPoint().getImplementationKind()));

        buff.append(decode("")).append(decode("")).append(StateManager.getInstance().formatProperties(getID()));
        buff.append(decode("")).append(StateManager.getInstance().formatConfig(config, typeID));

        buff.append(decode(""));

        CommunicationPointConnection conn;
        for (Iterator c = connections.keySet().iterator(); c.hasNext(); ) {
            conn = (CommunicationPointConnection) c.next();
            buff.append(decode("") + conn.getID() + decode("") + connStateToString(conn.getState()) + decode(""));
            if (reverse) {
                break;
            }
        }

        if (kind != OUTPUT) {
            buff.append(decode(""));

            StateManager states = StateManager.getInstance();
            String id = null;
            String routeName = null;
            String routeStatus = null;
            // Iterating the current set is stable because add and remove replace the field instead
            // of changing the set in place.
            for (Iterator r = getReceivingRoutes().iterator(); r.hasNext(); ) {
                id = (String) r.next();
                routeName = null;
                // A failed route-name lookup is ignored, leaving the name null in the report while
                // the route state is still shown.
                try {
                    routeName = (String) states.getRouteObjectProperty(id, decode(""));
                } catch (RhapsodyException e1) {
                }
                routeStatus = StateManager.stateToString(states.getRouteState(id));
                buff.append(decode("")).append(routeName).append(decode("")).append(routeStatus).append(decode(""));
                if (reverse) {
                    break;
                }
            }
        }

        buff.append(decode(""));

        String out = buff.toString();
        if (NestedException.verbose) {
            CommunicationPointException.stopAfterFirst = !reverse;
        }
        return out;
    }

    public synchronized Configuration getConfiguration() {
        return config;
    }

    public TrackingScheme getTrackingScheme() {
        return scheme;
    }

    public TrackingStateUpdateSynchronizer getTrackingStateUpdateSynchronizer() {
        return trackingStateUpdateSynchronizer;
    }

    public TrackingEventBroadcaster getTrackingEventBroadcaster() {
        return trackingEventBroadcaster;
    }

    public TrackingPersistence getTrackingPersistence() {
        return trackingPersistence;
    }


    /**
     * Runs with the implementation's class loader as context loader, restored in the finally
     * block, so libraries loaded by name resolve against the plug-in's classes.
     */
    public synchronized void configure(Configuration config, ConfigurationContext context) throws CommunicationPointException {
        ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(commPoint.getClass().getClassLoader());

        try {
            if (getState() == SMEConstants.STOPPED || getState() == SMEConstants.NOT_CONFIGURED) {
                // Dropping to NOT_CONFIGURED first and clearing config means that if any check
                // below throws, the handler is left unconfigured and start refuses to run.
                changeState(SMEConstants.NOT_CONFIGURED);

                this.config = null;

                log = LogManager.getInstance().getLogInstance(getID());

                int tempKind = getConfigKind(config);
                if (!compatibleKinds(tempKind, commPoint.getImplementationKind())) {
                    throw new CommunicationPointException(decode("") + impKindToString(commPoint.getImplementationKind()) + decode("") + kindToString(tempKind) + "");
                }

                // Connection cap defaults to 1 when absent; 0 is accepted and means no cap in run.
                int max = config.getAsint(decode(""), 1);
                if (max < 0) {
                    throw new CommunicationPointException(decode("") + max + decode(""));
                }

                if (commPoint instanceof SingleConnectionCommunicationPoint && max != 1) {
                    throw new CommunicationPointException(decode(""));
                }

                // A license maximum of -1 means no license limit; otherwise, for example,
                // licenseMax 4 with max 5 is rejected.
                int licenseMax = LicenseManager.getInstance().maxConnectionPerCommPoint();
                if (licenseMax != -1 && licenseMax < max) {
                    throw new CommunicationPointException(decode(""));
                }

                int tempRetryType = stringToRetryType(getRequiredParam(config, decode("")));
                if (tempRetryType == UNKNOWN) {
                    throw new CommunicationPointException(decode("") + config.get(decode("")) + decode(""));
                }
                int tempNumRetries = 0;
                int tempNumRetriesBfNotif = 0;
                int tempRetryDelay = 0;
                // IMMEDIATE needs both retry counts but no delay; the later conversion to LINEAR
                // supplies a fixed 100 ms wait.
                if (tempRetryType == IMMEDIATE) {
                    tempNumRetries = getRequiredIntParam(config, decode(""));
                    tempNumRetriesBfNotif = getRequiredIntParam(config, decode(""));
                    tempRetryDelay = 0;
                } else if (tempRetryType != NONE) {
                    tempNumRetries = getRequiredIntParam(config, decode(""));
                    tempNumRetriesBfNotif = getRequiredIntParam(config, decode(""));
                    tempRetryDelay = getRequiredIntParam(config, decode(""));
                    if (tempRetryDelay <= 0) {
                        throw new CommunicationPointException(decode(""));
                    }
                }

                // -1 is the only negative value allowed and means retry without limit.
                if (tempNumRetries < -1) {
                    throw new CommunicationPointException(decode("") + tempNumRetries + decode(""));
                }

                if (tempNumRetriesBfNotif < -1) {
                    throw new CommunicationPointException(decode("") + tempNumRetriesBfNotif + decode(""));
                }

                // The notification threshold cannot exceed a finite retry count, for example
                // notify-after 6 with 5 retries is rejected, since the notification would never
                // fire.
                if (tempNumRetries != -1 && tempNumRetriesBfNotif > tempNumRetries) {
                    throw new CommunicationPointException(decode("") + tempNumRetriesBfNotif + decode("") + tempNumRetries + decode(""));
                }

                Configuration commPointConfig = null;
                try {
                    // Variables are resolved first and protected values are then decrypted. The
                    // clear-text copy goes only to the implementation, while this handler keeps
                    // the unexpanded config.
                    commPointConfig = new ConfigurationVariableSubstitution(context.getVariablesEvaluator()).evaluate(config,
                                                                                                                      commPoint.getPropertyList(), context.getVariablesProvider());
                } catch (ParseException e) {
                    throw new CommunicationPointException(decode(""), e);
                }
                Configuration clearTextCommPointConfig = null;
                try {
                    clearTextCommPointConfig = new ConfigurationPasswordProtection(context.getPasswordEncryptor()).toClearText(
                            commPointConfig, commPoint.getPropertyList());
                } catch (EncryptorException e) {
                    throw new CommunicationPointException(decode(""), e);
                } catch (ParseException e) {
                    throw new CommunicationPointException(decode(""), e);
                }

                try {

                    TrackingEnvironmentManager trackingEnvironmentManager = TrackingEnvironmentManager.getInstance();
                    // Any earlier tracking environment for this id is removed before the new
                    // persistence is registered, so repeated configure calls do not leave stale
                    // entries.
                    trackingEnvironmentManager.removeTrackingEnvironment(this.id);

                    this.trackingPersistence = new MessageTrackingPersistence(getID(), 100, 100);
                    trackingEnvironmentManager.addTrackingEnvironment(this.id, this.trackingPersistence);
                } catch (TrackingPersistenceException e) {
                    throw new CommunicationPointConfigurationException(decode(""), e);
                } catch (DBClosedException e) {
                    throw new CommunicationPointConfigurationException(decode(""), e);
                } catch (InterruptedException e) {
                    throw new CommunicationPointConfigurationException(decode(""), e);
                }

                reconfigureScheme(config);

                commPoint.setLogger(getLog());
                // Contextually configurable implementations receive the context too. Their
                // CommunicationPointException passes through unchanged, while other Rhapsody
                // failures are wrapped as configuration errors.
                if (commPoint instanceof ContextuallyConfigurable) {
                    try {
                        ((ContextuallyConfigurable) commPoint).configure(clearTextCommPointConfig, context);
                    } catch (CommunicationPointException e) {
                        throw e;
                    } catch (RhapsodyException e) {
                        throw new CommunicationPointConfigurationException(decode(""), e);
                    }
                } else {
                    commPoint.configure(clearTextCommPointConfig);
                }

                // Fields are committed only after every check and the implementation's own
                // configure have succeeded. The lock on this handler keeps the synchronized
                // getters from seeing a half-applied set.
                changeState(SMEConstants.STOPPED);

                this.config = config;
                kind = tempKind;
                maxNumConnections = max;
                retryType = tempRetryType;
                numRetries = tempNumRetries;
                numRetriesBeforeNotification = tempNumRetriesBfNotif;
                retryDelay = tempRetryDelay;

                // IMMEDIATE is stored as LINEAR with a 100 ms delay, so the retry logic only has
                // to handle LINEAR and EXPONENTIAL backoff.
                if (IMMEDIATE == retryType) {
                    retryType = LINEAR;

                    retryDelay = 100;
                }

                // connectionError compares the failure count with this copy; for example, 3 stops
                // the point on the third consecutive failure.
                retryLimit = numRetries;

                scheduler.configure(config);
                // An online scheduler exists only for implementations with a positive orphan
                // cleanup period; start and stop use it under the same test.
                if (isOnlineModeCommunicationPointScheduleable()) {
                    OnlineModeCommunicationPoint onlineModeCommPoint = (OnlineModeCommunicationPoint) commPoint;
                    onlineScheduler = new OnlineModeCommunicationPointScheduler(id, onlineModeCommPoint);
                }
            } else {
                throw new CommunicationPointNotStoppedException(decode(""));
            }
        } finally {
            Thread.currentThread().setContextClassLoader(classLoader);
        }
    }

    /**
     * Moves the listener registration from the old scheme id to the new one. A factory that
     * returns null leaves the handler with no scheme and no listener.
     */
    private void reconfigureScheme(Configuration config) throws CommunicationPointConfigurationException {
        SchemeConfigurationManager schemeConfigurationManager = SchemeConfigurationManager.getInstance();

        if (this.scheme != null) {
            schemeConfigurationManager.removeSchemeConfigurationListener(this, scheme.getId());
        }

        try {
            this.scheme = new CommunicationPointSchemeFactory(schemeConfigurationManager).createScheme(config);
        } catch (SchemeCreationException e) {
            throw new CommunicationPointConfigurationException(decode(""), e);
        }

        if (this.scheme != null) {
            schemeConfigurationManager.addSchemeConfigurationListener(this, scheme.getId());
        }
    }

    /**
     * Reads the required kind parameter; a missing value or an unrecognised name both raise
     * CommunicationPointException.
     */
    public static int getConfigKind(Configuration temp) throws CommunicationPointException {
        int tempKind;

        String str = getRequiredParam(temp, decode(""));
        tempKind = stringToKind(str);
        if (tempKind == UNKNOWN) {
            throw new CommunicationPointException(decode("") + str + decode("") + decode("") + decode(""));
        }

        return tempKind;
    }

    /**
     * Converts a required parameter to int, for example "10" becomes 10, while "ten" raises an
     * exception naming the key; a missing key fails in getRequiredParam.
     */
    public static int getRequiredIntParam(Configuration config, String key) throws CommunicationPointException {
        String intString = getRequiredParam(config, key);
        int value = 0;

        try {
            value = Integer.parseInt(intString);
        } catch (NumberFormatException e) {
            throw new CommunicationPointException(decode("") + key + decode(""));
        }

        return value;
    }

    /**
     * A null lookup result, that is an absent key, raises CommunicationPointException; any
     * non-null string, even an empty one, is returned as is.
     */
    public static String getRequiredParam(Configuration config, String key) throws CommunicationPointException {
        String param = null;

        param = config.get(key);

        if (param == null) {
            throw new CommunicationPointException(decode("") + key + "");
        }

        return param;
    }

    /**
     * Startable only if the scheduler reports both schedulable and startable.
     */
    public boolean isCommunicationPointStartable() {
        return isCommunicationPointSchedulable() && scheduler.isCommunicationPointStartable();
    }

    public boolean isCommunicationPointSchedulable() {
        return scheduler.isCommunicationPointSchedulable();
    }

    /**
     * True only for online-mode implementations with a positive orphan cleanup period.
     */
    public boolean isOnlineModeCommunicationPointScheduleable() {
        return commPoint instanceof OnlineModeCommunicationPoint
                && ((OnlineModeCommunicationPoint) commPoint).getOrphanCleanupPeriod() > 0;
    }

    /**
     * Valid only from STOPPED; calling it while RUNNING returns quietly, while NOT_CONFIGURED or a
     * transitional state raises an exception.
     */
    public synchronized void start() throws CommunicationPointException {
        if (getState() == SMEConstants.NOT_CONFIGURED) {
            throw new CommunicationPointException(decode(""));
        } else if (getState() == SMEConstants.RUNNING) {
            return;
        } else if (getState() != SMEConstants.STOPPED) {
            throw new CommunicationPointException(decode(""));
        } else {
            synchronized (receivingRoutes) {
                // Points that take input must feed at least one route, so starting with none is
                // refused; OUTPUT points are exempt.
                if (kind != OUTPUT && receivingRoutes.isEmpty()) {
                    throw new CommunicationPointException(decode(""));
                }
            }

            // The state is set to RUNNING before the thread starts so that the while loop in run
            // sees RUNNING on its first check.
            changeState(SMEConstants.RUNNING);
            failedCommunicationCount = 0;
            // Only the per-run counters are zeroed; the totals carry on across restarts.
            runSent.reset();
            runReceived.reset();

            internalThread = new Thread(this, decode("") + getID());
            // The worker thread gets the implementation's class loader, matching what configure
            // uses.
            internalThread.setContextClassLoader(commPoint.getClass().getClassLoader());
            internalThread.start();

            if (isOnlineModeCommunicationPointScheduleable()) {
                onlineScheduler.start();
            }
        }
    }

    /**
     * Only the state change is done under the handler lock. Throttle clearing, the
     * implementation's shutdown and the wake-up run outside it, and the worker sets STOPPED later,
     * so callers who need to wait use waitToStop.
     */
    public void stop() throws CommunicationPointException {
        synchronized (this) {
            // Returns quietly when not RUNNING, which makes repeated or concurrent stop calls
            // harmless.
            if (getState() != SMEConstants.RUNNING) {
                return;
            }
            changeState(SMEConstants.STOPPING);
        }

        if (isOnlineModeCommunicationPointScheduleable()) {
            onlineScheduler.stop();
        }

        clearSharedThrottles(this);

        commPoint.shutdown();

        // Wakes the run loop, backoff waits and threadWait callers so they re-check the state
        // instead of sleeping out their timeout.
        synchronized (threadLock) {
            threadLock.notifyAll();
        }
    }

    /**
     * Blocks on this object's monitor until changeState reports STOPPED or NOT_CONFIGURED.
     */
    public synchronized void waitToStop() {
        while (getState() != SMEConstants.STOPPED && getState() != SMEConstants.NOT_CONFIGURED) {
            try {
                wait();
            } catch (InterruptedException e) {
                if (CommunicationPointException.stopAfterFirst) {
                    break;
                }
            }
        }
    }

    /**
     * Allowed only when idle. It unregisters the scheme listener and tracking environment,
     * deconfigures the scheduler and releases the counters and the implementation.
     */
    public synchronized void delete() throws CommunicationPointException {
        if (state != SMEConstants.STOPPED && state != SMEConstants.NOT_CONFIGURED) {
            throw new CommunicationPointException(decode(""));
        }

        if (scheme != null) {
            SchemeConfigurationManager.getInstance().removeSchemeConfigurationListener(this, scheme.getId());
        }

        TrackingEnvironmentManager.getInstance().removeTrackingEnvironment(getID());
        scheduler.deconfigure();
        cleanupMessageCounters();
        commPoint.cleanup();
    }


    /**
     * Returns false for a route that is already present. Otherwise a new set holding the extra id
     * replaces the old one.
     */
    public boolean addReceivingRoute(String routeID) {
        synchronized (receivingRoutes) {
            if (receivingRoutes.contains(routeID)) {
                return false;
            }

            Set newSet = new HashSet();
            newSet.addAll(receivingRoutes);
            newSet.add(routeID);
            receivingRoutes = newSet;


            return true;
        }
    }


    /**
     * Removing the last receiving route from a running input-taking point first stops it and
     * raises a fatal shutdown event, because it could no longer deliver anything.
     */
    public synchronized boolean removeReceivingRoute(String routeID) {
        synchronized (receivingRoutes) {
            if (getState() == SMEConstants.RUNNING && kind != OUTPUT && receivingRoutes.size() == 1 && receivingRoutes.contains(routeID)) {
                try {
                    stop();
                } catch (CommunicationPointException e) {
                    logError(decode(""), e);
                }

                eventMan.fireAdministrationEvent(new CommPointFatalShutDownEvent(
                        this,
                        getID(),
                        StateManager.getInstance().getCommPointUserName(getID()),
                        decode("")));
            }

            // Returns false for an unknown id; the stop above still happens if its conditions
            // held.
            if (!receivingRoutes.contains(routeID)) {
                return false;
            }

            Set newSet = new HashSet();
            newSet.addAll(receivingRoutes);
            newSet.remove(routeID);
            receivingRoutes = newSet;

            return true;
        }
    }

    public Set getReceivingRoutes() {
        return receivingRoutes;
    }


    /**
     * Both the lifetime and the current-run sent counters advance together.
     */
    public void incSentCount() {
        totalSent.updateCount(1L);
        runSent.updateCount(1L);
    }


    public void incRecCount() {
        totalReceived.updateCount(1L);
        runReceived.updateCount(1L);
    }


    /**
     * Timed wait on threadLock that returns early on any notify there, such as one from stop or
     * finishedThread; an interrupt just ends the wait.
     */
    public void threadWait(long timeout) {
        synchronized (threadLock) {
            try {
                threadLock.wait(timeout);
            } catch (InterruptedException e) {
            }
        }
    }

    public void interruptIfBlocked() {
        synchronized (threadLock) {
            threadLock.notifyAll();
        }
    }

    /**
     * Any success zeroes the failure streak, so the retry limit in connectionError counts
     * consecutive failures only.
     */
    public void communicationSucceeded() {
        synchronized (threadLock) {
            failedCommunicationCount = 0;
        }
    }

    /**
     * Stops a point whose consecutive failures reached retryLimit and reports the limit in both
     * the log and the fatal shutdown event.
     */
    protected void stopRunawayCommPoint() {
        logError(decode("")
                + getID() + decode("") + retryLimit + decode(""));

        try {
            if (getState() == SMEConstants.RUNNING) {
                stop();
            }
        } catch (CommunicationPointException e) {
            logError(decode(""), e);
        }

        eventMan.fireAdministrationEvent(new CommPointFatalShutDownEvent(
                this,
                getID(),
                StateManager.getInstance().getCommPointUserName(getID()),
                decode("") + retryLimit + decode("")));
    }

    /**
     * Called when a communication thread cannot go on. It stops the point if still running and
     * always raises a fatal shutdown event carrying the reason.
     */
    public void fatalError(CommunicationThread ct, String reason) {
        try {
            if (getState() == SMEConstants.RUNNING) {
                stop();
            }
        } catch (CommunicationPointException e) {
            logError(decode("") + reason + decode(""), e);
        }

        eventMan.fireAdministrationEvent(new CommPointFatalShutDownEvent(
                this,
                getID(),
                StateManager.getInstance().getCommPointUserName(getID()),
                reason));
    }

    /**
     * Called as a communication thread ends. It removes the pair from both maps and cleans up the
     * connection, then notifies so run can open a replacement or the shutdown waits can finish.
     */
    public void finishedThread(CommunicationThread ct) {
        synchronized (threadLock) {
            CommunicationPointConnection conn = (CommunicationPointConnection) commThreads.remove(ct);

            conn.cleanup();

            connections.remove(conn);
            threadLock.notifyAll();
        }
    }


    public void addIdlingCommunicationStrategy(IdlingCommunicationStrategy comm) {
        idleThread.addIdlingCommunicationStrategy(comm);
    }

    public void removeIdlingCommunicationStrategy(IdlingCommunicationStrategy comm) {
        idleThread.removeIdlingCommPoint(comm);
    }


    /**
     * Records one failed exchange. The first failure in a streak is logged as an error and later
     * ones at debug; on every path except the final stop it waits out the backoff before
     * returning.
     */
    public void connectionError(CommunicationPointConnection conn, String nested, Throwable e) {
        boolean reverse = CommunicationPointException.stopAfterFirst;

        boolean shouldStop = false;
        failedCommunicationCount++;
        synchronized (threadLock) {
            // With retryLimit 3, the third consecutive failure sets shouldStop and skips the
            // backoff; -1 disables this check.
            if (failedCommunicationCount >= retryLimit && retryLimit != -1) {
                shouldStop = true;
                logError(nested, e);
            } else {
                if (failedCommunicationCount == 1) {
                    logError(nested, e);
                    if (reverse) {
                        logDebug(nested, e);
                    }
                } else {
                    logDebug(nested, e);
                }

                // Waiting on threadLock releases the lock for the delay, so other threads can
                // record success or finish while this one backs off.
                waitBeforeRetry(failedCommunicationCount);
            }
        }

        eventMan.fireAdministrationEvent(new ConnectionFailedEvent(
                this,
                getID(),
                StateManager.getInstance().getCommPointUserName(getID()),
                conn.getID(),
                nested));

        // Fires exactly once per streak, on the failure whose count equals the threshold; for
        // example with threshold 2, only the second failure notifies.
        if (failedCommunicationCount == numRetriesBeforeNotification) {
            eventMan.fireAdministrationEvent(
                    new RepeatedConnectionRetryNotificationEvent(
                            this,
                            getID(),
                            nested));
        }

        if (shouldStop) {
            eventMan.fireAdministrationEvent(
                    new RepeatedConnectionRetryFailureEvent(
                            this,
                            getID(),
                            StateManager.getInstance().getCommPointUserName(getID()),
                            nested));

            stopRunawayCommPoint();
        }
    }

    /**
     * Lazily creates one input throttle per run; later callers get the same instance even if they
     * pass other interval or count values.
     */
    public synchronized Throttle getSharedInputThrottle(CommunicationPointHandler aCommunicationPointHandler, int aTimeInterval,
            int aMaxCountForInterval) {
        if (sharedInputThrottle == null) {
            sharedInputThrottle = new Throttle(aTimeInterval, aMaxCountForInterval, true);
        }
        return sharedInputThrottle;
    }

    public synchronized Throttle getSharedOutputThrottle(CommunicationPointHandler aCommunicationPointHandler, int aTimeInterval,
            int aMaxCountForInterval) {
        if (sharedOutputThrottle == null) {
            sharedOutputThrottle = new Throttle(aTimeInterval, aMaxCountForInterval, true);
        }
        return sharedOutputThrottle;
    }

    /**
     * Called by stop so the next start builds throttles from scratch.
     */
    void clearSharedThrottles(CommunicationPointHandler aCommunicationPointHandler) {
        sharedInputThrottle = null;
        sharedOutputThrottle = null;
    }
    /**
     * Worker loop: it unfreezes the point's queue, then, while RUNNING, opens connections until
     * the cap is reached, retrying failed opens with backoff, and starts a communication thread
     * for each. On exit it drains and stops all threads and sets STOPPED.
     */
    public void run() {
        boolean reverse = CommunicationPointException.stopAfterFirst;

        CommunicationThread ct = null;
        CommunicationPointConnection conn;

        try {
            QueueManager.getInstance().getCommPointQueue(getID()).unfreeze();

            CommunicationThreadFactory factory = new DefaultCommunicationThreadFactory();
            DefaultCommunicationLayerFactory commLayersFactory = new DefaultCommunicationLayerFactory(trackingControllerRegistrar);

            int numTries = 0;
            while (getState() == SMEConstants.RUNNING) {

                // Gives up when NONE has already failed once, or when a finite positive retry
                // count is used up. With numRetries 3 that means after four failed attempts, one
                // first try plus three retries.
                if ((retryType == NONE && numTries > 0)
                        || (numRetries != -1 && numTries >= numRetries && numRetries > 0)) {
                    logWarn(decode("") + numRetries + decode(""));

                    try {
                        if (getState() == SMEConstants.RUNNING) {
                            stop();
                        }
                    } catch (CommunicationPointException e) {
                        logError(decode(""), e);
                    }

                    String errMsg = decode("") + numRetries + decode("");
                    if (recentErrors.size() != 0) {
                        errMsg += decode("") + errorFormatter.formatErrors(recentErrors);
                    }
                    eventMan.fireAdministrationEvent(new CommPointFatalShutDownEvent(
                            this,
                            getID(),
                            StateManager.getInstance().getCommPointUserName(getID()),
                            errMsg));
                    // Continuing re-tests the loop condition, which fails now that stop has moved
                    // the state off RUNNING.
                    if (!reverse) {
                        continue;
                    }
                }

                // True means another connection should be opened, either because there is no cap
                // (0) or because fewer than the cap are open.
                boolean needBlock = maxNumConnections == 0;
                if (!needBlock) {
                    synchronized (threadLock) {
                        needBlock = connections.size() < maxNumConnections;
                    }
                }
                if (needBlock) {
                    conn = null;
                    // Keeps asking the implementation for a connection until one arrives, the
                    // point leaves RUNNING, the retry type is NONE, or the retries run out. For
                    // example with numRetries 3 the loop exits when numTries reaches 4.
                    do {
                        try {
                            conn = commPoint.getConnection();
                        } catch (ConnectionException e) {
                            if (getState() == SMEConstants.RUNNING) {
                                // Only the first failure in a streak is logged as an error so that
                                // long outages do not flood the log; the rest go to debug.
                                if (numTries == 0) {
                                    logError(decode("") + numTries + "", e);
                                    if (reverse) {
                                        logDebug(decode("") + numTries + "", e);
                                    }
                                } else {
                                    logDebug(decode("") + numTries + "", e);
                                }
                            }
                            if (numTries == numRetriesBeforeNotification) {
                                eventMan.fireAdministrationEvent(
                                        new RepeatedConnectionRetryFailureEvent(
                                                this,
                                                getID(),
                                                StateManager.getInstance().getCommPointUserName(getID()),
                                                e.getMessage()));
                            }

                            recentErrors.add(e);

                            // Keeps only the ten newest errors for the shutdown message.
                            if (recentErrors.size() > 10) {
                                recentErrors.remove(0);
                            }
                            numTries++;
                            // numTries is already incremented here, so the first backoff uses a
                            // shift of 0, which is the base delay.
                            waitBeforeRetry(numTries);
                        }
                    } while (conn == null && getState() == SMEConstants.RUNNING
                            && retryType != NONE && (numRetries == -1 || numTries <= numRetries));

                    if (conn != null || reverse) {
                        // A successful open resets the attempt count and error history before the
                        // new thread is registered in both maps.
                        numTries = 0;
                        recentErrors.clear();

                        synchronized (threadLock) {
                            ct = factory.getCommunicationThread(this, conn, commLayersFactory);
                            commThreads.put(ct, conn);
                            connections.put(conn, ct);
                            ct.start();
                        }
                    }
                } else {
                    // At the cap, this waits on threadLock until finishedThread frees a slot or
                    // stop wakes the loop.
                    try {
                        synchronized (threadLock) {
                            if (connections.size() >= maxNumConnections) {
                                threadLock.wait();
                            }
                        }
                    } catch (InterruptedException e) {
                        if (reverse) {
                            return;
                        }
                    }
                }
            }
        } catch (Exception e) {
            logWarn(decode(""), e);
            try {
                stop();

                eventMan.fireAdministrationEvent(new CommPointFatalShutDownEvent(
                        this,
                        getID(),
                        StateManager.getInstance().getCommPointUserName(getID()),
                        decode("")));
            } catch (Exception ex) {
                logDebug(decode(""), ex);
            }
        } finally {
            try {
                synchronized (threadLock) {
                    // Freezing the queue stops new work reaching the point before its connections
                    // are asked to finish.
                    QueueManager.getInstance().getCommPointQueue(getID()).freeze();

                    for (Iterator c = connections.keySet().iterator(); c.hasNext(); ) {
                        conn = (CommunicationPointConnection) c.next();

                        conn.finishComms();

                        if (reverse) {
                            break;
                        }
                    }

                    try {
                        // end holds the time left out of SHUTDOWN_WAIT_MILLIS; for example after
                        // 1200 ms it becomes 3800, and the wait ends once it reaches 0 or every
                        // connection has gone.
                        long start = System.currentTimeMillis(), end = SHUTDOWN_WAIT_MILLIS;

                        while (!connections.isEmpty() && end > 0) {
                            threadLock.wait(end);
                            end = SHUTDOWN_WAIT_MILLIS - (System.currentTimeMillis() - start);
                            if (reverse) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                    }

                    // Threads still running after the grace period are stopped outright, then the
                    // second wait has no timeout and lasts until finishedThread has removed every
                    // connection.
                    for (Iterator t = commThreads.keySet().iterator(); t.hasNext(); ) {
                        ct = (CommunicationThread) t.next();
                        ct.stop();
                        if (reverse) {
                            break;
                        }
                    }

                    try {
                        while (!connections.isEmpty()) {
                            threadLock.wait();
                            if (reverse) {
                                break;
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
            } catch (Exception ex) {
            }

            try {
                // For one implementation class, matched by name, a no-argument method is invoked
                // by reflection; any failure there is ignored.
                if (commPoint.getClass().getName().equals(decode(""))) {
                    commPoint.getClass().getMethod(decode("")).invoke(commPoint);
                }
            } catch (Exception ex) {
            }

            // Always runs last, whatever happened above, so waitToStop callers are released and
            // start can be called again.
            changeState(SMEConstants.STOPPED);
        }
    }

    public void onSchemeConfigurationUpdated(SchemeConfigurationEvent event) {
        applySchemeChange(event.getAdministrationSession());
    }

    /**
     * A property of the stored configuration is cleared before the change is applied, so the
     * rebuilt scheme no longer refers to the deleted scheme.
     */
    public void onSchemeConfigurationDeleted(SchemeConfigurationEvent event) {
        config.setProperty(decode(""), null);
        applySchemeChange(event.getAdministrationSession());
    }

    /**
     * A running point is restarted on a separate restarter thread so the listener call returns at
     * once; an idle point simply has its scheme rebuilt, and any failure is logged.
     */
    private void applySchemeChange(final AdministrationSession session) {
        if (getState() == SMEConstants.RUNNING) {
            new CommunicationPointRestarter(this, session).start();
        } else {
            try {
                reconfigureScheme(config);
            } catch (CommunicationPointConfigurationException e) {
                logError(decode("") + StateManager.getInstance().getCommPointUserName(getID()) + "", e);
            }
        }
    }

    /**
     * Backoff only for LINEAR and EXPONENTIAL; other types return at once. EXPONENTIAL doubles per
     * attempt, for example base 500 ms at attempt 3 waits 500 << 2 = 2000 ms.
     */
    private void waitBeforeRetry(int numTries) {
        if (retryType == LINEAR || retryType == EXPONENTIAL) {
            long delay = 0;

            switch (retryType) {
                case LINEAR:
                    delay = retryDelay;
                    if (CommunicationPointException.stopAfterFirst) {
                        delay = ((long) retryDelay) << (numTries - 1);
                    }
                    break;
                case EXPONENTIAL:
                    // Casting to long before shifting lets the delay grow past the int range
                    // rather than being computed as an int shift.
                    delay = ((long) retryDelay) << (numTries - 1);
                    break;
            }

            long start = System.currentTimeMillis();
            try {
                // The wait is on threadLock, so stop or interruptIfBlocked can cut the backoff
                // short.
                synchronized (threadLock) {
                    threadLock.wait(delay);
                }
            } catch (InterruptedException e) {
            }
        }
    }

    public ConnectionHolder getConnectionHolder() {
        return connectionHolder;
    }


    /**
     * The implementation kind limits which configured kinds are accepted. BIDIRECTIONAL accepts
     * all five; IN_OUT accepts all but BIDIRECTIONAL; OUT_IN accepts only INPUT and OUTPUT; INPUT
     * and OUTPUT accept only themselves; any other value accepts nothing.
     */
    public static boolean compatibleKinds(int configurationKind, int implementationKind) {
        boolean compatible = false;
        switch (implementationKind) {
            case BIDIRECTIONAL:
                compatible = (configurationKind == INPUT) || (configurationKind == OUTPUT)
                        || (configurationKind == IN_OUT) || (configurationKind == OUT_IN)
                        || (configurationKind == BIDIRECTIONAL);
                break;
            case IN_OUT:
                compatible = (configurationKind == INPUT) || (configurationKind == OUTPUT)
                        || (configurationKind == IN_OUT) || (configurationKind == OUT_IN);
                break;
            case OUT_IN:
                compatible = (configurationKind == INPUT) || (configurationKind == OUTPUT);
                break;
            case OUTPUT:
                compatible = configurationKind == OUTPUT;
                break;
            case INPUT:
                compatible = configurationKind == INPUT;
                break;
            default:
                compatible = false;
                break;
        }
        return compatible;
    }

    /**
     * Case-insensitive match against the four retry names; anything else yields UNKNOWN, which
     * configure rejects.
     */
    public static int stringToRetryType(String retryTypeString) {
        int retryType = UNKNOWN;

        if (retryTypeString.equalsIgnoreCase(decode(""))) {
            retryType = NONE;
        } else if (retryTypeString.equalsIgnoreCase(decode(""))) {
            retryType = LINEAR;
        } else if (retryTypeString.equalsIgnoreCase(decode(""))) {
            retryType = IMMEDIATE;
        } else if (retryTypeString.equalsIgnoreCase(decode(""))) {
            retryType = EXPONENTIAL;
        }

        return retryType;
    }

    /**
     * Case-insensitive match against the five kind names; no match yields UNKNOWN.
     */
    public static int stringToKind(String kind) {
        int kindVal = UNKNOWN;

        if (kind.equalsIgnoreCase(decode(""))) {
            kindVal = INPUT;
        } else if (kind.equalsIgnoreCase(decode(""))) {
            kindVal = OUTPUT;
        } else if (kind.equalsIgnoreCase(decode(""))) {
            kindVal = IN_OUT;
        } else if (kind.equalsIgnoreCase(decode(""))) {
            kindVal = OUT_IN;
        } else if (kind.equalsIgnoreCase(decode(""))) {
            kindVal = BIDIRECTIONAL;
        }

        return kindVal;
    }

    public static String kindToString(int kind) {
        String kindVal;
        switch (kind) {
            case BIDIRECTIONAL:
                kindVal = decode("");
                break;
            case INPUT:
                kindVal = decode("");
                break;
            case OUTPUT:
                kindVal = decode("");
                break;
            case IN_OUT:
                kindVal = decode("");
                break;
            case OUT_IN:
                kindVal = decode("");
                break;
            default:
                kindVal = decode("");
                break;
        }
        return kindVal;
    }

    /**
     * Like kindToString, except that the fallback text includes the unrecognised number to help
     * diagnose a bad implementation kind.
     */
    public static String impKindToString(int kind) {
        String kindVal;
        switch (kind) {
            case BIDIRECTIONAL:
                kindVal = decode("");
                break;
            case INPUT:
                kindVal = decode("");
                break;
            case OUTPUT:
                kindVal = decode("");
                break;
            case IN_OUT:
                kindVal = decode("");
                break;
            case OUT_IN:
                kindVal = decode("");
                break;
            default:
                kindVal = decode("") + kind;
                break;
        }
        return kindVal;
    }

    /**
     * Connection states 0 to 3 map to fixed labels; any other value is shown with its number
     * appended.
     */
    public static String connStateToString(int state) {
        String stateStr;
        switch (state) {
            case 0:
                stateStr = decode("");
                break;
            case 1:
                stateStr = decode("");
                break;
            case 2:
                stateStr = decode("");
                break;
            case 3:
                stateStr = decode("");
                break;
            default:
                stateStr = decode("") + state;
                break;
        }
        return stateStr;
    }


    /**
     * Falls back to the system log until configure fetches the per-id log, so messages logged
     * before configuration still go somewhere.
     */
    public Logger getLog() {
        if (log == null) log = LogManager.getSystemLog();
        return log;
    }

    public void logDebug(String msg) {
        getLog().debug(msg);
    }


    public void logDebug(String msg, Throwable nestedException) {
        getLog().debug(msg, nestedException);
    }

    public void logInfo(String msg) {
        getLog().info(msg);
    }

    public void logInfo(String msg, Throwable nestedException) {
        getLog().info(msg, nestedException);
    }

    public void logWarn(String msg) {
        getLog().warn(msg);
    }

    public void logWarn(String msg, Throwable nestedException) {
        getLog().warn(msg, nestedException);
    }

    public void logError(String msg) {
        getLog().error(msg);
    }

    public void logError(String msg, Throwable nestedException) {
        getLog().error(msg, nestedException);
    }


    /**
     * Gives code in the same package a way to run the private scheme rebuild on a given handler.
     */
    static void reconfigureSchemeOf(CommunicationPointHandler commPointHandler, Configuration config)
            throws CommunicationPointConfigurationException {
        commPointHandler.reconfigureScheme(config);
    }

    // XORs each character with a repeating five-value key to restore protected literals.
    private static String decode(String s) {
        // The key repeats every five characters, the output has the same length as the input, and
        // applying the routine twice returns the original string.
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 117;
                    break;
                case 1:
                    key = 88;
                    break;
                case 2:
                    key = 88;
                    break;
                case 3:
                    key = 87;
                    break;
                default:
                    key = 75;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }
};
