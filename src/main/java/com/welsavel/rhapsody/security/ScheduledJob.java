/*
 * Pairs a ScheduledTask with the Schedule that decides when it runs. Both references are fixed at
 * construction and handed back unchanged by the getters.
 */
package com.welsavel.rhapsody.security;

import com.welsavel.rhapsody.schedule.Schedule;
import com.welsavel.rhapsody.schedule.ScheduledTask;

/**
 * Simple value holder class to store properties about a scheduled job.
 */
class ScheduledJob
{
    private final ScheduledTask task;
    private final Schedule schedule;


    ScheduledJob(ScheduledTask task, Schedule schedule)
    {
        this.task = task;
        this.schedule = schedule;
    }

    Schedule getSchedule()
    {
        return schedule;
    }


    ScheduledTask getTask()
    {
        return task;
    }

    public String toString()
    {
        // Joins decoded labels with the task's and the schedule's own toString output. A null task
        // or schedule shows as the text null rather than throwing.
        return decrypt("") + getTask() + decrypt("") + getSchedule() + "";
    }

    /**
     * Decodes an obfuscated string by XOR with a repeating five-value key.
     */
    private static String decrypt(String s)
    {
        // Returns empty input at once, since the loop runs its body before checking the length.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int i = 0;
        do
        {
            int key;
            // The key follows the position: index 6 gives 6 % 5 = 1, so key 65.
            switch (i % 5)
            {
                case 0:
                    key = 5;
                    break;
                case 1:
                    key = 65;
                    break;
                case 2:
                    key = 112;
                    break;
                case 3:
                    key = 33;
                    break;
                default:
                    key = 27;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        }
        while (i < chars.length);
        return new String(chars);
    }

}
