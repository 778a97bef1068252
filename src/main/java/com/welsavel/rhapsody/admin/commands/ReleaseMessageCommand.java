/*
 * Releases stored messages by numeric identifier through the persistence layer, as an
 * administration command. verifyParams must pass before doExecute: it requires at least one
 * element and casts each element it examines to String. doExecute then parses each element as a
 * long and hands it to PersistenceManager.releaseMessage in list order. Both loops stop early when
 * DeleteTrackCommand.abortLoops is set, so a run may release only a leading part of the list.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.persistence.PersistenceManager;

import java.util.List;

public class ReleaseMessageCommand implements CommandType {

    public void verifyParams(List list) throws InvalidCommandParamsException {
        // An empty list is rejected here, so doExecute never runs with nothing to release.
        if (list.size() < 1) {
            throw new InvalidCommandParamsException();
        }
        try {
            for (int i = 0; i < list.size(); i++) {
                // The cast is the whole check: a non-String element throws ClassCastException,
                // which the catch below turns into InvalidCommandParamsException.
                String uid = (String) list.get(i);
                if (DeleteTrackCommand.abortLoops) break;
            }
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public CommandResult doExecute(List uids, AdministrationSession creator) {
        try {
            for (int i = 0; i < uids.size(); i++) {
                // A String that is not a decimal long, such as "12a", throws NumberFormatException
                // here, and identifiers earlier in the list stay released.
                long msgId = Long.parseLong((String) uids.get(i));
                PersistenceManager.getInstance().releaseMessage(msgId);
                if (DeleteTrackCommand.abortLoops) break;
            }
            return new CommandResult(CommandResult.SUCCESS, null);
        } catch (Exception e) {
            LogManager.getSystemLog().error(decode(""), e);
            return new CommandResult(CommandResult.FAIL,
                    decode("") + e.getMessage() + decode(""));
        }
    }

    public String getLiteralCommandName() {
        return decode("");
    }

    public String getName() {
        return decode("");
    }

    public String getHelpString() {
        return getLiteralCommandName() + decode("");
    }

    public boolean isAuditable() {
        return true;
    }

    /**
     * Decodes an XOR-obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Empty input comes back unchanged, which also keeps the do-while below from indexing an
        // empty array.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // Keys repeat with period 5, so position 5 uses the same key as position 0, and XOR
            // with the same key restores the original character.
            switch (i % 5) {
                case 0:
                    key = 75;
                    break;
                case 1:
                    key = 99;
                    break;
                case 2:
                    key = 108;
                    break;
                case 3:
                    key = 115;
                    break;
                default:
                    key = 16;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
