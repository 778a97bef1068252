/*
 * Looks up a queue by its single string parameter and returns the result of browsing it. doExecute
 * reports outcomes as a CommandResult: SUCCESS carries the browse result, and FAIL carries a text
 * message. FAIL is returned when no queue is found, when the database is closed or when the thread
 * is interrupted. verifyParams checks the list beforehand, and isAuditable reports false. Name,
 * help and failure texts are rebuilt at run time by xorDecode.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.db.exception.DBClosedException;
import com.welsavel.rhapsody.queue.Queue;
import com.welsavel.rhapsody.queue.QueueManager;

import java.util.List;

/**
 * This command lists the messages in a given queue.
 */
public class BrowseQueueCommand implements CommandType {

    /**
     * {@inheritDoc}
     */
    public CommandResult doExecute(List paramsVO, AdministrationSession session) {
        // queueState is the key handed to QueueManager.getQueue. No checks happen here, so the
        // list must already satisfy verifyParams.
        String queueState = (String) paramsVO.get(0);
        Queue q = QueueManager.getInstance().getQueue(queueState);
        // A null from getQueue is reported as a FAIL result rather than thrown.
        if (q != null) {
            try {
                return new CommandResult(CommandResult.SUCCESS, q.browse());
            }
            catch (DBClosedException e) {
                // The failure text joins decoded pieces with the queue key and the exception's
                // toString, so the caller sees both which queue failed and why.
                return new CommandResult(CommandResult.FAIL, xorDecode("")+ queueState +
                        xorDecode("")+ e);
            }
            catch (InterruptedException e) {
                // An interrupted browse uses the same message form as above; the exception is
                // returned inside the result and not rethrown.
                return new CommandResult(CommandResult.FAIL, xorDecode("")+ queueState +
                        xorDecode("")+ e);
            }
        } else {
            return new CommandResult(CommandResult.FAIL, xorDecode(""));
        }
    }

    /**
     * {@inheritDoc}
     */
    public String getLiteralCommandName() {
        return xorDecode("");
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return xorDecode("");
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return (new StringBuffer().append(getLiteralCommandName())
                .append(xorDecode(""))
                .toString());
    }

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List paramsVO)
            throws InvalidCommandParamsException {
        // Exactly one element is allowed: an empty list or a list of two is rejected before the
        // type check.
        if (paramsVO.size() != 1)
            throw new InvalidCommandParamsException();

        try {
            String queueState = (String) paramsVO.get(0);
        } catch (ClassCastException ce) {
            throw new InvalidCommandParamsException();
        }
    }

    /**
     * {@inheritDoc}
     */
    public boolean isAuditable() {
        // Returns false, unlike the other commands in this package, which all report true.
        return false;
    }

    /**
     * Decodes a string obfuscated with a repeating five-value XOR key.
     */
    private static String xorDecode(String s) {
        char[] chars = s.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            // For example, index 3 selects key 75, and index 10 wraps to 10 % 5 = 0 and key 32;
            // XOR with the same key again restores the character.
            switch (i % 5) {
                case 0:
                    key = 32;
                    break;
                case 1:
                    key = 62;
                    break;
                case 2:
                    key = 103;
                    break;
                case 3:
                    key = 75;
                    break;
                default:
                    key = 65;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars);
    }

}
