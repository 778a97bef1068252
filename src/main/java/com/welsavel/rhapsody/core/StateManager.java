/*
 * Holds the single engine state object that admin commands, filter calls, comm point code and
 * tracking hooks go through, and keeps the saved data model in SystemConfiguration in step with
 * the live runtime: running routes, queues, counters, comm point handlers and cached property
 * extractors. initialise must run first: it stores the counter store, queue manager and event
 * manager, starts the idle thread and loads the saved files. start then brings each item back to
 * its saved state, and shutDown stops items without changing those states. Most changes made for a
 * session check its access through config before anything changes, and many report failure as a
 * returned error message or a FAIL CommandResult instead of throwing, with null meaning success.
 * Routes and filters are named so that the text before the last separator names the parent route.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.mapper.MapperException;
import com.welsavel.mapper.MessageContent;
import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.commpoint.CommunicationPoint;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.IdleThread;
import com.welsavel.rhapsody.config.ConfigurationFileTransfer;
import com.welsavel.rhapsody.core.exception.CommunicationPointNotFoundException;
import com.welsavel.rhapsody.core.exception.FilterManagerPermissionException;
import com.welsavel.rhapsody.core.exception.FilterNotFoundException;
import com.welsavel.rhapsody.core.exception.MessageCounterCreationException;
import com.welsavel.rhapsody.core.exception.MessageCounterNotFoundException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.core.exception.RouteNotFoundException;
import com.welsavel.rhapsody.counter.CountChangeListener;
import com.welsavel.rhapsody.counter.CounterStore;
import com.welsavel.rhapsody.counter.MessageCounter;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.ConfigureCommunicationPointFailedEvent;
import com.welsavel.rhapsody.event.events.FatalEngineErrorEvent;
import com.welsavel.rhapsody.event.events.StartCommunicationPointEvent;
import com.welsavel.rhapsody.event.events.StartRouteEvent;
import com.welsavel.rhapsody.event.events.StopCommunicationPointEvent;
import com.welsavel.rhapsody.event.events.StopRouteEvent;
import com.welsavel.rhapsody.filter.Collector;
import com.welsavel.rhapsody.filter.Filter;
import com.welsavel.rhapsody.filter.FilterFactory;
import com.welsavel.rhapsody.filter.FilterInfo;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.messagetracking.MessageTrackingManager;
import com.welsavel.rhapsody.messagetracking.OldMessageTrackingManager;
import com.welsavel.rhapsody.messagetracking.Tracker;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.ParseFailureException;
import com.welsavel.rhapsody.property.PropertyExtractor;
import com.welsavel.rhapsody.queue.QueueManager;
import com.welsavel.rhapsody.queue.RouteQueue;
import com.welsavel.rhapsody.thread.ThreadManager;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.variables.VariablesManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The engine's state facade: the one place that administration commands,
 * filters, communication points, tracking and persistence go through. Each
 * operation is carried out over the {@link SystemConfiguration} data model
 * and the runtime classes (route queues, filter factories and communication
 * point handlers).
 */
