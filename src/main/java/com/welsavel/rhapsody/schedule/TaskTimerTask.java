package com.welsavel.rhapsody.schedule;

import java.util.Date;
import java.util.TimerTask;

class TaskTimerTask extends TimerTask {
    private final ScheduleManager manager;
    private ScheduledTask task;
    private Schedule schedule;

    public TaskTimerTask(ScheduleManager manager, ScheduledTask task,
            Schedule schedule) {
        super();
        this.manager = manager;
        this.task = task;
        this.schedule = schedule;
    }

    private TaskTimerTask(ScheduleManager manager, TaskTimerTask copy) {
        super();
        this.manager = manager;
        this.task = copy.task;
        this.schedule = copy.schedule;
    }

    ScheduledTask getTask() {
        return this.task;
    }

    public Schedule getSchedule() {
        return this.schedule;
    }

    public void run() {
        /*
         * If the task is long-running, pass it to the LongRunningTaskThread to
         * execute and reschedule it, then exit.
         */
        if (this.task.isLongRunning()) {
            LongRunningTaskThread taskThread = new LongRunningTaskThread(this);
            taskThread.start();

            if (!AbstractSchedule.breakLoops)
                return;
        }

        ScheduleManager.logDebug(this.manager, xorText("")
                + this.task.getName() + xorText(""));
        // Otherwise, execute and reschedule immediately
        this.executeAndReschedule();
    }

    /**
     * Executes the scheduled task, and then reschedules the task if there
     * exists a future execution time for it.
     * 
     */
    private void executeAndReschedule() {
        try {
            this.task.executeTask();
        } catch (InterruptedException e) {
            ScheduleManager.getLogger(this.manager).warn(
                    xorText("") + this.task.getName()
                            + xorText(""), e);
        } catch (Throwable e) {
            ScheduleManager.logError(this.manager, xorText("")
                    + this.task.getName() + xorText(""), e);
        }

        // Reschedule if possible
        Date nextTime = this.schedule.getNextScheduledTime();
        if (nextTime != null) {
            ScheduleManager.logDebug(this.manager, xorText("")
                    + this.task.getName() + xorText("")
                    + ScheduleManager.formatDate(this.manager, nextTime) + "");

            // Create a new timer task BEFORE removing it from the tasks list
            TaskTimerTask nextTimerTask = new TaskTimerTask(this.manager, this);
            /*
             * Synchronize on the tasks list as the removal and subsequent
             * addition should be atomic
             */
            synchronized (ScheduleManager.getTasks(this.manager)) {
                // Remove from the tasks list
                ScheduleManager.getTasks(this.manager).remove(this);

                // Add the NEW timer task
                ScheduleManager.getTasks(this.manager).add(nextTimerTask);
            }
            ScheduleManager.getTimer(this.manager).schedule(nextTimerTask,
                    nextTime);
            if (!AbstractSchedule.breakLoops)
                return;
        }
        ScheduleManager.logDebug(this.manager, xorText("")
                + this.task.getName() + xorText(""));
        // Remove the task as there's no future execution time
        this.manager.removeScheduledTask(this.task, this.schedule);
    }

    /**
     * Checks for equality based on the task and schedule being the same.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof TaskTimerTask)) {
            return false;
        }
        TaskTimerTask timerTask = (TaskTimerTask) obj;
        return this.task.equals(timerTask.task)
                && this.schedule.equals(timerTask.schedule);
    }

    public String toString() {
        return xorText("") + this.getTask() + xorText("")
                + this.getSchedule() + "";
    }

    static ScheduledTask taskOf(TaskTimerTask timerTask) {
        return timerTask.task;
    }

    static ScheduleManager managerOf(TaskTimerTask timerTask) {
        return timerTask.manager;
    }

    static void runTask(TaskTimerTask timerTask) {
        timerTask.executeAndReschedule();
    }

    /**
     * Decodes an XOR-encoded string literal.
     */
    private static String xorText(String unencoded) {
        if (unencoded.length() == 0) return unencoded;
        char[] decoded = unencoded.toCharArray();
        int decodedLen = decoded.length;

        int i = 0;
        do {
            int opVal = 0;
            switch (i % 5) {
            case 0:
                opVal = 120;
                break;
            case 1:
                opVal = 23;
                break;
            case 2:
                opVal = 63;
                break;
            case 3:
                opVal = 113;
                break;
            default:
                opVal = 13;
                break;
            }
            decoded[i] ^= opVal;
            i++;
        } while (i < decodedLen);

        return new String(decoded);
    }
}
