/*
 * Deletes a list of message ids from one named queue as an administration command. verifyParams
 * checks the raw parameters first; doExecute then resolves the queue through QueueManager and
 * hands each id to PersistenceManager in turn, counting the deletions that succeed. Both loops
 * read the static DeleteTrackCommand.abortLoops flag on every pass and stop after their first
 * element when it is set.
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

public class DeleteMessageCommand implements CommandType {
    /**
     * Needs the queue name plus at least one id. Every element must be a String: a non-String
     * value raises ClassCastException, which becomes InvalidCommandParamsException. Numeric format
     * is not checked here.
     */
    public void verifyParams(List paramList)
            throws InvalidCommandParamsException {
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
        // Element 0 is the queue name and elements 1 onward are ids, so ["q","5","9"] deletes ids
        // 5 and then 9 from queue q.
        String queueName = (String) paramList.get(0);
        QueueManager qm = QueueManager.getInstance();
        Queue queue = qm.getQueue(queueName);
        int n = 1;
        int success = 0;
        while (n < paramList.size()) {
            try {
                // A non-numeric id throws NumberFormatException, which falls to the generic catch
                // below and ends the whole command.
                long id = Long.parseLong((String) paramList.get(n));
                PersistenceManager.getInstance().deleteMessageFromQueue(id, queue);
                success++;
            } catch (QueueException qe) {
                // ignored; continue with the next id
            } catch (Exception e) {
                // Deletions already made stay in place. The log line and the FAIL result both
                // carry the success count so far, which shows how far the run got.
                LogManager.getSystemLog().error(new StringBuffer().append(unscramble("")).append(success).append(unscramble("")).toString(), e);
                return new CommandResult(CommandResult.FAIL, new StringBuffer()
                                                      .append(unscramble(""))
                                                      .append(e.getMessage()).append(unscramble("")).append(success).append(unscramble("")).toString());
            }
            // This also runs after a QueueException is swallowed, so a failing id is skipped and
            // never counted.
            n++;
            if (DeleteTrackCommand.abortLoops)
                break;
        }
        // SUCCESS carries no message and does not report ids that failed with QueueException.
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
        // An empty input is returned as it is, because the do-while would otherwise read chars[0]
        // of an empty array.
        if (unscramble.length() == 0) return unscramble;
        char chars[] = unscramble.toCharArray();
        int seed = chars.length;
        int n = 0;
        do {
            int cc = ((int) (chars[n]));
            // Position n uses key entry n % 5, so position 7 is XORed with 18. Running the routine
            // twice restores the input.
            int seed2 = (n % 5);
            cc ^= (seed2 == 0) ? 106 :
                   ((seed2 == 1) ? 1 :
                    ((seed2 == 2) ? 18 : ((seed2 == 3) ? 61 : 8)));
            chars[n] = (char) cc;
            ++n;
        } while (n < seed);

        return new String(chars);
    }
}
