/*
 * Adds a crypto key by implementing CommandType directly rather than extending
 * AbstractCommandBase. doExecute passes the key name, the description and the key bytes to
 * setCryptoKeyBytes on the security manager singleton and wraps the outcome in a CommandResult.
 * Any exception is written to the system log and reported as FAIL with the exception's message.
 * Normal completion gives SUCCESS with a null message.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.util.List;

/**
 * <p>This command lets you add a crypto key.</p>
 * <p>The command takes three parameters: two strings followed by
 * a byte array containing the key value.</p>
 */
public class AddCryptoKeyCommand implements CommandType {

	public String getLiteralCommandName() {
		return decode("");
	}
	public String getHelpString() {
		return getLiteralCommandName()+decode("");
	}

	public CommandResult doExecute(final List parameters, final AdministrationSession session) {
		try {
			// The fully qualified name keeps this class apart from java.lang.SecurityManager,
			// which every Java file imports implicitly.
			com.welsavel.rhapsody.security.SecurityManager.getInstance().setCryptoKeyBytes((String)parameters.get(0),(String)parameters.get(1),(byte[])parameters.get(2));
		} catch(Exception e) {
			LogManager.getSystemLog().error(decode(""), e);
			return new CommandResult(CommandResult.FAIL,e.getMessage());
		}
		return new CommandResult(CommandResult.SUCCESS,null);

	}

	/**
	 * Expects exactly three parameters: two Strings and then a byte[].
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {
		if (params.size()!=3)
			throw new InvalidCommandParamsException();
		try {
			String keyName = (String)params.get(0);
			String description = (String)params.get(1);
			// This cast rejects a key value passed as a String or as any array type other than
			// byte[].
			byte[] keyBytes = (byte[])params.get(2);
		} catch(ClassCastException cce) {
			throw new InvalidCommandParamsException();
		}
		
	}
	
	public String getName() {
		return decode("");
	}
	
	public boolean isAuditable() {
		return true;
	}

	/**
	 * Decodes an encoded string constant with a repeating five-value XOR key.
	 */
	private static String decode(String encoded) {
		// The index wraps modulo 5, so character 5 reuses the first key value again.
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 122;
				break;
			case 1:
				key = 15;
				break;
			case 2:
				key = 79;
				break;
			case 3:
				key = 105;
				break;
			default:
				key = 92;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}
}
