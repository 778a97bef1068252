/*
 * Admin command that installs a new licence. It takes one byte-array parameter and passes it, with
 * the session id, to LicenseManager.uploadNewLicense, returning that call's result unchanged. The
 * command name and help text come from decodeString, and runs are marked auditable.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.security.LicenseManager;

import java.util.List;

public class UpdateLicenseCommand extends AbstractCommandBase {

    public Object execute(List commandParams, AdministrationSession session) {
        // The cast relies on verifyParams having already confirmed a single byte[] element.
        byte[] upload = (byte[]) commandParams.get(0);
        return LicenseManager.getInstance().uploadNewLicense(upload, session.getID());
    }

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Exactly one parameter is accepted, so the get below cannot go out of range.
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }
        // The cast is the type check. Catching Exception turns a wrong type into
        // InvalidCommandParamsException.
        try {
            byte[] upload = (byte[]) params.get(0);
        }
        catch (Exception e) {
            throw new InvalidCommandParamsException();
        }
    }

    public String getLiteralCommandName() {
        return decodeString("");
    }//end getLiteralCommandName

    public String getName() {
        return decodeString("");
    }//end getName

    public String getHelpString() {
        // Help text is the literal command name followed by a decoded suffix.
        return getLiteralCommandName() + decodeString("");
    }//end getHelpString

    public boolean isAuditable() {
        return true;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//	Private Methods
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static String decodeString(String dataString) {
        // Copies the input and XORs each character with a key picked by its index mod 5. The five
        // keys are specific to this class, so its strings come out differently from the same input
        // in other commands.
        if (dataString.length() == 0) return dataString;
        char[] dataArray = dataString.toCharArray();
        final int dataLen = dataArray.length;
        boolean skipMod = false;

        if (dataLen > 1) skipMod = true;

        int i = 0;
        while (true) {
            if (skipMod) {
                if (i >= dataLen) {
                    return new String(dataArray);
                }
                skipMod = false;
            } else {
                int modResult = i % 5;
                int localXor;

                if (modResult == 0) {
                    localXor = 46;
                } else if (modResult == 1) {
                    localXor = 95;
                } else if (modResult == 2) {
                    localXor = 18;
                } else if (modResult == 3) {
                    localXor = 84;
                } else {
                    localXor = 106;
                }

                int sourceChar = dataArray[i];
                sourceChar ^= localXor;
                dataArray[i++] = (char)sourceChar;
                if (dataLen != 0) skipMod = true;
            }
        }
    }

}//end UpdateLicenseCommand
