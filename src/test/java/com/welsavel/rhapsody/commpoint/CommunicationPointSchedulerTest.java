package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.util.Configuration;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

public class CommunicationPointSchedulerTest {

    @Test
    public void onlyAReadableScheduleIsTaken() throws Exception {
        CommunicationPointScheduler scheduler = new CommunicationPointScheduler("cp");
        Configuration config = new Configuration();

        scheduler.configure(config);
        assertFalse(scheduler.isCommunicationPointSchedulable());
        assertFalse(scheduler.isCommunicationPointStartable());

        config.setProperty(CommunicationPointScheduler.SCHEDULE_KEY, "every other tuesday");
        try {
            scheduler.configure(config);
            fail("an unreadable schedule was taken");
        } catch (CommunicationPointConfigurationException expected) {
        }
        assertFalse(scheduler.isCommunicationPointSchedulable());
    }
}
