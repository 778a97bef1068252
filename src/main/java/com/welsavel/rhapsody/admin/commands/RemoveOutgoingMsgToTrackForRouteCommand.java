/*
 * Removes an outgoing message type from a track on a route. verifyParams requires three String
 * parameters in the order route, track, message type. doExecute passes them in that same order,
 * together with the issuing session, to StateManager. It returns SUCCESS when the call completes
 * and FAIL with the exception message when the call throws RhapsodyException. Other exceptions are
 * not caught.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.util.List;

public class RemoveOutgoingMsgToTrackForRouteCommand implements CommandType {

    public String getLiteralCommandName() {
        return decode("");
    }

    public String getName() {
        return decode("");
    }

    public String getHelpString() {
        return getLiteralCommandName() + decode("");
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Exactly three parameters are required; for example, [route, track] with two elements is
        // rejected before any cast.
        if (params.size() != 3)
            throw new InvalidCommandParamsException();

        try {
            // The casts raise ClassCastException for non-String elements, which the catch maps to
            // InvalidCommandParamsException.
            String routeName = (String) params.get(0);
            String trackName = (String) params.get(1);
            String msgType = (String) params.get(2);
        }
        catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public CommandResult doExecute(List params, AdministrationSession creator) {
        String route = (String) params.get(0);
        String track = (String) params.get(1);
        String mt = (String) params.get(2);

        try {
            // SUCCESS is built only after the call returns, so a thrown RhapsodyException never
            // yields a success result.
            StateManager.getInstance().removeOutgoingMsgToTrackForRoute(route, track, mt, creator);
            return new CommandResult(CommandResult.SUCCESS, null);
        }
        catch (RhapsodyException e) {
            // The exception's message text becomes the result message, and it is null if the
            // exception carries no message.
            return new CommandResult(CommandResult.FAIL, e.getMessage());
        }
    }

    public boolean isAuditable() {
        return true;
    }

    /**
     * Decodes an XOR-obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Empty input returns as is, and otherwise each character is XORed with a key chosen by
        // its position modulo 5.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            switch (i % 5) {
                case 0:
                    key = 105;
                    break;
                case 1:
                    key = 75;
                    break;
                case 2:
                    key = 105;
                    break;
                case 3:
                    key = 22;
                    break;
                default:
                    key = 2;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
