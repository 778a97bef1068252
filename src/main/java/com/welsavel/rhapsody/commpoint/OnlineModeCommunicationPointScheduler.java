package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.log.Logger;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.queue.MessageQueue;
import com.welsavel.rhapsody.queue.QueueManager;
import com.welsavel.rhapsody.schedule.Schedule;
import com.welsavel.rhapsody.schedule.ScheduleManager;
import com.welsavel.rhapsody.schedule.ScheduledTask;
import com.welsavel.rhapsody.schedule.SimpleSchedule;
import com.welsavel.rhapsody.schedule.TimePeriod;

import java.util.Calendar;

public class OnlineModeCommunicationPointScheduler {

    /** Constant for calculating the orphan polling cycle */
    private static final int MILLIS_PER_MINUTE = (60 * 1000);

    /** Make available to the scheduled tasks */
    private final OnlineModeCommunicationPoint communicationPoint;

    /** Communication Point name */
    private final String name;

    /** The controlling schedule */
    private Schedule schedule;

    /** The inner task */
    private ScheduledTask scheduledTask;

    /** the communication points MessageQueue */
    private final MessageQueue messageQueue;

    /** Persistence Manager */
    private final PersistenceManager persistenceManager;

    /**
     * The number of minutes between cleaning up orphan connections
     */
    private final int orphanCleanupMinutes;

    /**
     * Logging
     */
    private final Logger logger;

    /**
     * Constructs an instance which will cause orphan connections to be cleaned
     * up on the specified communication point.
     * 
     * @param name name of the communication point
     * @param communicationPoint the communication point which has its orphans cleaned; the
     * polling rate comes from the communication point
     * @throws NullPointerException if any arguments are null
     */

    public OnlineModeCommunicationPointScheduler(String name, OnlineModeCommunicationPoint communicationPoint) {
        if (name == null) {
            throw new NullPointerException(decodeString(""));
        }
        this.communicationPoint = communicationPoint;
        this.name = name;

        this.orphanCleanupMinutes = (int) getCommunicationPoint(this).getOrphanCleanupPeriod() / MILLIS_PER_MINUTE;

        this.persistenceManager = PersistenceManager.getInstance();
        this.messageQueue = (MessageQueue) QueueManager.getInstance().getQueue(getName(this));
        this.logger = LogManager.getInstance().getLogInstance(decodeString(""));
    }

    /**
     * 
     * Activate orphan connection cleanup.
     * 
     * @throws CommunicationPointConfigurationException if the cleanup task
     * cannot be scheduled.
     */
    public void start() throws CommunicationPointConfigurationException {
        final ScheduleManager scheduleManager = ScheduleManager.getInstance();
        if (this.scheduledTask != null || this.schedule != null) {
            scheduleManager.removeScheduledTask(this.scheduledTask, this.schedule);
            this.schedule = null;
            this.scheduledTask = null;

        }

        this.schedule = new SimpleSchedule(TimePeriod.MINUTE, this.orphanCleanupMinutes);
        final Calendar nextStartDate = Calendar.getInstance();
        this.schedule.setStartDate(nextStartDate.getTime());

        this.scheduledTask = new OrphanedMessageTask(this);
        scheduleManager.addScheduledTask(this.scheduledTask, this.schedule);
    }

    /**
     * Stop regular orphan polling.
     */
    public void stop() {
        if (this.scheduledTask != null || this.schedule != null) {
            final ScheduleManager scheduleManager = ScheduleManager.getInstance();
            scheduleManager.removeScheduledTask(this.scheduledTask, this.schedule);
        }

    }
    
    /**
     * Accessors for the scheduled task.
     * 
     * @param instance the scheduler
     */
    static String getName(OnlineModeCommunicationPointScheduler instance) {
        return instance.name;
    }

    static OnlineModeCommunicationPoint getCommunicationPoint(OnlineModeCommunicationPointScheduler instance) {
        return instance.communicationPoint;
    }

    static MessageQueue getMessageQueue(OnlineModeCommunicationPointScheduler instance) {
        return instance.messageQueue;
    }

    static PersistenceManager getPersistenceManager(OnlineModeCommunicationPointScheduler instance) {
        return instance.persistenceManager;
    }

    static Logger getLogger(OnlineModeCommunicationPointScheduler instance) {
        return instance.logger;
    }
    
    /** XORs every character with a repeating five-value key. */
    private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] value = s.toCharArray();
        int i = 0;
        do {
            value[i] ^= (i % 5 == 0 ? ',' : i % 5 == 1 ? 'r' :
            i % 5 == 2 ? 'N' : i % 5 == 3 ? 'z' : '!');
            i++;
        } while (i < value.length);
        return new String(value);
    }
}
