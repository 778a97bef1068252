/*
 * Retrieves configuration files from StateManager, optionally narrowed by one String parameter.
 * verifyParams allows zero or one parameter and checks the type of that one. doExecute passes the
 * parameter to getConfigFiles, or an empty string when no parameter is given. Exceptions become
 * FAIL results that carry only the raw exception message, without the wrapper text used by the
 * sibling commands.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class GetConfigFilesCommand implements CommandType {
	
	public GetConfigFilesCommand() {}
	
	public String getHelpString() {
		return getLiteralCommandName()+decryptString("");
	}

	public CommandResult doExecute(List parameters, AdministrationSession caller) {
		try {
			// Only a size of exactly one forwards the caller's value. Any other size, including
			// two when validation was skipped, falls through to the empty-string query.
			if(parameters.size() == 1) {
				String propName = (String) parameters.get(0);
				return new CommandResult(CommandResult.SUCCESS, StateManager.getInstance().getConfigFiles(propName));
			} else
				return new CommandResult(CommandResult.SUCCESS, StateManager.getInstance().getConfigFiles(""));
		} catch (Exception e){
			// The exception message may be null, and the result then carries null.
			return new CommandResult(CommandResult.FAIL, e.getMessage());
		} 	
	}

	public String getLiteralCommandName() {
		return decryptString("");
	}

	public void verifyParams(List parameters) throws InvalidCommandParamsException {
		// Sizes other than zero or one are rejected here, so doExecute never sees them after
		// validation.
		if(parameters.size() != 0 && parameters.size() != 1)
			throw new InvalidCommandParamsException();	    	    
		try {
		  if(parameters.size() == 1) {	    	
			  // The cast is done only so that a non-String value raises ClassCastException, which
			  // is rethrown as InvalidCommandParamsException.
			  String configName = (String) parameters.get(0);
		  }
		} catch(ClassCastException e) {
		    throw new InvalidCommandParamsException();
		}
	}

	public String getName() {
		return decryptString("");
	}
	
	public boolean isAuditable() {
		return false;
	}
		
	// XORs each character with a rotating five-value key.
	private static String decryptString(String str) {
	    if (str.length() == 0) return str;
	    char[] chars = str.toCharArray();
	    for (int i=0, l=chars.length; i == 0 || i<l; i++) {
	      // Key entry i % 5: index 3 uses 0x14, and index 8 uses it as well.
	      chars[i] ^= (i % 5 == 0 ? 0x7 : i % 5 == 1 ? 0x79 : i % 5 == 2 ? 0x62 : i % 5 == 3 ? 0x14 : 0x73);
	    }
	    return new String(chars);
	  }
}
