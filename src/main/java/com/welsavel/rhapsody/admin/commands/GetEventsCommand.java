/*
 * Admin command that takes no parameters and answers with a success result carrying the event
 * names from SMEEvent. verifyParams rejects any non-empty list, and doExecute ignores both its
 * list and its session. The name and help strings come from the private decode routine, and the
 * command reports itself as not auditable.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.event.SMEEvent;

import java.util.List;

public class GetEventsCommand implements CommandType {

    /**
     * The status is CommandResult.SUCCESS and the payload is whatever SMEEvent.getEventNames
     * returns, with nothing caught, so a failure there reaches the caller.
     */
    public CommandResult doExecute(List paramsList, AdministrationSession session) {
        return new CommandResult(CommandResult.SUCCESS, SMEEvent.getEventNames());
    }

    public String getHelpString() {
        return getLiteralCommandName();
    }

    public String getLiteralCommandName() {
        return decode("");
    }

    public void verifyParams(List paramsList) throws InvalidCommandParamsException {
        // Any parameter at all is rejected, so a call with even one element fails before doExecute
        // would run.
        if (paramsList.size() != 0) {
            throw new InvalidCommandParamsException();
        }
    }

    public String getName() {
        return decode("");
    }

    public boolean isAuditable() {
        return false;
    }

    // XORs each character with a key that repeats every five positions.
    private static String decode(String s) {
        // This guard is required because the do-while below runs its body before testing the
        // index, so an empty array would be indexed at 0 and throw.
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int key;
            // The key is chosen by index modulo 5, so index 7 gives 7 % 5 = 2 and uses the third
            // case; XOR undoes itself, so running the routine twice returns the input.
            switch (index % 5) {
                case 0:
                    key = 7;
                    break;
                case 1:
                    key = 92;
                    break;
                case 2:
                    key = 92;
                    break;
                case 3:
                    key = 94;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
