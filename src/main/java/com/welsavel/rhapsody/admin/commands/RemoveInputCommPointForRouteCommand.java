/*
 * Detaches an input CommPoint from a route through StateManager. The parameters arrive in the
 * opposite order to the call: index 0 is the CommPoint key and index 1 is the route. execute swaps
 * them into the order (route, key, creator) for StateManager and returns its result as it is.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class RemoveInputCommPointForRouteCommand extends AbstractCommandBase {

    public Object execute(List params, AdministrationSession creator) {
        // Index 1 is the route and index 0 is the key; reading them the other way round would pass
        // the key as the route name.
        String route = (String) params.get(1);
        String key = (String) params.get(0);

        return StateManager.getInstance().removeInputCommPointForRoute(route, key, creator);
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Exactly two parameters are required; one or three are rejected before any cast.
        if (params.size() != 2)
            throw new InvalidCommandParamsException();

        try {
            // The casts raise ClassCastException for non-String elements, which the catch maps to
            // InvalidCommandParamsException.
            String route = (String) params.get(1);
            String cmp = (String) params.get(0);
        }
        catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public String getLiteralCommandName() {
        return decode("");
    }

    public String getName() {
        return decode("");
    }

    public String getHelpString() {
        // Help text is the literal name followed by a constant suffix.
        return getLiteralCommandName() + decode("");
    }


    public boolean isAuditable() {
        return true;
    }

    /**
     * Decodes an XOR-obfuscated string constant.
     */
    private static String decode(String encoded) {
        // Empty input returns early, guarding the do-while from indexing an empty array.
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            int key;
            // The XOR key cycles with period 5 by character position.
            switch (i % 5) {
                case 0:
                    key = 112;
                    break;
                case 1:
                    key = 108;
                    break;
                case 2:
                    key = 64;
                    break;
                case 3:
                    key = 61;
                    break;
                default:
                    key = 39;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
            i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
