/*
 * Checks that TrackingComponentController can stop a route without keeping the route's lock
 * afterwards. The test sets up the engine's file system and a route in the StateManager singleton
 * itself. The route is created under total permission and started under the route's write
 * permission. Each permission is released, so no lock is held when the controller acts. After
 * stopRoute the route is STOPPED, and admin can take the write permission again, which would be
 * refused while another session held it.
 */
package com.welsavel.rhapsody.messagetracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.messagetracking.scheme.BaseSchemeConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.DefaultScheme;
import com.welsavel.rhapsody.util.Configuration;

import java.nio.file.Files;
import java.util.Properties;

import org.junit.Test;

public class TrackingComponentControllerTest
{
    /** The controller's own session holds no lock: it borrows the route's for the stop and gives it back. */
    @Test
    public void stopsRunningRouteWithoutHoldingItsLock()
        throws Exception
    {
        // The controller's session user is made in the engine's file system
        Properties props = new Properties();
        props.setProperty(RhapsodyFileSystem.HOME_DIRECTORY_KEY, Files.createTempDirectory("tracking").toString());
        assertTrue(RhapsodyFileSystem.getInstance().initialise(new Configuration(props)));
        StateManager states = StateManager.getInstance();
        AdministrationSession admin = new AdministrationSession(null, "admin");
        assertTrue(states.getTotalPermission(admin));
        assertNull(states.createRoute("Tracked", admin));
        assertNull(states.releaseTotalPermission(admin));
        assertTrue(states.getWritePermissionForRoute("Tracked", admin));
        assertNull(states.startRoute("Tracked", admin));
        assertNull(states.releaseWritePermissionForRoute("Tracked", admin));
        assertEquals(SMEConstants.RUNNING, states.getRouteState("Tracked"));

        // The scheme wraps the same StateManager, and null serves as the controller's second
        // argument for this stop.
        new TrackingComponentController(
            new DefaultScheme(new BaseSchemeConfiguration("s", "scheme"), states), null).stopRoute("Tracked");

        assertEquals(SMEConstants.STOPPED, states.getRouteState("Tracked"));
        assertTrue(states.getWritePermissionForRoute("Tracked", admin));
        assertNull(states.releaseWritePermissionForRoute("Tracked", admin));
    }
}
