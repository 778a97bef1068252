package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.schedule.ScheduleManager;
import com.welsavel.rhapsody.util.Configuration;

import java.text.ParseException;
import java.util.Date;

/**
 * Starts and stops a communication point on the schedule given in its
 * configuration. A communication point without a schedule is left alone.
 */
public class CommunicationPointScheduler {
    public static final String SCHEDULE_KEY = "";

    private static final AdministrationSession session = new AdministrationSession(new NullCommandSource(), "");

    private final String name;
    private ScheduleSpec spec;
    private StartCommunicationPointTask startTask;
    private StopCommunicationPointTask stopTask;

    public CommunicationPointScheduler(String name) {
        this.name = name;
    }

    /**
     * Reads the schedule of the communication point and hands its start and
     * stop tasks to the ScheduleManager, in place of any it had before.
     */
    public synchronized void configure(Configuration config) throws CommunicationPointConfigurationException {
        deconfigure();

        String text = config.get(SCHEDULE_KEY);
        if (text == null || text.trim().length() == 0) {
            return;
        }
        try {
            spec = new ScheduleSpec(text);
        } catch (ParseException e) {
            throw new CommunicationPointConfigurationException(text, e);
        }
        startTask = new StartCommunicationPointTask(this);
        stopTask = new StopCommunicationPointTask(this);
        ScheduleManager.getInstance().addScheduledTask(startTask, spec.getStartSchedule());
        ScheduleManager.getInstance().addScheduledTask(stopTask, spec.getStopSchedule());
    }

    /**
     * Removes the schedule's tasks from the ScheduleManager.
     */
    public synchronized void deconfigure() {
        if (spec != null) {
            ScheduleManager.getInstance().removeScheduledTask(startTask, spec.getStartSchedule());
            ScheduleManager.getInstance().removeScheduledTask(stopTask, spec.getStopSchedule());
        }
        spec = null;
        startTask = null;
        stopTask = null;
    }

    /**
     * Whether the communication point runs on a schedule.
     */
    public synchronized boolean isCommunicationPointSchedulable() {
        return spec != null;
    }

    /**
     * Whether the schedule has the communication point running now: its next
     * stop comes before its next start.
     */
    public synchronized boolean isCommunicationPointStartable() {
        if (spec == null) {
            return false;
        }
        Date nextStart = spec.getStartSchedule().getNextScheduledTime();
        Date nextStop = spec.getStopSchedule().getNextScheduledTime();
        return nextStop != null && (nextStart == null || nextStop.before(nextStart));
    }

    static String getSchedulerName(CommunicationPointScheduler scheduler) {
        return scheduler.name;
    }

    static AdministrationSession getAdministrationSession() {
        return session;
    }
}
