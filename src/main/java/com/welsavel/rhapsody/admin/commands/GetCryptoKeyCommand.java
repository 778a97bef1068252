/*
 * Returns the key bytes for a named key from the SecurityManager singleton as a SUCCESS result.
 * verifyParams requires exactly one String parameter, and doExecute passes it to
 * getCryptoKeyBytes. On failure the exception is written to the system log with its stack trace,
 * and a FAIL result carrying only the message is returned.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.List;

public class GetCryptoKeyCommand implements CommandType{

	public CommandResult doExecute(List parameters, AdministrationSession caller) {
	    try {
	        return new CommandResult(CommandResult.SUCCESS,
	        		com.welsavel.rhapsody.security.SecurityManager.getInstance().getCryptoKeyBytes((String) parameters.get(0)));
	    } catch (Exception e){
	    	// Logging the exception object keeps the stack trace, which the returned result does
	    	// not carry.
	    	LogManager.getSystemLog().error(decryptString(""), e);
	    	return new CommandResult(CommandResult.FAIL, e.getMessage());
	    } 		
	}

	public void verifyParams(List parameters) throws InvalidCommandParamsException {
	    if(parameters.size() != 1)
	        throw new InvalidCommandParamsException();
	    try {
	        // The cast only checks the type; a non-String entry raises ClassCastException, which
	        // is reported as InvalidCommandParamsException.
	        String keyStoreName = (String) parameters.get(0);
	    } catch(ClassCastException e) {
	        throw new InvalidCommandParamsException();
	    }
	}

	public String getHelpString() {
		          return getLiteralCommandName() +
		          decryptString("");
	}

	public String getName() {
		return decryptString("");   
	}

	public String getLiteralCommandName() {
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
	      // Key entry i % 5: index 0 uses 0x51, index 4 uses 0x8, and index 5 cycles back to 0x51.
	      chars[i] ^= (i % 5 == 0 ? 0x51 : i % 5 == 1 ? 0x35 : i % 5 == 2 ? 0x6b : i % 5 == 3 ? 0x1 : 0x8);
	    }
	    return new String(chars);
	  }
}
