package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.List;

/**
 * Command that returns the crypto keys known to the security manager.
 * 
 * Result:
 * A list of all of the crypto keys
 */
public class ListCryptoKeysCommand implements CommandType {

	/**
	 * Execute
	 */
  public CommandResult doExecute(List params, AdministrationSession session) {
    try {
      return new CommandResult(CommandResult.SUCCESS, 
              com.welsavel.rhapsody.security.SecurityManager.getInstance().listCryptoKeys());
    } catch (Exception e) {
        LogManager.getSystemLog().error(decodeString(""), e);
        return new CommandResult(CommandResult.FAIL, e.getMessage());
    }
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
        return false;
    }
    
    // Reverses the XOR masking of the string constants
    private static String decodeString(String encoded) {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int i = 0;
        do {
                switch (i % 5) {
                        case 0:
                                chars[i] ^= 0x5e;
                                break;
                        case 1:
                                chars[i] ^= 0x56;
                                break;
                        case 2:
                                chars[i] ^= 0x9;
                                break;
                        case 3:
                                chars[i] ^= 0x7d;
                                break;
                        default:
                                chars[i] ^= 0x61;
                                break;
                }
                i++;
        } while (i < chars.length);
        return new String(chars);
    }
}
