/*
 * Returns an engine object property from StateManager, named by an optional single String
 * parameter. verifyParams accepts zero or one parameter and type-checks the one. doExecute passes
 * null as the name when no parameter is given. Any exception becomes a FAIL result whose text
 * surrounds the exception message with two decryptString fragments.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * This command returns the engine object property for the optional 
 * property name.
* 
*/
public class GetEnginePropertyCommand implements CommandType {
	
	public CommandResult doExecute(List parameters, AdministrationSession caller) {
	    try {
	    	String execName = null;
	    	// Only a size of exactly one supplies a name; any other size leaves execName null for
	    	// getEngineObjectProperty.
	    	if (parameters.size() == 1)
	    		execName = (String) parameters.get(0);
	        return new CommandResult(CommandResult.SUCCESS,
	        		StateManager.getInstance().getEngineObjectProperty(execName));
	    } catch (Exception e){
	        return new CommandResult(CommandResult.FAIL, decryptString("") + e.getMessage() + decryptString(""));
	    } 		
	}

	public void verifyParams(List parameters) throws InvalidCommandParamsException {
	    // Sizes other than zero or one are rejected, so at most one entry is read.
	    if(parameters.size() != 1 && parameters.size() != 0)
	        throw new InvalidCommandParamsException();
	    try {
	    	if (parameters.size() == 1) {
	    		// The cast exists so that a non-String raises ClassCastException, which becomes
	    		// InvalidCommandParamsException; a null entry passes.
	    		String execName = (String) parameters.get(0);
	    	}
	    } catch(ClassCastException e) {
	        throw new InvalidCommandParamsException();
	    }
	}
	public String getLiteralCommandName() {
		return decryptString("");
	}
	
	public String getName() {		
		return decryptString("");
	}
	
	public String getHelpString() {
		// A usage fragment is appended after the command name.
		return getLiteralCommandName()+
		decryptString("");
	}
	
	public boolean isAuditable() {
    	return false;
	}
	
	// XORs each character with a rotating five-value key.
	private static String decryptString(String str) {
	    if (str.length() == 0) return str;
	    char[] chars = str.toCharArray();
	    for (int i=0, l=chars.length; i == 0 || i<l; i++) {
	      // Key entry i % 5: index 1 uses 0x5b, and index 6 uses it again.
	      chars[i] ^= (i % 5 == 0 ? 0x2e : i % 5 == 1 ? 0x5b : i % 5 == 2 ? 0x5f : i % 5 == 3 ? 0x30 : 0x15);
	    }
	    return new String(chars);
	  }
}
