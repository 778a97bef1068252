/*
 * Tests how the event manager singleton, once started, delivers fired events to administration and
 * monitoring listeners. Recorder queues each event it is given. The test can then wait up to ten
 * seconds for an expected event, or 200 milliseconds to see that none arrives. The checks cover
 * both kinds of listener and the removal of a listener. The finally block unregisters both
 * recorders and shuts the manager down, so neither recorder stays attached to the singleton after
 * the test.
 */
package com.welsavel.rhapsody.event;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.event.events.EngineShuttingDownEvent;
import com.welsavel.rhapsody.event.events.EngineStartingEvent;

import java.nio.file.Files;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

public class SMEEventManagerTest {

    @BeforeClass
    public static void homeSet() throws Exception {
        // events reach the administration manager, which needs the engine's home directory
        Configuration config = new Configuration();
        // A new temporary directory is made on each run, so the home directory starts empty.
        config.setProperty("", Files.createTempDirectory("engine-home").toString());
        RhapsodyFileSystem.getInstance().initialise(config);
    }

    private static class Recorder implements SMEEventListener {
        /**
         * The queue is unbounded, so add never blocks or fails whoever delivers the event.
         */
        final BlockingQueue events = new LinkedBlockingQueue();

        public void receiveEvent(SMEEvent e) {
            events.add(e);
        }
    }

    @Test
    public void firedEventsReachTheirRegisteredListeners() throws Exception {
        SMEEventManager manager = SMEEventManager.getInstance();
        Recorder admin = new Recorder();
        Recorder monitor = new Recorder();
        manager.addAdministrationEventListener(admin);
        manager.addMonitoringEventListener(monitor);
        manager.start();
        try {
            SMEEvent started = new EngineStartingEvent(this);
            manager.fireAdministrationEvent(started);
            assertSame(started, admin.events.poll(10, TimeUnit.SECONDS));
            // administration events go to the monitoring listeners too
            assertSame(started, monitor.events.poll(10, TimeUnit.SECONDS));

            // a monitoring event reaches only the monitoring listeners
            SMEEvent stopping = new EngineShuttingDownEvent(this);
            manager.fireMonitoringEvent(stopping);
            assertSame(stopping, monitor.events.poll(10, TimeUnit.SECONDS));
            assertNull(admin.events.poll(200, TimeUnit.MILLISECONDS));

            // a removed listener hears nothing more
            manager.removeAdministrationEventListener(admin);
            manager.fireAdministrationEvent(new EngineStartingEvent(this));
            // Waiting for the monitor's copy gives delivery time to finish before admin is
            // checked.
            monitor.events.poll(10, TimeUnit.SECONDS);
            assertNull(admin.events.poll(200, TimeUnit.MILLISECONDS));
        } finally {
            manager.removeMonitoringEventListener(monitor);
            manager.removeAdministrationEventListener(admin);
            manager.shutDown();
        }
    }
}
