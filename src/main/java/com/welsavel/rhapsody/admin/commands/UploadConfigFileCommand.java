/*
 * Admin command that sends a vendor name and a config file body to StateManager.uploadConfigFile
 * and turns its String reply into an HTTP status. verifyParams requires two parameters, a String
 * vendor and a byte[] body. A null reply gives 200, a reply starting with a decoded prefix gives
 * 201, and any other text gives 400. The reply is carried as the result in every case.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class UploadConfigFileCommand implements CommandType {

    /**
     * Positions checked by verifyParams. doExecute reads the same slots by literal index, so the
     * two must stay in step.
     */
    private static final int IDX_VENDOR = 0;
    private static final int IDX_CONFIG_DATA = 1;

    public String getHelpString() {
        return getLiteralCommandName() + decodeString("");
    }//end getHelpString

    public CommandResult doExecute(List params, AdministrationSession admin) {
        final String vendor = (String) params.get(0);
        final byte[] contents = (byte[]) params.get(1);
        final String result =
            StateManager.getInstance().uploadConfigFile(vendor, contents, admin);

        // Null is tested first so startsWith is never called on a null reply.
        return (result == null)
            ? new CommandResult(java.net.HttpURLConnection.HTTP_OK, result)
            : (result.startsWith(decodeString(""))
                ? new CommandResult(java.net.HttpURLConnection.HTTP_CREATED, result)
                : new CommandResult(java.net.HttpURLConnection.HTTP_BAD_REQUEST, result));
    }//end doExecute

    public String getLiteralCommandName() {
        return decodeString("");
    }//end getLiteralCommandName

    public void verifyParams(List params) throws com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException {
        // Exactly two parameters are required, so both index reads below stay in range.
        if (params.size() != 2) {
            throw new InvalidCommandParamsException();
        }//end if

        // The casts act as the type check, and a ClassCastException becomes
        // InvalidCommandParamsException. A null element passes both casts.
        try {
            String vendor = (String) params.get(IDX_VENDOR);
            final byte[] contents = (byte[]) params.get(IDX_CONFIG_DATA);
        } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }//end try/catch
    }//end verifyParams

    public String getName() {
        return decodeString("");
    }//end getName

    public boolean isAuditable() {
        return true;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//	Private Methods
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static String decodeString(String dataString) {
        // Copies the input and XORs each character with a key chosen by its index mod 5 from this
        // class's five values. For example, index 6 uses the remainder-1 key.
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
                    localXor = 57;
                } else if (modResult == 1) {
                    localXor = 108;
                } else if (modResult == 2) {
                    localXor = 27;
                } else if (modResult == 3) {
                    localXor = 67;
                } else {
                    localXor = 32;
                }

                int sourceChar = dataArray[i];
                sourceChar ^= localXor;
                dataArray[i++] = (char)sourceChar;
                if (dataLen != 0) skipMod = true;
            }
        }
    }

}//end UploadConfigFileCommand
