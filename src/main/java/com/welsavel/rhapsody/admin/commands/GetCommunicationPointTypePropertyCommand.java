/*
 * Fetches one property of a communication point type from the StateManager singleton and wraps it
 * in a CommandResult for the admin command framework. verifyParams accepts one or two String
 * parameters: the type comes first, and an optional second value is passed on as the object id.
 * doExecute turns any exception into a FAIL result whose text surrounds the exception message, so
 * callers get failures back as results rather than as throws. The name and help strings come from
 * decryptString, which XORs characters with a five-entry key cycle.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * This command returns the comm point type property specified by commPointType and optional property name.
 * 
 */
public class GetCommunicationPointTypePropertyCommand implements CommandType {
	
	public CommandResult doExecute(List parameters, AdministrationSession caller) {
	    try {
	    	String objId = null;
	    	// Only a second parameter sets objId; with a single parameter, StateManager receives
	    	// null for it.
	    	if (parameters.size() == 2)
	    		objId = (String) parameters.get(1);
	    	return new CommandResult(CommandResult.SUCCESS,
	    			StateManager.getInstance().getCommPointTypeObjectProperty((String) parameters.get(0), objId));
	    } catch (Exception e){
	        // Concatenation renders a null exception message as the text "null".
	        return new CommandResult(CommandResult.FAIL, decryptString("") + e.getMessage() + decryptString(""));
	    } 		
	}

	public void verifyParams(List parameters) throws InvalidCommandParamsException {
	    // Counts other than one or two are rejected before any element is read, so the get calls
	    // below cannot go out of range.
	    if(parameters.size() != 2 && parameters.size() != 1)	        
	        throw new InvalidCommandParamsException();	    
	    try {	        
	    	// The casts exist only to raise ClassCastException for a non-String entry, which is
	    	// reported as InvalidCommandParamsException; a null entry passes the cast.
	    	String commType = (String) parameters.get(0);      
	    	if (parameters.size() == 2) {
	    		String objId = (String) parameters.get(1);
	    	}
	    	return;	        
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
		return getLiteralCommandName()
		+ decryptString("");
	}

	public boolean isAuditable() {
    	return false;
	}
    	
	// XORs each character with a rotating five-value key.
	private static String decryptString(String str) {
	    if (str.length() == 0) return str;
	    char[] chars = str.toCharArray();
	    // The key entry is chosen by i % 5, so character 7 is XORed with the third value, 0x4c (7
	    // % 5 = 2). XOR is its own inverse, so applying the method twice restores the input.
	    for (int i=0, l=chars.length; i == 0 || i<l; i++) {
	      chars[i] ^= (i % 5 == 0 ? 0x51 : i % 5 == 1 ? 0x7b : i % 5 == 2 ? 0x4c : i % 5 == 3 ? 0x15 : 0x44);
	    }
	    return new String(chars);
	  }
}
