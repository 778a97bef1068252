/*
 * Drives the StateManager singleton through route locking and message tracking. initialise runs
 * once: it initialises the engine's file system on a fresh temporary directory, then initialises
 * the state manager. The state manager gets config, modules and custom directories under that
 * directory, an in-memory counter store, and the queue and event manager singletons. Both tests
 * share that one state manager, so each uses its own route name and releases every permission it
 * takes. A permission left held would make the other test's requests fail.
 */
package com.welsavel.rhapsody.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.counter.CounterStore;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.messagetracking.OldMessageTrackingManager;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.SimpleMessageBody;
import com.welsavel.rhapsody.queue.QueueManager;
import com.welsavel.rhapsody.util.Configuration;

import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

public class StateManagerTest
{
    /** Counters kept in memory only. */
    static class MemoryCounterStore extends CounterStore
    {
        MemoryCounterStore()
        {
            // The persistence mechanism is set here, before the store is handed to initialise.
            persistence = new NonPersistenceMechanism();
        }
    }

    private static StateManager states;

    @BeforeClass
    public static void initialise()
        throws Exception
    {
        File dir = Files.createTempDirectory("statemanager").toFile();
        Properties props = new Properties();
        props.setProperty(RhapsodyFileSystem.HOME_DIRECTORY_KEY, dir.getPath());
        // At this point only the home directory is in the properties; the directory settings added
        // next reach the state manager alone.
        assertTrue(RhapsodyFileSystem.getInstance().initialise(new Configuration(props)));
        props.setProperty("ConfigDirectory", new File(dir, "config").getPath());
        props.setProperty("ModuleDirectory", new File(dir, "modules").getPath());
        props.setProperty("CustomFeatureDirectory", new File(dir, "custom").getPath());
        states = StateManager.getInstance();
        assertTrue(states.initialise(new Configuration(props), new MemoryCounterStore(),
            QueueManager.getInstance(), SMEEventManager.getInstance()));
    }

    @Test
    public void routeLockedByOneSessionIsRefusedToAnother()
    {
        AdministrationSession first = new AdministrationSession(null, "first");
        AdministrationSession second = new AdministrationSession(null, "second");
        // Creating a route needs total permission, which is given up straight away so that only
        // the route-level lock matters below.
        assertTrue(states.getTotalPermission(first));
        assertNull(states.createRoute("Locked", first));
        assertNull(states.releaseTotalPermission(first));

        // While first holds the route's write lock, second is refused that lock, total permission
        // and starting the route.
        assertTrue(states.getWritePermissionForRoute("Locked", first));
        assertFalse(states.getWritePermissionForRoute("Locked", second));
        assertFalse(states.getTotalPermission(second));
        assertNotNull(states.startRoute("Locked", second));

        // Once first releases the lock, second gets it and gives it back as well.
        assertNull(states.releaseWritePermissionForRoute("Locked", first));
        assertTrue(states.getWritePermissionForRoute("Locked", second));
        assertNull(states.releaseWritePermissionForRoute("Locked", second));
    }

    @Test
    public void trackedRouteIsSeenByTheTrackingManagerUntilItsTrackingIsDeleted()
        throws Exception
    {
        AdministrationSession admin = new AdministrationSession(null, "tracker");
        OldMessageTrackingManager tracking = OldMessageTrackingManager.getInstance();
        assertTrue(states.getTotalPermission(admin));
        assertNull(states.createRoute("TrackedRoute", admin));
        states.addRouteToTrack("TrackedRoute", admin);
        states.modifyMessageTrackingPropertyForRoute("TrackedRoute", "delay", "30", "condition", admin);
        // The value passed as the text 30 is read back from the tracking manager as the Integer
        // 30.
        assertEquals(Integer.valueOf(30), tracking.getTrackingProperty("TrackedRoute", "delay"));

        // A counter reset by the administrator is counted on from its new value
        states.addOutgoingMsgToTrackForRoute("TrackedRoute", "Out", "ADT", admin);
        // The counter for TrackedRoute is set to 0, so one tracked outgoing message to Out brings
        // it to exactly 1, which is read back as a Long.
        states.modifyMessageTrackingPropertyForRoute("TrackedRoute", "TrackedOutgoing", "0", null, admin);
        Message message = new Message(new SimpleMessageBody());
        message.setRoute("TrackedRoute");
        message.setDestination("Out");
        states.doOutgoingTracking(message);
        assertEquals(Long.valueOf(1), states.getTrackingPropertyForRoute("TrackedRoute", "TrackedOutgoing"));

        states.deleteTrackedRoute("TrackedRoute", admin);
        // After the tracking is deleted the route has no delay, so the lookup gives null.
        assertNull(tracking.getTrackingProperty("TrackedRoute", "delay"));
        assertNull(states.releaseTotalPermission(admin));
    }
}
