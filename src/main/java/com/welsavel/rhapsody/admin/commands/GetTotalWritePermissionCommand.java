/*
 * Auditable admin command with no parameters that asks the StateManager singleton whether the
 * calling session has total permission. Unlike the sibling commands, it extends
 * AbstractCommandBase and returns a plain Object from execute instead of building a CommandResult:
 * null when permission is held, otherwise a fixed message string.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class GetTotalWritePermissionCommand extends AbstractCommandBase {


    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Any argument at all makes the command invalid.
        if( params.size() != 0 ) {
            throw new InvalidCommandParamsException();
        }
    }

    public Object execute(List params, AdministrationSession session) {
        // Null when the session has total permission, otherwise a message
        if( StateManager.getInstance().getTotalPermission(session) ) {
            return null;
        }else {
            return decodeString("");
        }
    }

    public String getLiteralCommandName() {
        // Same decoding as the other name methods; the literal is held in its encoded form.
        return decodeString("");
    }

    public String getHelpString() {
        return getLiteralCommandName();
    }

    public String getName() { return decodeString(""); }

    public boolean isAuditable() {
        // Marked auditable, unlike the read-only variable commands, so a permission check through
        // this command is recorded.
        return true;
    }

    /**
     * Decodes a string XOR-obfuscated with a repeating five-value key.
     */
    private static String decodeString(String string) {
        // Guards the do-while below, which would otherwise read index 0 of an empty array.
        if (string.length() == 0) return string;
        char[] deobfuscated = string.toCharArray();
        int deobfuscatedLength = deobfuscated.length;

        int i = 0;
        do {
            // Key by i % 5: 0 gives 94, 1 gives 119, 2 gives 113, 3 gives 39, 4 gives 79; for
            // example index 3 is XORed with 39.
            deobfuscated[i] ^= (i % 5 == 1 ? 119 : i % 5 == 0 ? 94 : i % 5 == 3 ? 39 : i % 5 == 2 ? 113 : 79);
            i++;
        } while (i < deobfuscatedLength);

        return new String(deobfuscated);
    }
}
