/*
 * Returns the configuration held by the DBManager singleton as a SUCCESS CommandResult.
 * verifyParams has an empty body, so the command accepts any parameter list, and doExecute ignores
 * the list and the caller. With no try/catch, an exception from DBManager reaches the caller of
 * doExecute rather than becoming a FAIL result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.db.DBManager;

import java.util.List;

public class GetDBConfig implements CommandType {
	
	public GetDBConfig() {}

	public CommandResult doExecute(List parameters, AdministrationSession caller) {
		return new CommandResult(CommandResult.SUCCESS, DBManager.getInstance().getConfiguration());			 			    
	}	

	/**
	 * The empty body means any number or type of parameters passes validation.
	 */
	public void verifyParams(List parameters) throws InvalidCommandParamsException {
	    
	}

	public String getLiteralCommandName() {
		return decryptString("");
	}
	
	public String getName() {
		return decryptString("");
	}
	
	public String getHelpString() {
		// The help is only the literal command name.
		return getLiteralCommandName();
	}
	
	public boolean isAuditable() {
    	return false;
	}
		
	// XORs each character with a rotating five-value key.
	private static String decryptString(String str) {
	    if (str.length() == 0) return str;
	    char[] chars = str.toCharArray();
	    for (int i=0, l=chars.length; i == 0 || i<l; i++) {
	      // Key entry i % 5: index 2 uses 0x3a, and index 7 uses it again.
	      chars[i] ^= (i % 5 == 0 ? 0x66 : i % 5 == 1 ? 0x5e : i % 5 == 2 ? 0x3a : i % 5 == 3 ? 0x69 : 0x25);
	    }
	    return new String(chars);
	  }
}
