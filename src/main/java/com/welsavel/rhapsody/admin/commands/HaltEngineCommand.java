package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

/**
 * Command that halts the engine by exiting the JVM.
 */
public class HaltEngineCommand extends AbstractCommandBase {

    /**
     * Execute
     */
    public Object execute(List params, AdministrationSession session) {
		System.exit(0);
		return null;
      }
		

    /**
     * Verify params
     */
    public void verifyParams(List params) throws InvalidCommandParamsException {
        if (params.size() != 0) {
            throw new InvalidCommandParamsException();
        }
    }

    /**
     * Return literal command name
     */
    public String getLiteralCommandName() {
        return decodeString("");
    }

    /**
     * @return CmdName
     */
    public String getName() {
        return decodeString("");
    }

    /**
     * @return Help
     */
    public String getHelpString() {
        return getLiteralCommandName();
    }

    //COMMENTS:  Define whether this command should be audited or not
    public boolean isAuditable() {
    	return true;
    }

    // Reverses the XOR masking of the string constants
    private static String decodeString(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
            switch (i % 5) {
                case 0:
                    chars[i] ^= 0x4a;
                    break;
                case 1:
                    chars[i] ^= 0x4d;
                    break;
                case 2:
                    chars[i] ^= 0x75;
                    break;
                case 3:
                    chars[i] ^= 0x49;
                    break;
                default:
                    chars[i] ^= 0x35;
                    break;
            }
            i++;
        } while (i < chars.length);
        return new String(chars);
    }

  }
