package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;

import java.net.HttpURLConnection;
import java.util.List;

public class AddPrivateKeyCommand implements CommandType {

	/**
	 * Return the help string for this command.
	 */
	@Override
	public String getHelpString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getLiteralCommandName());
		sb.append(decodeString(""));
		return sb.toString();
	}

	/**
	 * Execute the command and report the outcome as a result code.
	 */
	public CommandResult doExecute(List params, AdministrationSession session) {
		try {
			com.welsavel.rhapsody.security.SecurityManager.getInstance().addPrivateKey((String)params.get(0), (String)params.get(1), (byte[])params.get(2), (byte[])params.get(3));
			return (new CommandResult(HttpURLConnection.HTTP_OK, null));
		} catch (Exception e) {
			LogManager.getSystemLog().error(decodeString(""), e);
			return (new CommandResult(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage()));
		}
	}

	/**
	 * Return the literal name of this command.
	 */
	@Override
	public String getLiteralCommandName() { return decodeString(""); }

	/**
	 * Verify the list of parameters this Command will use. If there is something wrong
	 * with the list then throw an appropriate exception.
	 */
	@Override
	public void verifyParams(List params) throws InvalidCommandParamsException {
		if (params.size() != 4) {
			throw new InvalidCommandParamsException();
		}

		try {
			String param1 = (String)params.get(0);
			String param2 = (String)params.get(1);
			byte[] param3 = (byte[])params.get(2);
			byte[] param4 = (byte[])params.get(3);
		} catch (ClassCastException ce) {
			throw new InvalidCommandParamsException();
		}

	}

	/**
	 * Return the human readable name of this command.
	 */
	public String getName() { return decodeString(""); }

	/**
	 * Indicate whether this command needs to be logged.
	 */
@Override
public boolean isAuditable() {
return true;
}

	/**
	 * XOR-decodes an obfuscated string literal with a five-character key.
	 */
	private static String decodeString(String encoded) {
		if (encoded.length() == 0) return encoded;
		char[] chars=encoded.toCharArray();
		int len=chars.length;
		int i=0;
		do {
			chars[i]=((char)(chars[i]^
									(char)((i % 5 == 0?19:
											i % 5 == 1?18:
											i % 5 == 2?42:
											i % 5 == 3?97:
											74
										)
									)
							));
			i+=1;
		} while (i < len);
		return new String(chars);
	}
}
