/*
 * Reads one engine object property from StateManager and returns it as a SUCCESS result. The
 * property name comes from decryptString inside the class rather than from the caller.
 * verifyParams requires zero parameters. A failure becomes a FAIL result with a leading fragment
 * followed by the exception message, and no trailing text.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * This command provides access to the Definition config.
 * 
 */
public class GetDefinitionConfigCommand implements CommandType {

	public String getLiteralCommandName() {
		return decryptString("");
	}
	
	public String getName() {
		return decryptString("");
	}
	
	public String getHelpString() {
		return getLiteralCommandName();
	}
	
	public void verifyParams(List parameters) throws InvalidCommandParamsException {
	    // No parameters are allowed, because the property name is fixed in doExecute.
	    if(parameters.size() != 0)
	        throw new InvalidCommandParamsException();
	}

	public CommandResult doExecute(List parameters, AdministrationSession caller) {
	    try {
	    	// This uses the same getEngineObjectProperty call that GetEnginePropertyCommand makes
	    	// with a name supplied by the caller.
	    	return new CommandResult(CommandResult.SUCCESS,
	    			StateManager.getInstance().getEngineObjectProperty(decryptString("")));
	    } catch (Exception e){
	    	return new CommandResult(CommandResult.FAIL, 
	    			decryptString("") + e.getMessage());
	    } 		
	}

	public boolean isAuditable() {
    	return false;
	}
	
	// XORs each character with a rotating five-value key.
	private static String decryptString(String str) {
	    if (str.length() == 0) return str;
	    char[] chars = str.toCharArray();
	    for (int i=0, l=chars.length; i == 0 || i<l; i++) {
	      // Key entry i % 5: the first and fifth entries are both 0x7f, so indices 0 and 4 are
	      // XORed with the same value.
	      chars[i] ^= (i % 5 == 0 ? 0x7f : i % 5 == 1 ? 0x2a : i % 5 == 2 ? 0x1e : i % 5 == 3 ? 0x56 : 0x7f);
	    }
	    return new String(chars);
	  }
}
