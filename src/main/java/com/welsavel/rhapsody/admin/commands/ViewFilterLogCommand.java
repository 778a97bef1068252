/*
 * Admin command for viewing a filter log. It takes a construction name, a filter name and an
 * optional days-back count. verifyParams accepts two or three String parameters and requires the
 * third, when present, to parse as an int. execute returns an empty string. The name and help text
 * come from decodeString.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

public class ViewFilterLogCommand extends AbstractCommandBase {

    public void verifyParams(List params) throws InvalidCommandParamsException {
        // Any count other than two or three fails before any element is read.
        if ((params.size() != 2) && (params.size() != 3)) {
            throw new InvalidCommandParamsException();
        }
        try {
            String construction = (String)params.get(0);
            String filterName = (String)params.get(1);
            if (params.size() == 3) {
                String daysBack = (String)params.get(2);
                // The count is parsed only to validate it: "7" or "-3" pass, while "7d" throws
                // NumberFormatException, which the catch below turns into
                // InvalidCommandParamsException.
                Integer.parseInt(daysBack);
            }
        }
        catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
        }
        catch (NumberFormatException e) {
            throw new InvalidCommandParamsException();
        }
    }

    public String getName() {
        return decodeString("");
    }

    public String getLiteralCommandName() {
        return decodeString("");
    }

    public Object execute(List commandParams, AdministrationSession session) {
        return "";
    }

    public String getHelpString() {
        // Help text is the literal command name followed by a decoded suffix.
        return getLiteralCommandName() + decodeString("");
    }

    private static String decodeString(String dataString) {
        // Copies the input and XORs each character with one of five fixed keys, chosen by its
        // index mod 5. Applying it twice restores the original characters.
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
                    localXor = 24;
                } else if (modResult == 1) {
                    localXor = 25;
                } else if (modResult == 2) {
                    localXor = 17;
                } else if (modResult == 3) {
                    localXor = 80;
                } else {
                    localXor = 88;
                }

                int sourceChar = dataArray[i];
                sourceChar ^= localXor;
                dataArray[i++] = (char)sourceChar;
                if (dataLen != 0) skipMod = true;
            }
        }
    }

}
