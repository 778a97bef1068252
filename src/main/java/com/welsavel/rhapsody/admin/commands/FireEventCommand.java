/*
 * Administration command that fires a custom administration event through the event manager
 * singleton. The first parameter becomes the event id. All later parameters travel with the event
 * as their own list, along with the session's source and ID. Unlike the other commands here, it
 * extends AbstractCommandBase, overrides execute directly and returns null instead of a
 * CommandResult. verifyParams requires at least one parameter and a String in every position.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.event.SMEEventManager;
import com.welsavel.rhapsody.event.events.CustomEvent;

import java.util.ArrayList;
import java.util.List;

public class FireEventCommand extends AbstractCommandBase {

    public FireEventCommand() {
    
    }

    /**
     * {@inheritDoc}
     */
    public void verifyParams(List params) throws InvalidCommandParamsException {
        // At least one element is needed because execute removes index 0 to use as the event id.
        // There is no upper limit on extra elements.
        if (params.size() < 1) {
            throw new InvalidCommandParamsException();
        }
        try {    
            // Each element is cast in turn. The first non-String stops the loop with
            // ClassCastException, which is rethrown as InvalidCommandParamsException.
            for (int i = 0; i < params.size(); i++) {
                String de = (String) params.get(i);
            }
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }   
    }

    /**
     * {@inheritDoc}
     */
    public String getName() {
        return decode("");
    }

    /**
     * {@inheritDoc}
     */
    public String getLiteralCommandName() {
        return decode("");
    }

    /**
     * {@inheritDoc}
     */
    public Object execute(List params, AdministrationSession session) {
        // remove(0) changes the caller's list. For ["evt", "a", "b"] the id is "evt" and params is
        // left as ["a", "b"], so the caller sees a shorter list after execute returns.
        String id = (String) params.remove(0);
        // The remaining values are copied into a new list, so later additions or removals on
        // params do not change the list handed to the event.
        List reminingValues = new ArrayList();
        reminingValues.addAll(params);
        // The session supplies both the event source and the ID passed into the event.
        SMEEventManager.getInstance().fireAdministrationEvent(new CustomEvent(session.getSource(), id, session.getID(), reminingValues));  
        return null;
    }

    /**
     * {@inheritDoc}
     */
    public String getHelpString() {
        return getLiteralCommandName() + decode("");
    }

    // XOR-decodes an obfuscated string literal with a rotating five-value key
    private static String decode(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if (length <= 1) {
            checkEnd = 0;
        } else {
            checkEnd = 1;
        }
        while (true) {
            if (checkEnd != 0) {
                if (index >= length) {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int position = index;
            while (true) {
                char current = buffer[position];
                int key;
                // The key depends on position modulo 5: positions 0 to 4 use 13, 85, 28, 118 and
                // 96, and position 5 reuses 13.
                switch (index % 5) {
                    case 0:
                        key = 13;
                        break;
                    case 1:
                        key = 85;
                        break;
                    case 2:
                        key = 28;
                        break;
                    case 3:
                        key = 118;
                        break;
                    default:
                        key = 96;
                        break;
                }
                buffer[position] = (char) (current ^ key);
                index++;
                if (length != 0) {
                    checkEnd = 1;
                    break;
                }
                buffer = chars;
                position = length;
            }
        }
    }

}
