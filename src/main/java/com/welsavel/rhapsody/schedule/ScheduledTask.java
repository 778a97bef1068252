package com.welsavel.rhapsody.schedule;

/**
 * 
 * Defines a task that executes on a schedule.
 * 
 */
public interface ScheduledTask
{

    /**
     * @return the task's name
     */
    public String getName();

    /**
     * Execute the task.  When this method returns, the task is considered
     * complete.
     * 
     * @throws InterruptedException if the task performs a wait, join, or sleep operation
     * and is interrupted.
     */
    public void executeTask() throws InterruptedException;

    /**
     * @return true if this task should be run as a long-running task
     */
    public boolean isLongRunning();

}