public final class StateManager
    implements SMEConstants, CommunicationPointHolder, RoutePropertiesHolder,
        DisplayNameHolder, RouteMessageCounter, Tracker, DefinitionProvider
{
    /** The argument types of the filter constructors: the filter name. */
    public static final Class[] CLASS_STRING_ARRAY = { String.class };

    /** The arguments of a filter constructed without a name. */
    public static final Object[] OBJECT_STRING_ARRAY = { "" };

    /**
     * One shared zero-length array; being empty it cannot be changed, so every caller may use the
     * same instance.
     */
    public static final String[] ZERO_STRING_ARRAY = new String[0];

    // Flow flags read by the processing code
    public static int flowFlag;
    public static int flowControl;
    public static int loopBreakFlag;

    // Property names of the data model
    private static final String ROUTE_INPUTS_KEY = "InputCommPoints";
    private static final String ROUTE_OUTPUTS_KEY = "OutputCommPoints";
    private static final String ROUTE_FIRST_FILTERS_KEY = "FirstFilters";
    private static final String ROUTE_DEFINITIONS_KEY = "Definitions";
    private static final String ROUTE_DEFINED_PROPERTIES_KEY = "DefinedProperties";
    private static final String ROUTE_TRACKING_KEY = "Tracking";
    private static final String TRACKED_OUTGOING = "TrackedOutgoing";
    private static final String TRACKED_INCOMING = "TrackedIncoming";
    private static final String TRACKED_RESENT = "TrackedResent";
    private static final String TRACKED_SENT = "TrackedSent";
    private static final String TRACKING_CONDITIONS = "Conditions";
    private static final String COMMPOINT_ROUTES_KEY = "Routes";
    private static final String COMMPOINT_TYPE_KEY = "Type";
    private static final String COMMPOINT_CONFIG_KEY = "Configuration";
    private static final String FILTER_TYPE_KEY = "FilterType";
    /**
     * Unlike the other property keys here this one is package-visible, so other classes in this
     * package can read filter configurations under the same key.
     */
    static final String FILTER_CONFIG_KEY = "FilterConfiguration";
    /** The key under which a comm point type holds its class, as SystemConfiguration.createCommPoint reads it. */
    private static final String COMMPOINT_CLASS_KEY = "";
    /**
     * Read by initialise as a count of megabytes; a positive value sets an upper limit, and zero,
     * a negative value or an absent key gives no limit.
     */
    private static final String MEMORY_LIMIT_KEY = "MemoryLimitMB";
    private static final String CONFIG_DIRECTORY_KEY = "ConfigDirectory";
    private static final String CONFIG_FILE_KEY = "ConfigFile";
    private static final String SAVED_CONFIG_KEY = "SavedConfiguration";
    private static final String MODULE_DIRECTORY_KEY = "ModuleDirectory";
    private static final String CUSTOM_FEATURE_DIRECTORY_KEY = "CustomFeatureDirectory";
    private static final String ICON_DIRECTORY_KEY = "icons";
    /**
     * The values under these three keys are read through booleanConfigValue, so a missing value or
     * one that is neither a Boolean nor a String reads as false.
     */
    private static final String IGNORE_UNKNOWN_SEGMENT_KEY = "IgnoreUnknownSegment";
    private static final String XML_INDENTATION_KEY = "XMLIndentation";
    private static final String RECORD_ELAPSED_TIME_KEY = "RecordMessageElapsedTime";

    /**
     * Created lazily by getInstance, which holds the class lock so that at most one object is ever
     * made.
     */
    private static StateManager instance;

    private final Logger logger = LogManager.getSystemLog();

    /** The data model; package access for the core classes. */
    final SystemConfiguration config;

    /**
     * Set only by initialise and null before it; most methods therefore test counterStore,
     * queueManager or eventManager for null and skip that service, while addAllCountsListener and
     * removeAllCountsListener need initialise to have run.
     */
    private CounterStore counterStore;
    private QueueManager queueManager;
    private SMEEventManager eventManager;
    private IdleThread idleThread;

    /**
     * A relative "config" directory until initialise resolves the configured one; every
     * config-file method resolves names against whatever this holds.
     */
    private File configDirectory = new File("config");
    private File moduleDirectory;
    private File customFeatureDirectory;
    /**
     * No limit until initialise replaces it with the configured one.
     */
    private MemoryLimit memoryLimit = new NoMemoryLimit();

    /** Routes whose queue is handed to the thread manager. */
    private final Collection runningRoutes = new ArrayList();

    /** The property extractors keyed by definition name. */
    private final Map extractors = new HashMap();

    /**
     * Private so that getInstance hands out the only object; the data model is empty here until
     * initialise loads the saved files into it.
     */
    private StateManager()
    {
        config = new SystemConfiguration();
    }

    public static synchronized StateManager getInstance()
    {
        if (instance == null)
        {
            instance = new StateManager();
        }
        return instance;
    }

    // ------------------------------------------------------------------
    // States

    public static String stateToString(int state)
    {
        // Any int that matches none of the five cases maps to "Unknown"; stringToState relies on
        // these names to map text back to a state.
        switch (state)
        {
        case STOPPED:
            return "Stopped";
        case STOPPING:
            return "Stopping";
        case RUNNING:
            return "Running";
        case NOT_CONFIGURED:
            return "Not configured";
        case BLOCKED:
            return "Blocked";
        default:
            return "Unknown";
        }
    }

    public static int stringToState(String state)
    {
        // Tries every int from STOPPED to BLOCKED inclusive and returns the first whose name
        // equals the text ignoring case, so "running" gives the state named "Running" when that
        // state lies in the range; text that matches no name in the range gives UNKNOWN_STATE.
        for (int s = STOPPED; s <= BLOCKED; s++)
        {
            if (stateToString(s).equalsIgnoreCase(state))
                return s;
        }
        return UNKNOWN_STATE;
    }

    /**
     * True if the given file lies under the given directory.
     */
    public static boolean isChildOf(File child, File parent)
    {
        // Compares canonical paths, so ".." steps are resolved before the check, and the child
        // itself is compared first, so a directory counts as a child of itself. Example: with
        // parent "config", "config/a/../b.txt" becomes the canonical config/b.txt and its parent
        // matches, while "config/../x" resolves to a sibling of config and gives false. An
        // IOException from either path also gives false.
        try
        {
            String parentPath = parent.getCanonicalPath();
            for (File f = child.getCanonicalFile(); f != null; f = f.getParentFile())
            {
                if (f.getPath().equals(parentPath))
                    return true;
            }
        }
        catch (IOException e)
        {
        }
        return false;
    }

    // ------------------------------------------------------------------
    // Life cycle

    public boolean initialise(Configuration configuration, CounterStore counterStore,
        QueueManager queueManager, SMEEventManager eventManager)
    {
        // The three services are stored before the try, so they stay set even when a later step
        // fails and false is returned.
        this.counterStore = counterStore;
        this.queueManager = queueManager;
        this.eventManager = eventManager;
        try
        {
            RhapsodyFileSystem files = RhapsodyFileSystem.getInstance();
            // Each directory name comes from the engine configuration with a default, and
            // RhapsodyFileSystem turns it into a File.
            configDirectory = files.getDirectory(configuration.get(CONFIG_DIRECTORY_KEY, "config"));
            moduleDirectory = files.getDirectory(configuration.get(MODULE_DIRECTORY_KEY, "modules"));
            customFeatureDirectory = files.getDirectory(configuration.get(CUSTOM_FEATURE_DIRECTORY_KEY, "custom"));

            // The limit is in megabytes and is multiplied out in long arithmetic: 512 becomes 512
            // * 1024 * 1024 = 536870912 bytes, and a value such as 4096 would overflow an int
            // product but not this one.
            int limit = configuration.getAsint(MEMORY_LIMIT_KEY, -1);
            memoryLimit = limit > 0 ? (MemoryLimit) new UpperMemoryLimit(limit * 1024L * 1024L)
                : new NoMemoryLimit();

            // The idle thread runs from here on; comm point handlers created later by
            // restoreSavedStates and createCommunicationPoint are given it, and shutDown
            // interrupts it.
            idleThread = new IdleThread();
            idleThread.start();

            // The properties file is recorded on config even when it does not exist, but it is
            // only loaded when it does.
            File systemValues = new File(configDirectory, configuration.get(CONFIG_FILE_KEY, "engine.properties"));
            config.setConfigFile(systemValues);
            if (systemValues.exists())
                config.loadConfigFile();

            // Custom features are loaded from the module and custom directories after the engine
            // properties and before the saved filter-manager configuration.
            config.loadCustomFeatures(moduleDirectory, customFeatureDirectory);

            // A saved filter-manager configuration is loaded; a new engine has none
            String savedName = configuration.get(SAVED_CONFIG_KEY, "engine.cfg");
            config.setConfigFileName(savedName);
            if (new File(configDirectory, savedName).exists())
                config.loadConfigFileByName();
            // Queues and counters are made for every route the saved configuration contained,
            // before start restores any states.
            prepareLoadedRoutes();
            return true;
        }
        catch (Exception e)
        {
            // Any failure is logged as fatal and reported as false; whatever steps ran before it
            // keep their effect.
            logger.fatal(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Brings the routes, filters and comm points to their saved states.
     */
    public boolean start()
    {
        try
        {
            // Returns false after logging when any item fails to restore; items restored before
            // the failure stay in their new states.
            restoreSavedStates();
            return true;
        }
        catch (Exception e)
        {
            logger.fatal(e.getMessage(), e);
            return false;
        }
    }

    /**
     * Stops the routes and comm points, keeping their saved states.
     */
    public boolean shutDown()
    {
        boolean ok = true;
        // Iterates a copy because stopRouteRuntime removes each route from runningRoutes.
        // recordState is false, so the saved states stay RUNNING and the next start runs the same
        // routes again.
        for (Iterator i = new ArrayList(runningRoutes).iterator(); i.hasNext();)
        {
            String route = (String) i.next();
            // ok can only turn false: a stop that returns an error message clears it, and later
            // successes cannot set it back.
            ok &= stopRouteRuntime(route, null, false) == null;
        }
        // Every handler is stopped and waited for in turn; one that throws is logged, makes the
        // result false and does not keep the rest from stopping.
        for (Iterator i = new ArrayList(config.getStateKeys(MAP_COMM_POINTS)).iterator(); i.hasNext();)
        {
            CommunicationPointHandler handler =
                (CommunicationPointHandler) config.getStateValue(MAP_COMM_POINTS, (String) i.next());
            try
            {
                handler.stop();
                handler.waitToStop();
            }
            catch (Exception e)
            {
                logger.error(e.getMessage(), e);
                ok = false;
            }
        }
        // Interrupting the idle thread ends its loop, since its run returns when its sleep is
        // interrupted.
        if (idleThread != null)
            idleThread.interrupt();
        return ok;
    }

    /**
     * Restores in three passes over copies of the keys: comm points, then filters, then routes.
     * Routes come last because runRoute starts each of a route's filters through its factory, and
     * the filter pass is where those filters are created in their factories. Any exception that
     * escapes ends the restore and goes to start or loadFilterManagerConfiguration; items handled
     * before it keep their state.
     */
    private void restoreSavedStates()
        throws Exception
    {
        // Comm points first: handlers, configuration, saved states
        for (Iterator i = new ArrayList(config.getStateKeys(MAP_COMM_POINT_INFOS)).iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            // The saved state is read before configure runs, because a successful configure below
            // records STOPPED and would hide a saved RUNNING.
            int saved = savedState(MAP_COMM_POINT_INFOS, name);
            CommunicationPointHandler handler = (CommunicationPointHandler) config.getStateValue(MAP_COMM_POINTS, name);
            // A comm point with no handler yet gets one built from its type: the type's registered
            // class is instantiated through its no-argument constructor and wrapped with the idle
            // thread, counter store, event manager and tracking manager.
            if (handler == null)
            {
                Object type = config.getPropertyValue(MAP_COMM_POINT_INFOS, name, COMMPOINT_TYPE_KEY);
                // A comm point whose type is missing, not a String or not a registered type is
                // skipped entirely: no handler, queue, configuration or start.
                if (!(type instanceof String) || !config.hasStateKey(MAP_COMM_POINT_TYPES, (String) type))
                    continue;
                handler = new CommunicationPointHandler((String) type, name,
                    (CommunicationPoint) ((Class) config.findPropertyValue(MAP_COMM_POINT_TYPES, (String) type, COMMPOINT_CLASS_KEY))
                        .newInstance(),
                    idleThread, counterStore, eventManager, MessageTrackingManager.getInstance());
                // The new handler is stored so handlerOf and later admin calls find it under the
                // comm point name.
                config.putStateValue(MAP_COMM_POINTS, name, handler);
            }
            // The comm point queue is created only when the queue manager exists and has no queue
            // of that name yet.
            if (queueManager != null && queueManager.getQueue(name) == null)
                queueManager.createCommPointQueue(counterStore, name);
            Object cpConfig = config.getPropertyValue(MAP_COMM_POINT_INFOS, name, COMMPOINT_CONFIG_KEY);
            // Only a stored Configuration object is applied; a comm point without one is left
            // unconfigured here and its recorded state is not reset to STOPPED.
            if (cpConfig instanceof Configuration)
            {
                handler.configure((Configuration) cpConfig, config.getConfigurationContext());
                config.setCommPointState(name, STOPPED);
            }
            // Only routes that also list this comm point among their inputs are made receivers, so
            // a route linked to it only as an output does not receive from it.
            for (Iterator r = collectionValue(MAP_COMM_POINT_INFOS, name, COMMPOINT_ROUTES_KEY).iterator(); r.hasNext();)
            {
                String route = (String) r.next();
                if (collectionValue(MAP_ROUTES, route, ROUTE_INPUTS_KEY).contains(name))
                    handler.addReceivingRoute(route);
            }
            // A scheduled comm point follows its schedule, any other its saved state
            if (handler.isCommunicationPointSchedulable() ? handler.isCommunicationPointStartable() : saved == RUNNING)
                runCommPoint(name, handler, null);
        }

        // Filters: created and configured through their factories
        for (Iterator i = new ArrayList(config.getStateKeys(MAP_FILTERS)).iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            Object type = config.getPropertyValue(MAP_FILTERS, name, FILTER_TYPE_KEY);
            // A filter without a String type is skipped and is not created in any factory.
            if (!(type instanceof String))
                continue;
            FilterFactory factory = config.getFilterFactory((String) type);
            // Every typed filter is created in its factory; the stored configuration, when there
            // is one, is then applied and the filter recorded as STOPPED, and its FilterInfo is
            // rebuilt either way.
            factory.createFilter(name);
            Object fConfig = config.getPropertyValue(MAP_FILTERS, name, FILTER_CONFIG_KEY);
            if (fConfig instanceof Configuration)
            {
                factory.configureFilter(name, (Configuration) fConfig, config.getConfigurationContext());
                config.setFilterState(name, STOPPED);
            }
            config.rebuildFilterInfo(name);
        }

        // Routes: tracking and saved states
        for (Iterator i = new ArrayList(config.getStateKeys(MAP_ROUTES)).iterator(); i.hasNext();)
        {
            String name = (String) i.next();
            // As for comm points, the saved state is read first; only RUNNING starts the route,
            // with a null session, and a start error is logged rather than thrown.
            int saved = savedState(MAP_ROUTES, name);
            Object tracking = config.getPropertyValue(MAP_ROUTES, name, ROUTE_TRACKING_KEY);
            // A route whose tracking property is a Map is registered with the tracking manager
            // before it may start.
            if (tracking instanceof Map)
                OldMessageTrackingManager.getInstance().addTrackedRoute(name, (Map) tracking);
            if (saved == RUNNING)
            {
                String error = runRoute(name, null);
                if (error != null)
                    logger.error(error);
            }
        }
    }

    /**
     * Only kind 1 reads the route state; any other kind reads the comm point state. Any exception
     * from the lookup gives UNKNOWN_STATE instead of failing the restore.
     */
    private int savedState(int kind, String name)
    {
        try
        {
            switch (kind)
            {
            case 1:
                return config.getRouteState(name);
            default:
                return config.getCommPointState(name);
            }
        }
        catch (Exception e)
        {
            return UNKNOWN_STATE;
        }
    }

    /**
     * Makes the queues and counters of the loaded routes, before restored
     * messages or comm points need them.
     */
    private void prepareLoadedRoutes()
        throws Exception
    {
        for (Iterator i = new ArrayList(config.getStateKeys(MAP_ROUTES)).iterator(); i.hasNext();)
            prepareRouteRuntime((String) i.next());
    }

    /**
     * Makes a counter set and a queue for the route only when they are missing, so it can be
     * called again on every start and load without making duplicates. With no counter store or no
     * queue manager, that part is skipped.
     */
    private void prepareRouteRuntime(String routeName)
        throws Exception
    {
        // The current counter stands for the whole counter set: when it exists, the counters are
        // taken as already made.
        if (counterStore != null && counterStore.getCurrentCounter(routeName) == null)
        {
            // The route runs without counts when its counters can't be made
            try
            {
                counterStore.initialiseMessageCountsForRoute(routeName);
            }
            catch (MessageCounterCreationException e)
            {
                logger.warn(e.getMessage(), e);
            }
        }
        if (queueManager != null && queueManager.getQueue(routeName) == null)
            queueManager.createRouteQueue(routeName);
    }

    // ------------------------------------------------------------------
    // Names

    public String getParentRouteName(String routeName)
    {
        // The parent is everything before the last separator: for a name of the form A<sep>B<sep>C
        // it is A<sep>B. A name with no separator, or whose only separator is its first character,
        // has no parent and gives null, which marks a top-level route.
        if (routeName == null)
            return null;
        int sep = routeName.lastIndexOf(ROUTE_NAME_SEPARATOR);
        return sep <= 0 ? null : routeName.substring(0, sep);
    }

    public String displayName(String id)
    {
        return config.getDisplayName(id);
    }

    public String getRouteUserName(String routeName)
    {
        return displayName(routeName);
    }

    public String getFilterUserName(String filterName)
    {
        return displayName(filterName);
    }

    public String getCommPointUserName(String commPointName)
    {
        return displayName(commPointName);
    }

    public boolean routeExists(String routeName)
    {
        return routeName != null && config.hasStateKey(MAP_ROUTES, routeName);
    }

    public boolean filterExists(String filterName)
    {
        return filterName != null && config.hasStateKey(MAP_FILTERS, filterName);
    }

    public boolean communicationPointExists(String commPointID)
    {
        // Existence is judged by the comm point info map, not by the handler map that handlerOf
        // reads, so a comm point can exist here while handlerOf throws, for example when
        // restoreSavedStates skipped it because its type is not registered.
        return commPointID != null && config.hasStateKey(MAP_COMM_POINT_INFOS, commPointID);
    }

    // ------------------------------------------------------------------
    // Routes

    public String createRoute(String routeName, AdministrationSession session)
    {
        // A top-level route needs filter-manager access, while a sub-route needs access to its
        // parent route as getParentRouteName derives it.
        try
        {
            String parent = getParentRouteName(routeName);
            if (parent == null)
                config.checkFilterManagerAccess(session);
            else
                config.verifyRouteAccess(parent, session);
            // A duplicate name becomes an error message, like every other failure here, because
            // the catch turns exceptions into returned text.
            if (routeExists(routeName))
                throw new RhapsodyException("Route already exists: " + routeName);

            config.createRoute(routeName);
            // The queue and counters exist before onRouteChange announces the route.
            prepareRouteRuntime(routeName);
            config.onRouteChange(routeName);
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
    }

    public String deleteRoute(String routeName, AdministrationSession session, boolean removeLocation)
    {
        try
        {
            // Access to the route itself is checked here, and again for each sub-route by the
            // recursive calls.
            config.verifyRouteAccess(routeName, session);
            // Only the runtime set is checked, so a route recorded as RUNNING but not actually
            // running can be deleted.
            if (runningRoutes.contains(routeName))
                throw new RhapsodyException("Route is running: " + displayName(routeName));

            // Sub-routes and filters of the route go with it
            for (Iterator i = new ArrayList(config.getStateKeys(MAP_ROUTES)).iterator(); i.hasNext();)
            {
                // The loop walks a copy of the keys because each recursive deleteRoute removes a
                // route from the map.
                String sub = (String) i.next();
                if (routeName.equals(getParentRouteName(sub)))
                {
                    // Sub-routes are deleted depth first through this same method; the first
                    // failure, such as a running sub-route, stops the whole delete and is
                    // returned, leaving sub-routes deleted before it gone and this route still
                    // present.
                    String error = deleteRoute(sub, session, removeLocation);
                    if (error != null)
                        return error;
                }
            }
            // The route's own filters go next through deleteFilterRuntime, which removes their
            // model entries even if the factory throws; that exception then ends the delete.
            for (Iterator i = filtersOf(routeName).iterator(); i.hasNext();)
                deleteFilterRuntime((String) i.next(), removeLocation);
            // Every handler stops delivering to the route, and every comm point info drops the
            // route from its route list, so no link to the deleted route remains on the comm point
            // side.
            for (Iterator i = config.getStateKeys(MAP_COMM_POINTS).iterator(); i.hasNext();)
                ((CommunicationPointHandler) config.getStateValue(MAP_COMM_POINTS, (String) i.next()))
                    .removeReceivingRoute(routeName);
            for (Iterator i = config.getStateKeys(MAP_COMM_POINT_INFOS).iterator(); i.hasNext();)
                collectionValue(MAP_COMM_POINT_INFOS, (String) i.next(), COMMPOINT_ROUTES_KEY).remove(routeName);
            OldMessageTrackingManager.getInstance().removeTrackedRoute(routeName);

            // The queue is destroyed only when one exists; the four counters are then cleaned up
            // one by one, with missing ones skipped by cleanupCounter.
            if (queueManager != null && queueManager.getQueue(routeName) != null)
                queueManager.destroyRouteQueue(routeName, true, displayName(routeName));
            if (counterStore != null)
            {
                cleanupCounter(counterStore.getCurrentCounter(routeName));
                cleanupCounter(counterStore.getWaitingCounter(routeName));
                cleanupCounter(counterStore.getRunCounter(routeName));
                cleanupCounter(counterStore.getTotalCounter(routeName));
            }

            // The model entry is removed last, after every runtime piece that was looked up by the
            // route's name.
            config.removeRoute(routeName);
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
    }

    /**
     * The filters of a route: those whose names lie directly under it.
     */
    private Collection filtersOf(String routeName)
    {
        // Only direct children count: for route A, the filter A<sep>F belongs to it but
        // A<sep>B<sep>F belongs to sub-route A<sep>B.
        List filters = new ArrayList();
        for (Iterator i = config.getStateKeys(MAP_FILTERS).iterator(); i.hasNext();)
        {
            String filter = (String) i.next();
            if (routeName.equals(getParentRouteName(filter)))
                filters.add(filter);
        }
        return filters;
    }

    private static void cleanupCounter(MessageCounter counter)
    {
        if (counter != null)
            counter.cleanup();
    }

    public String startRoute(String routeName, AdministrationSession session)
    {
        // borrowed is true when accessRoute took the route lock just for this call; the finally
        // block then gives it back whatever runRoute returns.
        boolean borrowed;
        try
        {
            borrowed = accessRoute(routeName, session);
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
        try
        {
            return runRoute(routeName, session);
        }
        finally
        {
            if (borrowed)
                giveBackRoute(routeName, session);
        }
    }

    /**
     * Synchronized, like stopRouteRuntime and loadFilterManagerConfiguration, so route starts and
     * stops do not interleave. A route already in runningRoutes gives null at once, so starting
     * twice has no effect.
     */
    private synchronized String runRoute(String routeName, AdministrationSession session)
    {
        if (runningRoutes.contains(routeName))
            return null;
        try
        {
            // The filters of the route start first
            for (Iterator i = filtersOf(routeName).iterator(); i.hasNext();)
            {
                // Each filter of the route is started in its factory and recorded as RUNNING
                // before the route is; if one throws, the filters started before it stay started
                // and recorded while the route is not marked running.
                String filter = (String) i.next();
                filterFactoryOf(filter).startFilter(filter);
                config.setFilterState(filter, RUNNING);
            }
            // The route receives from its input comm points
            for (Iterator i = collectionValue(MAP_ROUTES, routeName, ROUTE_INPUTS_KEY).iterator(); i.hasNext();)
            {
                // Each input comm point must have a handler; an unknown one throws
                // CommunicationPointNotFoundException and the start fails with its message.
                CommunicationPointHandler handler = handlerOf((String) i.next());
                handler.addReceivingRoute(routeName);
            }

            // Makes sure the queue and counters exist before getRouteQueue fetches the queue.
            prepareRouteRuntime(routeName);
            if (queueManager != null)
            {
                RouteQueue queue = queueManager.getRouteQueue(routeName);
                // The queue takes the priority configured for the route before it is added to the
                // thread manager.
                queue.setPriority(config.getFilterPriority(routeName));
                ThreadManager.getInstance().addQueue(queue);
            }
            // The route counts as running, for getRouteState, deletes and filter changes, only
            // once everything above has succeeded; the saved state becomes RUNNING at the same
            // point.
            runningRoutes.add(routeName);
            config.setRouteState(routeName, RUNNING);

            // The start event carries the session's ID, or null for internal starts such as
            // restoring saved states.
            if (eventManager != null)
                eventManager.fireAdministrationEvent(new StartRouteEvent(this,
                    session == null ? null : session.getID(), routeName, displayName(routeName), null));
            return null;
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            return messageOf(e);
        }
    }

    /**
     * Stops a route. A halt that is not forced leaves the saved states of
     * the route and its filters as they were, so that they run again when the
     * engine starts.
     */
    public String stopRoute(String routeName, AdministrationSession session, boolean force)
    {
        boolean borrowed;
        try
        {
            borrowed = accessRoute(routeName, session);
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
        try
        {
            // force is passed as recordState, so only a forced stop writes STOPPED into the saved
            // states of the route and its filters.
            return stopRouteRuntime(routeName, session, force);
        }
        finally
        {
            if (borrowed)
                giveBackRoute(routeName, session);
        }
    }

    /**
     * Checks that the session may change the route: it holds the route's
     * lock or the total lock, or takes the route's lock for this call when
     * no other session holds it.
     *
     * @return  True if the lock was taken here and is to be given back.
     */
    private boolean accessRoute(String routeName, AdministrationSession session)
        throws RhapsodyException
    {
        try
        {
            config.verifyRouteAccess(routeName, session);
            return false;
        }
        catch (FilterManagerPermissionException e)
        {
            // A permission failure is retried as a lock attempt: when the route lock can be taken,
            // this session holds it for the call and true tells the caller to give it back;
            // otherwise the original exception is rethrown.
            if (config.tryLockRoute(routeName, session))
                return true;
            throw e;
        }
    }

    private void giveBackRoute(String routeName, AdministrationSession session)
    {
        try
        {
            // A failed release is only logged, so the caller's own result is kept.
            config.releaseRouteLock(routeName, session);
        }
        catch (RhapsodyException e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * A route not in runningRoutes gives null at once, so stopping twice has no effect.
     */
    private synchronized String stopRouteRuntime(String routeName, AdministrationSession session,
        boolean recordState)
    {
        if (!runningRoutes.contains(routeName))
            return null;
        try
        {
            // The queue leaves the thread manager, and the route leaves runningRoutes, before any
            // of its filters is stopped.
            if (queueManager != null)
            {
                RouteQueue queue = queueManager.getRouteQueue(routeName);
                if (queue != null)
                    ThreadManager.getInstance().removeQueue(queue);
            }
            runningRoutes.remove(routeName);

            for (Iterator i = filtersOf(routeName).iterator(); i.hasNext();)
            {
                String filter = (String) i.next();
                filterFactoryOf(filter).stopFilter(filter);
                // Filters are always stopped in their factories; their saved state only changes
                // when recordState is true.
                if (recordState)
                    config.setFilterState(filter, STOPPED);
            }
            if (recordState)
                config.setRouteState(routeName, STOPPED);

            // The stop event fires whether or not the states were recorded.
            if (eventManager != null)
                eventManager.fireAdministrationEvent(new StopRouteEvent(this,
                    session == null ? null : session.getID(), routeName, displayName(routeName), null));
            return null;
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            return messageOf(e);
        }
    }

    public int getRouteState(String routeName)
    {
        // Reports the runtime state from runningRoutes, not the saved one: a route saved as
        // RUNNING whose start failed reads STOPPED, and an unknown name reads UNKNOWN_STATE.
        if (!routeExists(routeName))
            return UNKNOWN_STATE;
        return runningRoutes.contains(routeName) ? RUNNING : STOPPED;
    }

    public Collection getRouteIDs()
    {
        return sortedKeys(MAP_ROUTES);
    }

    public void setRouteObjectProperty(String routeName, String propertyName, String value, String typeName,
        AdministrationSession session)
        throws RhapsodyException
    {
        // The value is converted by typedValue when a type name is given; a null value is stored
        // as null.
        config.verifyRouteAccess(routeName, session);
        config.setPropertyValue(MAP_ROUTES, routeName, propertyName, typedValue(typeName, value));
        config.onRouteChange(routeName);
    }

    public Collection getRoutePropertyNames(String routeName)
        throws RhapsodyException
    {
        // Returns a copy, so callers cannot change the model's key set through it.
        return new ArrayList(config.getPropertyKeys(MAP_ROUTES, routeName));
    }

    public Object getRouteObjectProperty(String routeName, String propertyName)
        throws RhapsodyException
    {
        // An unknown route throws RouteNotFoundException before the value is resolved.
        if (!routeExists(routeName))
            throw new RouteNotFoundException(routeName);
        return config.resolvePropertyValue(MAP_ROUTES, routeName, propertyName);
    }

    public boolean getRoutePersistenceMode(String routeName)
    {
        try
        {
            // A null route name reads the engine-wide value, otherwise the route's resolved value.
            // No value, or any RhapsodyException, means persistent (true); otherwise the text
            // decides, so "true" in any case gives true and "yes" gives false.
            Object mode = routeName == null ? config.getConfigValue(PERSISTENCE_MODE_KEY)
                : config.resolvePropertyValue(MAP_ROUTES, routeName, PERSISTENCE_MODE_KEY);
            if (mode == null)
                return true;
            return Boolean.valueOf(mode.toString()).booleanValue();
        }
        catch (RhapsodyException e)
        {
            return true;
        }
    }

    public List getFirstFiltersOnRoute(String routeName, String propertyName)
    {
        // Returns a copy of the list for the given comm point key, or a new empty list when the
        // route has no group map or no list under that key.
        Object groups = config.getPropertyValue(MAP_ROUTES, routeName, ROUTE_FIRST_FILTERS_KEY);
        if (groups instanceof Map && ((Map) groups).get(propertyName) instanceof List)
            return new ArrayList((List) ((Map) groups).get(propertyName));
        return new ArrayList();
    }

    /**
     * Makes a filter a first filter of the route for messages from the
     * given input comm point.
     */
    public String setFirstFilterOnRoute(String routeName, String commPointName, String filterName,
        AdministrationSession session)
    {
        try
        {
            // The filter must exist before it is added; the list for the comm point is created on
            // first use, and a filter already in it is not added again, so the list keeps the
            // order of first addition.
            config.verifyRouteAccess(routeName, session);
            if (!filterExists(filterName))
                throw new FilterNotFoundException(filterName);
            Map groups = mapValue(MAP_ROUTES, routeName, ROUTE_FIRST_FILTERS_KEY);
            List filters = (List) groups.get(commPointName);
            if (filters == null)
            {
                filters = new ArrayList();
                groups.put(commPointName, filters);
            }
            if (!filters.contains(filterName))
                filters.add(filterName);
            config.onRouteChange(routeName);
            return null;
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
    }

    public String clearFirstFiltersOnRoute(String routeName, String propertyName, AdministrationSession session)
    {
        try
        {
            // Removes the whole list for that comm point; a route with no group map is left as it
            // is.
            config.verifyRouteAccess(routeName, session);
            Object groups = config.getPropertyValue(MAP_ROUTES, routeName, ROUTE_FIRST_FILTERS_KEY);
            if (groups instanceof Map)
                ((Map) groups).remove(propertyName);
            config.onRouteChange(routeName);
            return null;
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
    }

    public String addInputCommPointForRoute(String routeName, String commPointName, AdministrationSession session)
    {
        // The four public add and remove methods here all go through joinCommPoint, passing one of
        // the two list-key constants.
        return joinCommPoint(routeName, commPointName, ROUTE_INPUTS_KEY, session, true);
    }

    public String removeInputCommPointForRoute(String routeName, String commPointName, AdministrationSession session)
    {
        return joinCommPoint(routeName, commPointName, ROUTE_INPUTS_KEY, session, false);
    }

    public String addOutputCommPointForRoute(String routeName, String commPointName, AdministrationSession session)
    {
        return joinCommPoint(routeName, commPointName, ROUTE_OUTPUTS_KEY, session, true);
    }

    public String removeOutputCommPointForRoute(String routeName, String commPointName, AdministrationSession session)
    {
        return joinCommPoint(routeName, commPointName, ROUTE_OUTPUTS_KEY, session, false);
    }

    private String joinCommPoint(String routeName, String commPointName, String listKey,
        AdministrationSession session, boolean add)
    {
        try
        {
            // Access is checked and the handler looked up before anything changes, so an unknown
            // comm point leaves both lists untouched.
            config.verifyRouteAccess(routeName, session);
            CommunicationPointHandler handler = handlerOf(commPointName);
            // The route's input or output list and the comm point's route list change together,
            // keeping both sides of the link in step; an entry already present is not added again.
            Collection list = collectionValue(MAP_ROUTES, routeName, listKey);
            Collection routes = collectionValue(MAP_COMM_POINT_INFOS, commPointName, COMMPOINT_ROUTES_KEY);
            if (add)
            {
                if (!list.contains(commPointName))
                    list.add(commPointName);
                if (!routes.contains(routeName))
                    routes.add(routeName);
                // listKey is compared by reference, so only the ROUTE_INPUTS_KEY constant itself,
                // as the wrappers pass it, makes the handler add or drop the route as a receiver.
                if (listKey == ROUTE_INPUTS_KEY)
                    handler.addReceivingRoute(routeName);
            }
            else
            {
                list.remove(commPointName);
                routes.remove(routeName);
                if (listKey == ROUTE_INPUTS_KEY)
                    handler.removeReceivingRoute(routeName);
            }
            config.onRouteChange(routeName);
            return null;
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
    }

    /**
     * Sets the input comm points of a route from a list of comm point
     * names separated by commas.
     */
    public CommandResult setCommPointsForRoute(String routeName, String commPoints, AdministrationSession session)
    {
        try
        {
            // An access failure is reported with status 403 before the current inputs are touched.
            config.verifyRouteAccess(routeName, session);
        }
        catch (RhapsodyException e)
        {
            return new CommandResult(403, e.getMessage());
        }
        // Every current input is removed first, iterating over a copy because each removal changes
        // the list, so a null list of names clears all inputs. Example: "A, B" is split at the
        // comma and trimmed to A and B. The first add that fails returns FAIL with its message;
        // inputs added before it stay, and the old inputs are already gone.
        Collection inputs = new ArrayList(collectionValue(MAP_ROUTES, routeName, ROUTE_INPUTS_KEY));
        for (Iterator i = inputs.iterator(); i.hasNext();)
            removeInputCommPointForRoute(routeName, (String) i.next(), session);
        for (StringTokenizer st = new StringTokenizer(commPoints == null ? "" : commPoints, ","); st.hasMoreTokens();)
        {
            String error = addInputCommPointForRoute(routeName, st.nextToken().trim(), session);
            if (error != null)
                return new CommandResult(CommandResult.FAIL, error);
        }
        return new CommandResult(CommandResult.SUCCESS, null);
    }

    // ------------------------------------------------------------------
    // Filters

    public String createFilter(String filterName, String filterType, AdministrationSession session)
    {
        try
        {
            // Access is checked against the route that the filter's name places it in.
            config.verifyFilterRouteAccess(filterName, session);
            if (filterExists(filterName))
                throw new RhapsodyException("Filter already exists: " + filterName);
            // The factory is looked up before the filter is added, so if the lookup throws, no
            // entry is made.
            FilterFactory factory = config.getFilterFactory(filterType);
            config.addFilter(filterName);
            config.setPropertyValue(MAP_FILTERS, filterName, FILTER_TYPE_KEY, filterType);
            // The type is stored before the factory creates the filter, and FilterInfo is rebuilt
            // only after creation.
            factory.createFilter(filterName);
            config.rebuildFilterInfo(filterName);
            config.onFilterChange(filterName);
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
    }

    public CommandResult configureFilter(String filterName, Configuration configuration,
        AdministrationSession session)
    {
        try
        {
            config.verifyFilterRouteAccess(filterName, session);
            // A filter cannot be reconfigured while its parent route is running.
            if (runningRoutes.contains(getParentRouteName(filterName)))
                throw new RhapsodyException("Route of the filter is running: " + displayName(filterName));
            // The factory applies the configuration first; only when it succeeds is the
            // configuration stored and the filter recorded as STOPPED.
            filterFactoryOf(filterName).configureFilter(filterName, configuration,
                config.getConfigurationContext());
            config.setPropertyValue(MAP_FILTERS, filterName, FILTER_CONFIG_KEY, configuration);
            config.setFilterState(filterName, STOPPED);
            config.onFilterChange(filterName);
            return new CommandResult(CommandResult.SUCCESS, null);
        }
        catch (Exception e)
        {
            return new CommandResult(CommandResult.FAIL, messageOf(e));
        }
    }

    public String deleteFilter(String filterName, AdministrationSession session)
    {
        try
        {
            config.verifyFilterRouteAccess(filterName, session);
            // As with configuring, deleting is refused while the parent route runs; the filter's
            // location is always removed too.
            if (runningRoutes.contains(getParentRouteName(filterName)))
                throw new RhapsodyException("Route of the filter is running: " + displayName(filterName));
            deleteFilterRuntime(filterName, true);
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
    }

    private void deleteFilterRuntime(String filterName, boolean removeLocation)
        throws RhapsodyException
    {
        // The factory delete runs first; the finally block still removes the filter from every
        // first-filter list of its parent route, and removes its model entry, when the factory
        // throws, and the exception then goes on to the caller.
        try
        {
            filterFactoryOf(filterName).deleteFilter(filterName);
        }
        finally
        {
            Object groups = config.getPropertyValue(MAP_ROUTES, getParentRouteName(filterName), ROUTE_FIRST_FILTERS_KEY);
            if (groups instanceof Map)
            {
                for (Iterator i = ((Map) groups).values().iterator(); i.hasNext();)
                    ((Collection) i.next()).remove(filterName);
            }
            config.removeFilterEntry(filterName, removeLocation);
        }
    }

    private FilterFactory filterFactoryOf(String filterName)
        throws RhapsodyException
    {
        // A filter with no String type counts as not found; otherwise the type selects the
        // factory.
        Object type = config.getPropertyValue(MAP_FILTERS, filterName, FILTER_TYPE_KEY);
        if (!(type instanceof String))
            throw new FilterNotFoundException(filterName);
        return config.getFilterFactory((String) type);
    }

    public Filter getFilter(String filterName)
        throws RhapsodyException, InterruptedException
    {
        // Goes to the filter's factory, which may block, as its InterruptedException shows;
        // releaseFilter returns a filter to that same factory.
        return filterFactoryOf(filterName).getFilter(filterName);
    }

    public void releaseFilter(String filterName, Filter filter)
    {
        try
        {
            // A release for a filter whose type is gone is only logged, so the caller never sees a
            // failure.
            filterFactoryOf(filterName).releaseFilter(filterName, filter);
        }
        catch (RhapsodyException e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    public FilterInfo getFI(String filterID)
    {
        return config.getFilterInfo(filterID);
    }

    public FilterInfo getFilterInfo(String filterName)
        throws RhapsodyException
    {
        // getFI returns null for an unknown filter, while this method throws
        // FilterNotFoundException.
        FilterInfo info = config.getFilterInfo(filterName);
        if (info == null)
            throw new FilterNotFoundException(filterName);
        return info;
    }

    public Collector getCollector(String collectorName, String outputFormat)
        throws RhapsodyException
    {
        // The collector name must be an existing filter; config then returns the existing
        // collector or makes one.
        if (!filterExists(collectorName))
            throw new FilterNotFoundException(collectorName);
        return config.getOrCreateCollector(this, collectorName);
    }

    public Object getFilterObjectProperty(String filterName, String propertyName)
        throws RhapsodyException
    {
        return config.findPropertyValue(MAP_FILTERS, filterName, propertyName);
    }

    public void setFilterObjectProperty(String filterName, String propertyName, String value, String typeName,
        AdministrationSession session)
        throws RhapsodyException
    {
        // After the value is set the filter's FilterInfo is rebuilt, so it reflects the new
        // property before onFilterChange is called.
        config.verifyFilterRouteAccess(filterName, session);
        config.setPropertyValue(MAP_FILTERS, filterName, propertyName, typedValue(typeName, value));
        config.rebuildFilterInfo(filterName);
        config.onFilterChange(filterName);
    }

    public Collection getFilterPropertyNames(String filterName)
        throws RhapsodyException
    {
        return new ArrayList(config.getPropertyKeys(MAP_FILTERS, filterName));
    }

    public Collection getFilterTypeIDs()
    {
        return sortedKeys(MAP_FILTER_TYPES);
    }

    public Object getFilterTypeObjectProperty(String filterType, String propertyName)
        throws RhapsodyException
    {
        return config.findPropertyValue(MAP_FILTER_TYPES, filterType, propertyName);
    }

    public void setFilterTypeObjectProperty(String filterType, String propertyName, String value,
        String typeName, AdministrationSession session)
        throws RhapsodyException
    {
        // Type properties are checked against the filter-types access rather than a route, and no
        // change call follows the update.
        config.checkFilterTypesAccess(session);
        config.setPropertyValue(MAP_FILTER_TYPES, filterType, propertyName, typedValue(typeName, value));
    }

    public Collection getFilterTypePropertyNames(String filterType)
        throws RhapsodyException
    {
        return new ArrayList(config.getPropertyKeys(MAP_FILTER_TYPES, filterType));
    }

    public Object getCollectorTypeObjectProperty(String collectorType, String propertyName)
        throws RhapsodyException
    {
        return config.findPropertyValue(MAP_COLLECTOR_TYPES, collectorType, propertyName);
    }

    // ------------------------------------------------------------------
    // Communication points

    public String createCommunicationPoint(String commPointName, String commPointType, AdministrationSession session)
    {
        try
        {
            // A new comm point needs filter-manager access, and its name must not be in the info
            // map yet.
            config.checkFilterManagerAccess(session);
            if (communicationPointExists(commPointName))
                throw new RhapsodyException("Comm point already exists: " + commPointName);
            // config creates the comm point with the idle thread, counter store and event manager;
            // its type is then recorded and its queue made if missing.
            config.createCommPoint(commPointName, commPointType, idleThread, counterStore, eventManager);
            config.setPropertyValue(MAP_COMM_POINT_INFOS, commPointName, COMMPOINT_TYPE_KEY, commPointType);
            if (queueManager != null && queueManager.getQueue(commPointName) == null)
                queueManager.createCommPointQueue(counterStore, commPointName);
            config.onCommPointChange(commPointName);
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
    }

    public CommandResult configureCommunicationPoint(String commPointName, Configuration configuration,
        AdministrationSession session)
    {
        try
        {
            // The handler is configured first; only on success is the configuration stored and the
            // state recorded as STOPPED.
            config.verifyCommPointAccess(commPointName, session);
            CommunicationPointHandler handler = handlerOf(commPointName);
            handler.configure(configuration, config.getConfigurationContext());
            config.setPropertyValue(MAP_COMM_POINT_INFOS, commPointName, COMMPOINT_CONFIG_KEY, configuration);
            config.setCommPointState(commPointName, STOPPED);
            config.onCommPointChange(commPointName);
            return new CommandResult(CommandResult.SUCCESS, null);
        }
        catch (Exception e)
        {
            // A failure fires a ConfigureCommunicationPointFailedEvent with the rejected
            // configuration and the error text, then returns FAIL with the same text.
            if (eventManager != null)
                eventManager.fireAdministrationEvent(new ConfigureCommunicationPointFailedEvent(this,
                    session == null ? null : session.getID(), commPointName, configuration, messageOf(e)));
            return new CommandResult(CommandResult.FAIL, messageOf(e));
        }
    }

    public String deleteCommunicationPoint(String commPointName, AdministrationSession session, boolean removeLocation)
    {
        try
        {
            // The handler is deleted, then its queue destroyed when one exists, then the model
            // entry removed; a failure at any step leaves the later ones undone.
            config.verifyCommPointAccess(commPointName, session);
            CommunicationPointHandler handler = handlerOf(commPointName);
            handler.delete();
            if (queueManager != null && queueManager.getQueue(commPointName) != null)
                queueManager.destroyCommPointQueue(commPointName, true, displayName(commPointName));
            config.removeCommPointEntry(commPointName, removeLocation);
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
    }

    public String startCommunicationPoint(String commPointName, AdministrationSession session)
    {
        boolean borrowed;
        try
        {
            // Same lock-borrowing pattern as startRoute: a lock taken here is released in the
            // finally block.
            borrowed = accessCommPoint(commPointName, session);
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
        try
        {
            return runCommPoint(commPointName, handlerOf(commPointName), session);
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
        finally
        {
            if (borrowed)
                giveBackCommPoint(commPointName, session);
        }
    }

    /**
     * Checks that the session may change the comm point, as
     * {@link #accessRoute} does for routes.
     */
    private boolean accessCommPoint(String commPointName, AdministrationSession session)
        throws RhapsodyException
    {
        try
        {
            config.verifyCommPointAccess(commPointName, session);
            return false;
        }
        catch (FilterManagerPermissionException e)
        {
            // As in accessRoute, a permission failure is retried as a lock attempt; true means
            // this call took the lock and must give it back, otherwise the original exception is
            // rethrown.
            if (config.tryLockCommPoint(commPointName, session))
                return true;
            throw e;
        }
    }

    private void giveBackCommPoint(String commPointName, AdministrationSession session)
    {
        try
        {
            // A failed release is only logged, so the caller's own result is kept.
            config.releaseCommPointLock(commPointName, session);
        }
        catch (RhapsodyException e)
        {
            logger.error(e.getMessage(), e);
        }
    }

    /**
     * Shared by admin starts and restoreSavedStates: the handler starts, then RUNNING is saved and
     * the start event fires; failures are logged and returned as text, never thrown.
     */
    private String runCommPoint(String commPointName, CommunicationPointHandler handler,
        AdministrationSession session)
    {
        try
        {
            handler.start();
            config.setCommPointState(commPointName, RUNNING);
            if (eventManager != null)
                eventManager.fireAdministrationEvent(new StartCommunicationPointEvent(this,
                    session == null ? null : session.getID(), commPointName, displayName(commPointName), null));
            return null;
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            return messageOf(e);
        }
    }

    public String stopCommunicationPoint(String commPointName, AdministrationSession session)
    {
        boolean borrowed;
        try
        {
            borrowed = accessCommPoint(commPointName, session);
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
        try
        {
            // stop is followed by waitToStop, so STOPPED is saved and the event fired only after
            // the handler has finished stopping.
            CommunicationPointHandler handler = handlerOf(commPointName);
            handler.stop();
            handler.waitToStop();
            config.setCommPointState(commPointName, STOPPED);
            if (eventManager != null)
                eventManager.fireAdministrationEvent(new StopCommunicationPointEvent(this,
                    session == null ? null : session.getID(), commPointName, displayName(commPointName), null));
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
        finally
        {
            if (borrowed)
                giveBackCommPoint(commPointName, session);
        }
    }

    /**
     * Looks the name up in the handler map; a name with no handler throws
     * CommunicationPointNotFoundException.
     */
    private CommunicationPointHandler handlerOf(String commPointName)
        throws CommunicationPointNotFoundException
    {
        CommunicationPointHandler handler =
            (CommunicationPointHandler) config.getStateValue(MAP_COMM_POINTS, commPointName);
        if (handler == null)
            throw new CommunicationPointNotFoundException(commPointName);
        return handler;
    }

    public Collection getCommPointIDs()
    {
        return sortedKeys(MAP_COMM_POINT_INFOS);
    }

    public String getCommPointInfo(String commPointName)
        throws RhapsodyException
    {
        return handlerOf(commPointName).getInfo();
    }

    public Object getCommPointObjectProperty(String commPointName, String propertyName)
        throws RhapsodyException
    {
        return config.findPropertyValue(MAP_COMM_POINT_INFOS, commPointName, propertyName);
    }

    public Collection getCommPointPropertyNames(String commPointName)
        throws RhapsodyException
    {
        return new ArrayList(config.getPropertyKeys(MAP_COMM_POINT_INFOS, commPointName));
    }

    /**
     * Sets, or with a null value removes, a comm point property; a value
     * given with a type name is converted to that type.
     */
    public void setCommPointObjectProperty(String commPointName, String propertyName, String value,
        String typeName, AdministrationSession session)
        throws RhapsodyException
    {
        // Like the other property setters, the value goes through typedValue and the change is
        // announced to config afterwards.
        config.verifyCommPointAccess(commPointName, session);
        config.setPropertyValue(MAP_COMM_POINT_INFOS, commPointName, propertyName, typedValue(typeName, value));
        config.onCommPointChange(commPointName);
    }

    public Collection getCommPointTypeIDs()
    {
        return sortedKeys(MAP_COMM_POINT_TYPES);
    }

    public Object getCommPointTypeObjectProperty(String commPointType, String propertyName)
        throws RhapsodyException
    {
        return config.findPropertyValue(MAP_COMM_POINT_TYPES, commPointType, propertyName);
    }

    public Collection getCommPointTypePropertyNames(String commPointType)
        throws RhapsodyException
    {
        return new ArrayList(config.getPropertyKeys(MAP_COMM_POINT_TYPES, commPointType));
    }

    public void setCommPointTypeObjectProperty(String commPointType, String propertyName, String value,
        String typeName, AdministrationSession session)
        throws RhapsodyException
    {
        config.checkCommPointTypesAccess(session);
        config.setPropertyValue(MAP_COMM_POINT_TYPES, commPointType, propertyName, typedValue(typeName, value));
    }

    /**
     * A null value or a null type name returns the value unchanged, so a null value reaches the
     * model as null. Any conversion error is wrapped in a RhapsodyException naming the value.
     */
    private static Object typedValue(String typeName, String value)
        throws RhapsodyException
    {
        if (value == null || typeName == null)
            return value;
        try
        {
            return SystemConfiguration.parseTypedValue(typeName, value);
        }
        catch (Exception e)
        {
            throw new RhapsodyException("Cannot convert value: " + value, e);
        }
    }

    // ------------------------------------------------------------------
    // Write permissions and locks

    public boolean getWritePermissionForRoute(String routeName, AdministrationSession session)
    {
        // Returns whether the route lock was taken; a session holding it passes accessRoute
        // without borrowing, until releaseWritePermissionForRoute frees it.
        return config.tryLockRoute(routeName, session);
    }

    public String releaseWritePermissionForRoute(String routeName, AdministrationSession session)
    {
        try
        {
            config.releaseRouteLock(routeName, session);
            return null;
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
    }

    public boolean getWritePermissionForCommunicationPoint(String commPointName, AdministrationSession session)
    {
        return config.tryLockCommPoint(commPointName, session);
    }

    public String releaseWritePermissionForCommunicationPoint(String commPointName, AdministrationSession session)
    {
        try
        {
            config.releaseCommPointLock(commPointName, session);
            return null;
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
    }

    public boolean getTotalPermission(AdministrationSession session)
    {
        // Per accessRoute's rule, a holder of the total lock has access to every route.
        return config.acquireTotalLock(session);
    }

    public String releaseTotalPermission(AdministrationSession session)
    {
        try
        {
            config.releaseTotalLock(session);
            return null;
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
    }

    public boolean getFilterTypesPermission(AdministrationSession session)
    {
        return config.acquireFilterTypesLock(session);
    }

    public String releaseFilterTypesPermission(AdministrationSession session)
    {
        try
        {
            config.releaseFilterTypesLock(session);
            return null;
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
    }

    public boolean getCommPointTypesPermission(AdministrationSession session)
    {
        return config.acquireCommPointTypesLock(session);
    }

    public String releaseCommPointTypesPermission(AdministrationSession session)
    {
        try
        {
            config.releaseCommPointTypesLock(session);
            return null;
        }
        catch (RhapsodyException e)
        {
            return e.getMessage();
        }
    }

    // ------------------------------------------------------------------
    // Engine properties and the filter-manager configuration

    public Object getEngineObjectProperty(String propertyName)
    {
        return config.getConfigValue(propertyName);
    }

    public void setEngineObjectProperty(String propertyName, String value, String typeName,
        AdministrationSession session)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        // Needs filter-manager access; the value is converted by typedValue before it is stored.
        config.putConfigValue(propertyName, typedValue(typeName, value));
    }

    public Collection getEnginePropertyNames()
    {
        return new ArrayList(config.getConfigKeys());
    }

    public Object getFilterManagerConfiguration()
    {
        return config.snapshotState();
    }

    public String saveFilterManagerConfiguration(String fileName)
    {
        try
        {
            // With no name the current file name is used; with a name, the file is saved under it,
            // and that name becomes current only after the save succeeds.
            if (fileName == null)
                config.saveConfigFileByName();
            else
            {
                config.saveConfigFileNamed(fileName);
                config.setConfigFileName(fileName);
            }
            return null;
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            return messageOf(e);
        }
    }

    /**
     * Replaces the running configuration with a saved one: everything is
     * stopped and removed, the file is loaded and its items are brought to
     * their saved states.
     */
    public synchronized String loadFilterManagerConfiguration(String fileName, AdministrationSession session)
    {
        // Synchronized with route starts and stops. The steps run in order: check access, stop
        // running routes recording STOPPED, delete every filter from its factory, stop and delete
        // every comm point handler with its queue, drop route tracking, then load the file and
        // restore. A failure part way returns its message and leaves things as far as they got.
        try
        {
            config.checkFilterManagerAccess(session);

            // Stopping goes through a copy because each stop removes the route from runningRoutes.
            for (Iterator i = new ArrayList(runningRoutes).iterator(); i.hasNext();)
                stopRouteRuntime((String) i.next(), session, true);
            for (Iterator i = new ArrayList(config.getStateKeys(MAP_FILTERS)).iterator(); i.hasNext();)
            {
                String filter = (String) i.next();
                // Factory errors while deleting filters are ignored so the load can go on.
                try
                {
                    filterFactoryOf(filter).deleteFilter(filter);
                }
                catch (RhapsodyException e)
                {
                }
            }
            for (Iterator i = new ArrayList(config.getStateKeys(MAP_COMM_POINTS)).iterator(); i.hasNext();)
            {
                String name = (String) i.next();
                CommunicationPointHandler handler = (CommunicationPointHandler) config.getStateValue(MAP_COMM_POINTS, name);
                handler.stop();
                // Each handler is stopped and waited for before it is deleted.
                handler.waitToStop();
                handler.delete();
                if (queueManager != null && queueManager.getQueue(name) != null)
                    queueManager.destroyCommPointQueue(name, true, displayName(name));
            }

            for (Iterator i = config.getStateKeys(MAP_ROUTES).iterator(); i.hasNext();)
                OldMessageTrackingManager.getInstance().removeTrackedRoute((String) i.next());

            // The file name becomes current only after a successful load, and prepareLoadedRoutes
            // runs before restoreSavedStates so queues and counters exist when routes start.
            config.loadConfigFileNamed(fileName);
            config.setConfigFileName(fileName);
            prepareLoadedRoutes();
            restoreSavedStates();
            return null;
        }
        catch (Exception e)
        {
            logger.error(e.getMessage(), e);
            return messageOf(e);
        }
    }

    public void reloadModules()
    {
        // Reloads from the directories initialise resolved; before initialise both are null.
        config.reloadCustomFeatures(moduleDirectory, customFeatureDirectory);
    }

    public boolean isIgnoreUnknownSegment()
    {
        return booleanConfigValue(IGNORE_UNKNOWN_SEGMENT_KEY, false);
    }

    public boolean isXMLIndentationEnabled()
    {
        return booleanConfigValue(XML_INDENTATION_KEY, false);
    }

    public boolean isRecordMessageElapsedTime()
    {
        return booleanConfigValue(RECORD_ELAPSED_TIME_KEY, false);
    }

    /**
     * A Boolean is used as is and a String parsed, so "TRUE" is true and "1" false; any other
     * value, including null, gives the default.
     */
    private boolean booleanConfigValue(String key, boolean defaultValue)
    {
        Object value = config.getConfigValue(key);
        if (value instanceof Boolean)
            return ((Boolean) value).booleanValue();
        if (value instanceof String)
            return Boolean.valueOf((String) value).booleanValue();
        return defaultValue;
    }

    /**
     * The properties of a comm point, one per line, for its info text.
     */
    public String formatProperties(String commPointName)
    {
        // Only an info entry that is a Map is printed; each entry becomes key=value on its own
        // line in the map's iteration order, and anything else gives an empty string.
        StringBuffer buff = new StringBuffer();
        Object props = config.getStateValue(MAP_COMM_POINT_INFOS, commPointName);
        if (props instanceof Map)
        {
            for (Iterator i = ((Map) props).entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                buff.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        return buff.toString();
    }

    /**
     * The configuration of a comm point of the given type, one property per
     * line, for its info text.
     */
    public String formatConfig(Configuration configuration, String typeID)
    {
        // The first line is the display name of the type; a null configuration gives that line
        // alone.
        StringBuffer buff = new StringBuffer(displayName(typeID)).append('\n');
        if (configuration != null)
        {
            for (Iterator i = configuration.getProperties().entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                buff.append(e.getKey()).append('=').append(e.getValue()).append('\n');
            }
        }
        return buff.toString();
    }

    // ------------------------------------------------------------------
    // Config files

    public File getConfigDirectory()
    {
        return configDirectory;
    }

    /**
     * The names of the files in the configuration directory that start
     * with the given prefix.
     */
    public Collection getConfigFiles(String prefix)
    {
        // Lists names, not paths; subdirectories are left out, a missing or unreadable directory
        // gives an empty list, and the result is sorted in natural String order.
        List names = new ArrayList();
        String[] files = configDirectory.list();
        for (int i = 0; files != null && i < files.length; i++)
        {
            if (files[i].startsWith(prefix) && new File(configDirectory, files[i]).isFile())
                names.add(files[i]);
        }
        Collections.sort(names);
        return names;
    }

    public long getLastModifiedForConfigFile(String fileName)
    {
        File file = new File(configDirectory, fileName);
        // A name that resolves outside the config directory gives 0 instead of a timestamp, the
        // same value lastModified gives for a missing file.
        return isChildOf(file, configDirectory) ? file.lastModified() : 0L;
    }

    /**
     * The bytes of a config file, or an error message.
     */
    public Object downloadConfigFile(String fileName)
    {
        try
        {
            // The transfer object is made per call; any exception becomes a String result, so
            // callers tell the file contents from an error message by type.
            return new ConfigurationFileTransfer(configDirectory, false).downloadConfigurationFile(fileName);
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
    }

    public String uploadConfigFile(String fileName, byte[] contents, AdministrationSession session)
    {
        OutputStream out = null;
        try
        {
            config.checkFilterManagerAccess(session);
            // configFile rejects names outside the config directory with a SecurityException,
            // caught below like any other error; parent directories are created so a name with
            // subdirectories can be written.
            File file = configFile(fileName);
            file.getParentFile().mkdirs();
            out = new FileOutputStream(file);
            out.write(contents);
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
        finally
        {
            // The stream is closed in every case, also after a failed write.
            close(out);
        }
    }

    public String renameConfigFile(String fromName, String toName, AdministrationSession session)
    {
        try
        {
            config.checkFilterManagerAccess(session);
            File from = configFile(fromName);
            File to = configFile(toName);
            // Refuses when the source is missing or the target already exists, and also when
            // renameTo returns false.
            if (!from.exists() || to.exists() || !from.renameTo(to))
                throw new RhapsodyException("Cannot rename config file: " + fromName);
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
    }

    public String deleteConfigFile(String fileName, AdministrationSession session)
    {
        try
        {
            config.checkFilterManagerAccess(session);
            File file = configFile(fileName);
            // A failed delete, including one of a missing file, becomes an error message.
            if (!file.delete())
                throw new RhapsodyException("Cannot delete config file: " + fileName);
            return null;
        }
        catch (Exception e)
        {
            return messageOf(e);
        }
    }

    private File configFile(String fileName)
    {
        File file = new File(configDirectory, fileName);
        // Example: "sub/a.cfg" stays under the directory and is returned, while "../other.cfg"
        // resolves outside it and throws.
        if (!isChildOf(file, configDirectory))
            throw new SecurityException("Not a config file: " + fileName);
        return file;
    }

    /**
     * All the icons of the engine's types, zipped.
     */
    public Object getAllDeIcons()
        throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Only regular files directly in the icons directory are zipped, each under its bare name;
        // a missing directory yields an empty archive.
        File[] icons = new File(configDirectory, ICON_DIRECTORY_KEY).listFiles();
        for (int i = 0; icons != null && i < icons.length; i++)
        {
            if (!icons[i].isFile())
                continue;
            zip.putNextEntry(new ZipEntry(icons[i].getName()));
            InputStream in = new FileInputStream(icons[i]);
            try
            {
                // Copies in 4096-byte chunks until read returns no more bytes; the input is closed
                // even when a write fails.
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0;)
                    zip.write(buf, 0, n);
            }
            finally
            {
                in.close();
            }
            zip.closeEntry();
        }
        // Closing the zip stream finishes the archive, so the bytes are only complete after this.
        zip.close();
        return bytes.toByteArray();
    }

    // ------------------------------------------------------------------
    // Definitions

    public Definition getDefinition(String definitionName)
        throws RhapsodyException
    {
        // Unlike config.getDefinition, this throws for an unknown name; several definition methods
        // call it to check that the definition exists.
        Definition definition = config.getDefinition(definitionName);
        if (definition == null)
            throw new RhapsodyException("Definition not found: " + definitionName);
        return definition;
    }

    public Definition addDefinition(String definitionName, String version, String guid, String definitionFile,
        String secondaryFiles, AdministrationSession session)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        // An existing name is refused; replaceDefinition is the way to change one.
        if (config.getDefinition(definitionName) != null)
            throw new RhapsodyException("Definition already exists: " + definitionName);
        Definition definition = newDefinition(definitionName, version, guid, definitionFile, secondaryFiles);
        config.addDefinition(definition, false);
        config.registerDefinition(definition);
        return definition;
    }

    public Definition replaceDefinition(String definitionName, String version, String guid, String definitionFile,
        String secondaryFiles, AdministrationSession session)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        // The old definition must exist. The new one is added and registered before the old one is
        // marked obsolete, and the cached extractor for the name is dropped so the next parse
        // builds one for the new definition.
        Definition old = getDefinition(definitionName);
        Definition definition = newDefinition(definitionName, version, guid, definitionFile, secondaryFiles);
        config.addDefinition(definition, false);
        config.registerDefinition(definition);
        old.setObsolete();
        synchronized (extractors)
        {
            extractors.remove(definitionName);
        }
        return definition;
    }

    private Definition newDefinition(String definitionName, String version, String guid, String definitionFile,
        String secondaryFiles)
    {
        // Secondary files come as a comma-separated list, trimmed: " a.xsd , b.xsd" gives a.xsd
        // and b.xsd, and null gives none. The main file is taken relative to the config directory.
        List secondary = new ArrayList();
        for (StringTokenizer st = new StringTokenizer(secondaryFiles == null ? "" : secondaryFiles, ",");
            st.hasMoreTokens();)
            secondary.add(st.nextToken().trim());
        return new Definition(definitionName, version, guid, definitionFile, secondary,
            new File(configDirectory, definitionFile));
    }

    public void removeDefinition(String definitionName, AdministrationSession session)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        // Removal must find the definition; it is then marked obsolete and its cached extractor
        // dropped, as in replaceDefinition.
        Definition definition = config.removeDefinition(definitionName);
        if (definition == null)
            throw new RhapsodyException("Definition not found: " + definitionName);
        definition.setObsolete();
        synchronized (extractors)
        {
            extractors.remove(definitionName);
        }
    }

    public void removeAllDefinitions(AdministrationSession session)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        // Walks a copy of the names because each removal changes the definition map; a failure
        // stops at that name, leaving earlier ones removed.
        for (Iterator i = new ArrayList(config.getDefinitions().keySet()).iterator(); i.hasNext();)
            removeDefinition((String) i.next(), session);
    }

    public void checkOutDefinition(String definitionName, String version, String guid, AdministrationSession session)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        // The definition must exist; its current definition file is passed along with the given
        // version and GUID.
        config.setDefinitionVersion(definitionName, version, guid, getDefinition(definitionName).getDefinitionFile());
    }

    public void checkInDefinition(String definitionName, String version, String guid, AdministrationSession session)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        config.releaseDefinition(definitionName, version, guid, getDefinition(definitionName).getDefinitionFile());
    }

    public void undoCheckOutDefinition(String definitionName, String version, String force,
        AdministrationSession session)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        // Only the text "true", in any case, forces the check-out state to be cleared without
        // further checks; anything else, including null, unlocks with the definition's current
        // GUID.
        if (Boolean.valueOf(force).booleanValue())
        {
            config.clearDefinitionState(definitionName);
            return;
        }
        Definition definition = getDefinition(definitionName);
        config.unlockDefinition(definitionName, version, definition.getGUID(), definition.getDefinitionFile());
    }

    public void clearCheckOutDefinition(String definitionName, AdministrationSession session)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        config.clearDefinitionState(definitionName);
    }

    public void addDefinitionToRoute(String routeName, String definitionName, AdministrationSession session)
        throws RhapsodyException
    {
        // getDefinition is called only to check that the definition exists; a definition already
        // on the route is not added twice.
        config.verifyRouteAccess(routeName, session);
        getDefinition(definitionName);
        Collection definitions = collectionValue(MAP_ROUTES, routeName, ROUTE_DEFINITIONS_KEY);
        if (!definitions.contains(definitionName))
            definitions.add(definitionName);
    }

    public void deleteDefinitionFromRoute(String routeName, String definitionName, AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        // Removing a definition from the route also drops every property defined for it on that
        // route.
        if (!collectionValue(MAP_ROUTES, routeName, ROUTE_DEFINITIONS_KEY).remove(definitionName))
            throw new RhapsodyException("Definition not on route: " + definitionName);
        definedProperties(routeName).remove(definitionName);
    }

    /**
     * Defines a message property of the route, extracted from messages of
     * the given definition at the given path.
     */
    public void definePropertyForRoute(String routeName, String definitionName, String propertyName, String path,
        String typeName, AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        // The definition must already be on the route. Properties are grouped per definition name,
        // and a property defined again under the same name gets the new path.
        if (!collectionValue(MAP_ROUTES, routeName, ROUTE_DEFINITIONS_KEY).contains(definitionName))
            throw new RhapsodyException("Definition not on route: " + definitionName);
        Map byDefinition = definedProperties(routeName);
        Map properties = (Map) byDefinition.get(definitionName);
        if (properties == null)
        {
            properties = new HashMap();
            byDefinition.put(definitionName, properties);
        }
        properties.put(propertyName, path);
    }

    public void deleteDefinedPropertyFromRoute(String routeName, String definitionName, String propertyName,
        String path, AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        Map properties = (Map) definedProperties(routeName).get(definitionName);
        // Fails when the definition has no properties on the route or none under this name.
        if (properties == null || properties.remove(propertyName) == null)
            throw new RhapsodyException("Property not defined: " + propertyName);
    }

    private Map definedProperties(String routeName)
        throws RhapsodyException
    {
        // Maps each definition name to its own map of property name to extraction path; created
        // empty on first use.
        return mapValue(MAP_ROUTES, routeName, ROUTE_DEFINED_PROPERTIES_KEY);
    }

    /**
     * Sets the message properties that the message's route defines, taken
     * from the parsed content of the message.
     */
    public void doPropertyExtraction(Message message)
        throws ParseFailureException
    {
        String routeName = message.getRoute();
        try
        {
            // Does nothing for a message whose route is unknown or whose definition has no
            // properties defined on the route, so such messages are never parsed.
            if (!routeExists(routeName))
                return;
            Map properties = (Map) definedProperties(routeName).get(message.getProperty(DEFINITION_NAME_KEY));
            if (properties == null || properties.isEmpty())
                return;
            // parseMessage returns null when the message names no definition or parsing fails;
            // here that becomes a ParseFailureException.
            MessageContent content = parseMessage(message);
            if (content == null)
                throw new ParseFailureException("Cannot parse message with definition: "
                    + message.getProperty(DEFINITION_NAME_KEY), null);
            for (Iterator i = properties.entrySet().iterator(); i.hasNext();)
            {
                Map.Entry e = (Map.Entry) i.next();
                // Each defined property is set on the message from the value its path yields in
                // the parsed content.
                message.setProperty((String) e.getKey(), content.extractValue((String) e.getValue()));
            }
        }
        catch (InterruptedException e)
        {
            // Interruptions and RhapsodyExceptions are both reported as ParseFailureException,
            // keeping the original as the cause.
            throw new ParseFailureException(e.getMessage(), e);
        }
        catch (RhapsodyException e)
        {
            throw new ParseFailureException(e.getMessage(), e);
        }
    }

    /**
     * Parses the body of a message with the definition it names.
     */
    public MessageContent parseMessage(Message message)
        throws InterruptedException
    {
        // Without a definition name the message is not parsed and null is returned.
        String definitionName = message.getProperty(DEFINITION_NAME_KEY);
        if (definitionName == null)
            return null;
        try
        {
            PropertyExtractor extractor;
            // One extractor per definition name is cached; the lock on extractors covers only
            // lookup and creation, so parses for different messages can run at the same time.
            synchronized (extractors)
            {
                extractor = (PropertyExtractor) extractors.get(definitionName);
                if (extractor == null)
                {
                    extractor = new PropertyExtractor(definitionName);
                    extractors.put(definitionName, extractor);
                }
            }
            return extractor.parse(message.getBody());
        }
        catch (RhapsodyException e)
        {
            // Errors are logged and turned into null, which doPropertyExtraction reports as a
            // parse failure.
            logger.error(e.getMessage(), e);
            return null;
        }
        catch (MapperException e)
        {
            logger.error(e.getMessage(), e);
            return null;
        }
    }

    // ------------------------------------------------------------------
    // Message tracking per route

    public void addRouteToTrack(String routeName, AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        try
        {
            // trackingOf creates and stores an empty tracking map when the route has none, and
            // that map is what the tracking manager is given.
            OldMessageTrackingManager.getInstance().addTrackedRoute(routeName, trackingOf(routeName));
        }
        catch (IllegalStateException e)
        {
            throw new RhapsodyException(e.getMessage());
        }
    }

    public void deleteTrackedRoute(String routeName, AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        // When setting the tracking property to null returns null, the route is reported as not
        // tracked; otherwise it is also removed from the tracking manager.
        if (config.setPropertyValue(MAP_ROUTES, routeName, ROUTE_TRACKING_KEY, null) == null)
            throw new RhapsodyException("Route is not tracked: " + routeName);
        OldMessageTrackingManager.getInstance().removeTrackedRoute(routeName);
    }

    public void addOutgoingMsgToTrackForRoute(String routeName, String commPointName, String messageType,
        AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        // Adding a message type creates the comm point's list on first use, which is what makes
        // isTracked report messages of that comm point.
        trackedMessages(routeName, commPointName).add(messageType);
    }

    public void removeOutgoingMsgToTrackForRoute(String routeName, String commPointName, String messageType,
        AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        // Removes one occurrence, and a type not in the list is an error. The list itself stays,
        // even when empty, so the comm point remains tracked.
        if (!trackedMessages(routeName, commPointName).remove(messageType))
            throw new RhapsodyException("Message not tracked: " + messageType);
    }

    public void addResponseMsgToTrackForRoute(String routeName, String commPointName, String messageType,
        String responseType, String condition, AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        // Responses are kept under the key comm point name + separator + message type, mapping
        // each response type to its condition; a response type added again gets the new condition.
        Map responses = responsesOf(routeName, commPointName + ROUTE_NAME_SEPARATOR + messageType);
        responses.put(responseType, condition);
    }

    public void removeResponseMsgToTrackForRoute(String routeName, String commPointName, String messageType,
        AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        // Removes the whole response map for that message type.
        if (trackingOf(routeName).remove(commPointName + ROUTE_NAME_SEPARATOR + messageType) == null)
            throw new RhapsodyException("Message not tracked: " + messageType);
    }

    public void modifyMessageTrackingPropertyForRoute(String routeName, String propertyName, String value,
        String condition, AdministrationSession session)
        throws RhapsodyException
    {
        config.verifyRouteAccess(routeName, session);
        // A value that parses as an int is stored as an Integer, so "30" becomes 30 while "abc"
        // stays text; a null value throws NumberFormatException inside the try and is stored as
        // null. Conditions live in a separate map under the Conditions key, where a null condition
        // removes the property's entry.
        Object typed = value;
        try
        {
            typed = Integer.valueOf(value);
        }
        catch (NumberFormatException e)
        {
        }
        // The value is kept as the tracking manager reads it, its condition beside it
        trackingOf(routeName).put(propertyName, typed);
        if (condition == null)
            responsesOf(routeName, TRACKING_CONDITIONS).remove(propertyName);
        else
            responsesOf(routeName, TRACKING_CONDITIONS).put(propertyName, condition);
    }

    public Object getTrackingPropertyForRoute(String routeName, String propertyName)
        throws RhapsodyException
    {
        // Reading also creates an empty tracking map for a route that has none.
        return trackingOf(routeName).get(propertyName);
    }

    private Map trackingOf(String routeName)
        throws RhapsodyException
    {
        return mapValue(MAP_ROUTES, routeName, ROUTE_TRACKING_KEY);
    }

    private Collection trackedMessages(String routeName, String commPointName)
        throws RhapsodyException
    {
        // Any non-Collection value under the comm point name is replaced by a new list.
        Map tracking = trackingOf(routeName);
        Object list = tracking.get(commPointName);
        if (!(list instanceof Collection))
        {
            list = new ArrayList();
            tracking.put(commPointName, list);
        }
        return (Collection) list;
    }

    private Map responsesOf(String routeName, String key)
        throws RhapsodyException
    {
        // The same on-demand creation as trackedMessages, but for maps.
        Map tracking = trackingOf(routeName);
        Object map = tracking.get(key);
        if (!(map instanceof Map))
        {
            map = new HashMap();
            tracking.put(key, map);
        }
        return (Map) map;
    }

    /**
     * True if the message's route tracks messages of the given comm point.
     */
    private boolean isTracked(Message message, String commPointName)
    {
        // A message is tracked when its route exists and the route's tracking map holds a
        // Collection under the given comm point name; a null comm point name is never tracked.
        if (commPointName == null || !routeExists(message.getRoute()))
            return false;
        Object tracking = config.getPropertyValue(MAP_ROUTES, message.getRoute(), ROUTE_TRACKING_KEY);
        return tracking instanceof Map && ((Map) tracking).get(commPointName) instanceof Collection;
    }

    /**
     * Counts a tracking event of the message's route in the route's
     * tracking properties.
     */
    private void tally(Message message, String event)
    {
        // Locks this object so concurrent events on a route do not lose increments. The count
        // lives in the same tracking map under the event name: the first event stores 1 and later
        // ones add 1, as a Long. Every caller runs isTracked first, which checks that the tracking
        // map exists.
        synchronized (this)
        {
            Map tracking = (Map) config.getPropertyValue(MAP_ROUTES, message.getRoute(), ROUTE_TRACKING_KEY);
            Number count = (Number) tracking.get(event);
            tracking.put(event, new Long(count == null ? 1L : count.longValue() + 1L));
        }
    }

    public boolean hasRequiredPropertiesForOutgoingMessageTracking(Message message)
    {
        // Outgoing, resend and exit tracking key on the destination comm point, incoming tracking
        // on the source.
        return isTracked(message, message.getDestination());
    }

    public void doOutgoingTracking(Message message)
    {
        if (isTracked(message, message.getDestination()))
            tally(message, TRACKED_OUTGOING);
    }

    public boolean hasRequiredPropertiesForIncomingMessageTracking(Message message)
    {
        return isTracked(message, message.getSource());
    }

    public void doIncomingTracking(Message message)
    {
        if (isTracked(message, message.getSource()))
            tally(message, TRACKED_INCOMING);
    }

    public void doResendTracking(Message message)
    {
        if (isTracked(message, message.getDestination()))
            tally(message, TRACKED_RESENT);
    }

    public void doExitTracking(Message message)
    {
        if (isTracked(message, message.getDestination()))
            tally(message, TRACKED_SENT);
    }

    // ------------------------------------------------------------------
    // Message counts

    public void updateNumberRouteMessages(String routeName, int n)
    {
        // Does nothing before initialise. The current counter takes every change; total and run
        // counters take only positive changes: with n = 3 all three get 3, with n = -1 only the
        // current counter gets it.
        if (counterStore == null)
            return;
        MessageCounter current = counterStore.getCurrentCounter(routeName);
        if (current != null)
            current.updateCount(n);
        if (n > 0)
        {
            MessageCounter total = counterStore.getTotalCounter(routeName);
            if (total != null)
                total.updateCount(n);
            MessageCounter run = counterStore.getRunCounter(routeName);
            if (run != null)
                run.updateCount(n);
        }
    }

    public void updateNumberWaitingRouteMessages(String routeName, int n)
    {
        if (counterStore == null)
            return;
        // Only the waiting counter changes here, and a route without one is skipped.
        MessageCounter waiting = counterStore.getWaitingCounter(routeName);
        if (waiting != null)
            waiting.updateCount(n);
    }

    public long getMessageCount(String counterID)
        throws RhapsodyException
    {
        return counterOf(counterID).getCount();
    }

    public void resetMessageCount(String counterID)
        throws RhapsodyException
    {
        counterOf(counterID).reset();
    }

    private MessageCounter counterOf(String counterID)
        throws MessageCounterNotFoundException
    {
        // Without a counter store, or for an unknown ID, throws MessageCounterNotFoundException.
        MessageCounter counter = counterStore == null ? null : counterStore.getCounter(counterID);
        if (counter == null)
            throw new MessageCounterNotFoundException(counterID);
        return counter;
    }

    /**
     * The counts of all counters keyed by counter name.
     */
    public Map getAllMessageCounts()
    {
        // Copies each counter's current count into a Long, so later changes do not show in the
        // returned map; with no counter store the map is empty.
        Map counts = new HashMap();
        if (counterStore == null)
            return counts;
        for (Iterator i = counterStore.getAllMessageCounts().entrySet().iterator(); i.hasNext();)
        {
            Map.Entry e = (Map.Entry) i.next();
            counts.put(e.getKey(), new Long(((MessageCounter) e.getValue()).getCount()));
        }
        return counts;
    }

    public void addAllCountsListener(CountChangeListener listener)
    {
        // Needs initialise to have run, as counterStore is used without a null check.
        counterStore.addAllCountsListener(listener);
    }

    public void removeAllCountsListener(CountChangeListener listener)
    {
        counterStore.removeAllCountsListener(listener);
    }

    // ------------------------------------------------------------------
    // System variables

    public VariablesManager getVariablesManager()
    {
        return config.getVariableManager();
    }

    public Map getSystemVariables()
    {
        Map values = new HashMap();
        // Values are written by the variables manager into a fresh map, using the configuration
        // context's password encryptor.
        getVariablesManager().saveSystemValues(values, config.getConfigurationContext().getPasswordEncryptor());
        return values;
    }

    public void setSystemVariables(AdministrationSession session, Map values)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        // The values are loaded before the engine properties are saved; a failed save is reported
        // as a RhapsodyException, but the loaded values stay in effect.
        getVariablesManager().loadSystemValues(values, config.getConfigurationContext().getPasswordEncryptor());
        try
        {
            config.saveConfigFile();
        }
        catch (IOException e)
        {
            throw new RhapsodyException(e.getMessage(), e);
        }
    }

    public Map getSystemVariablesConfigValues()
    {
        Map values = new HashMap();
        getVariablesManager().saveConfigValues(values, config.getConfigurationContext().getPasswordEncryptor());
        return values;
    }

    public void setSystemVariablesConfigValues(AdministrationSession session, Map values)
        throws RhapsodyException
    {
        config.checkFilterManagerAccess(session);
        // Unlike setSystemVariables, this loads the values without saving the properties file.
        getVariablesManager().loadConfigValues(values, config.getConfigurationContext().getPasswordEncryptor());
    }

    // ------------------------------------------------------------------
    // Memory and fatal errors

    public MemoryLimit getMemoryLimit()
    {
        return memoryLimit;
    }

    /**
     * Halts the engine after an error it cannot go on from.
     */
    public void fatalHalt(String reason)
    {
        // Logs, fires a FatalEngineErrorEvent when events are available, then ends the JVM with
        // status 1, so this method does not return.
        logger.fatal(reason);
        if (eventManager != null)
            eventManager.fireAdministrationEvent(new FatalEngineErrorEvent(this, reason));
        System.exit(1);
    }

    // ------------------------------------------------------------------
    // Helpers

    private Collection sortedKeys(int kind)
    {
        // Returns a sorted copy, so callers can change it without touching the model's key set.
        List keys = new ArrayList(config.getStateKeys(kind));
        Collections.sort(keys, new CaseInsensitiveComparator(this, new PackageAccessTag()));
        return keys;
    }

    /**
     * The collection held under the given property, created when absent.
     */
    private Collection collectionValue(int kind, String name, String key)
    {
        // When the item has no property map, a new list is returned but not stored, so changes to
        // it are lost; for example removing a route from an unknown comm point's list does
        // nothing. When the map exists but the key holds no Collection, a new list is stored under
        // it, so later changes persist.
        Object props = config.getStateValue(kind, name);
        if (!(props instanceof Map))
            return new ArrayList();
        Object value = ((Map) props).get(key);
        if (!(value instanceof Collection))
        {
            value = new ArrayList();
            ((Map) props).put(key, value);
        }
        return (Collection) value;
    }

    /**
     * The map held under the given property, created when absent.
     */
    private Map mapValue(int kind, String name, String key)
        throws RhapsodyException
    {
        // The result of findPropertyValue with a null property name is used as the item's property
        // map; a key without a Map value gets a new HashMap stored under it, so callers can write
        // into the result.
        Map props = (Map) config.findPropertyValue(kind, name, null);
        Object value = props.get(key);
        if (!(value instanceof Map))
        {
            value = new HashMap();
            props.put(key, value);
        }
        return (Map) value;
    }

    private static String messageOf(Exception e)
    {
        // Never returns null, since toString is the fallback, so a failure cannot be mistaken for
        // the null that means success.
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static void close(OutputStream out)
    {
        // Ignores a null stream and any IOException from closing.
        try
        {
            if (out != null)
                out.close();
        }
        catch (IOException e)
        {
        }
    }
}
