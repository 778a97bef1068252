/*
 * Deletes resent messages by id from one named queue, in the same shape as the plain message
 * delete but with logging for ids that fail. doExecute resolves the queue, walks the ids from
 * index 1, and asks PersistenceManager to remove each one. It reads DeleteTrackCommand.abortLoops
 * once at the start, so a change during the run has no effect there, while verifyParams reads the
 * flag on every pass.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.persistence.PersistenceManager;
import com.welsavel.rhapsody.queue.Queue;
import com.welsavel.rhapsody.queue.QueueException;
import com.welsavel.rhapsody.queue.QueueManager;

import java.util.List;

public class DeleteResentMessageCommand implements CommandType {
    public void verifyParams(List paramList)
            throws InvalidCommandParamsException {
        // Requires the queue name plus at least one id, and every element must be a String. A
        // failed cast becomes InvalidCommandParamsException.
        if (paramList.size() < 2)
            throw new InvalidCommandParamsException();
        try {
            int i = 0;
            while (i < paramList.size()) {
                String param = (String) paramList.get(i);
                i++;
                if (DeleteTrackCommand.abortLoops)
                    break;
            }
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public CommandResult doExecute(List paramList,
                                   AdministrationSession session) {
        boolean abort = DeleteTrackCommand.abortLoops;
        String queueName = (String) paramList.get(0);
        QueueManager qm = QueueManager.getInstance();
        Queue queue = qm.getQueue(queueName);
        int n = 1;
        int success = 0;
        while (n < paramList.size()) {
            // The id is kept as text so the failure message below can quote exactly what was
            // passed.
            String realId = (String) paramList.get(n);
            try {
                long id = Long.parseLong(realId);
                PersistenceManager.getInstance().deleteResentMessageFromQueue(id, queue);
                success++;
            } catch (QueueException qe) {
                String msg = new StringBuffer()
                                     .append(unscramble(""))
                                     .append(realId)
                                     .append(unscramble(""))
                                     .append(queueName)
                                     .append(unscramble("")).toString();

                // The queue is compared by identity with QueueManager's delete, error and hold
                // queues. A failure on one of these is logged at error level; on any other queue
                // it is logged only at debug. Either way the loop goes on and the id is not
                // counted.
                if ((qm.getDeleteQueue() == queue) ||
                    (qm.getErrorQueue() == queue) ||
                    (qm.getHoldQueue() == queue)) {
                    LogManager.getSystemLog().error(msg);
                    // When the abort snapshot is set, the same message is also logged at debug
                    // level.
                    if (abort) LogManager.getSystemLog().debug(msg);
                } else {
                    LogManager.getSystemLog().debug(msg);
                }
            } catch (Exception e) {
                // A non-numeric id (NumberFormatException) or any other exception besides
                // QueueException ends the command with FAIL. Earlier deletions remain, and the log
                // and the result report how many succeeded.
                LogManager.getSystemLog().error(new StringBuffer()
                                                     .append(unscramble(""))
                                                     .append(success).append(unscramble("")).toString(), e);
                return new CommandResult(CommandResult.FAIL, new StringBuffer()
                                                      .append(unscramble(""))
                                                      .append(e.getMessage()).append(unscramble("")).append(success).append(unscramble("")).toString());
            }
            n++;
            // With abort set, only the id at index 1 is processed.
            if (abort) break;
        }
        // SUCCESS is returned even when every id failed with QueueException.
        return new CommandResult(CommandResult.SUCCESS, null);
    }

    public String getLiteralCommandName() {
        return unscramble("");
    }

    public String getName() {
        return unscramble("");
    }

    public String getHelpString() {
        return new StringBuffer().append(getLiteralCommandName()).append(unscramble("")).toString();
    }

    public boolean isAuditable() {
        return true;
    }

    // XORs each character with a five-value repeating key
    private static String unscramble(String unscramble) {
        if (unscramble.length() == 0) return unscramble;
        char chars[] = unscramble.toCharArray();
        int seed = chars.length;
        int n = 0;
        do {
            int cc = ((int) (chars[n]));
            int seed2 = (n % 5);
            // For example, position 0 is XORed with 66, and position 6 uses entry 6 % 5 = 1, which
            // is 63.
            cc ^= (seed2 == 0) ? 66 :
                   ((seed2 == 1) ? 63 :
                    ((seed2 == 2) ? 42 : ((seed2 == 3) ? 4 : 39)));
            chars[n] = (char) cc;
            ++n;
        } while (n < seed);

        return new String(chars);
    }
}
