/*
 * Runs one scheduled task's execution on its own thread. The thread logs a debug message with the
 * task's name through the timer task's manager, then hands the timer task to
 * TaskTimerTask.runTask, which executes the task and then reschedules or removes it.
 */
package com.welsavel.rhapsody.schedule;

class LongRunningTaskThread extends Thread {
    private final TaskTimerTask timerTask;

    LongRunningTaskThread(TaskTimerTask timerTask) {
        super();
        this.timerTask = timerTask;
    }

    public void run() {
        ScheduleManager.logDebug(TaskTimerTask.managerOf(this.timerTask),
                xorText("")
                        + TaskTimerTask.taskOf(this.timerTask).getName()
                        + xorText(""));

        // Runs on this thread rather than the timer's, because TaskTimerTask.run starts this
        // thread and returns, so a slow task does not hold up the timer.
        TaskTimerTask.runTask(this.timerTask);
    }

    /**
     * Decodes an XOR-encoded string literal.
     */
    private static String xorText(String unencoded) {
        // Each character is XORed with a key that repeats every five positions; an empty input is
        // returned at once, because the do-while would otherwise index an empty array.
        if (unencoded.length() == 0) return unencoded;
        char[] decoded = unencoded.toCharArray();
        int decodedLen = decoded.length;

        int i = 0;
        do {
            int opVal = 0;
            switch (i % 5) {
            case 0:
                opVal = 25;
                break;
            case 1:
                opVal = 68;
                break;
            case 2:
                opVal = 127;
                break;
            case 3:
                opVal = 59;
                break;
            default:
                opVal = 62;
                break;
            }
            decoded[i] ^= opVal;
            i++;
        } while (i < decodedLen);

        return new String(decoded);
    }
}
