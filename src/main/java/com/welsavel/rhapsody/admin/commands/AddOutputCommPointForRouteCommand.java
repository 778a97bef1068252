package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * This class includes methods that must be implemented when using the Command pattern.
 */
public class AddOutputCommPointForRouteCommand extends AbstractCommandBase {

	/**
	 * Execute the command.
	 */
	@Override
	public Object execute(List params, AdministrationSession session) {
		return StateManager.getInstance().addOutputCommPointForRoute((String)params.get(1), (String)params.get(0), session);
	}

	/**
	 * Verify the list of parameters this Command will use. If there is something wrong
	 * with the list then throw an appropriate exception.
	 */
	@Override
	public void verifyParams(List params) throws InvalidCommandParamsException {
		if (params.size() != 2)
		{
			throw new InvalidCommandParamsException();
		}
		try {
			String param1 = (String)params.get(0);
			String param2 = (String)params.get(1);
		} catch (ClassCastException ce) {
			throw new InvalidCommandParamsException();
		}
	}

	/**
	 * Return the literal name of this command.
	 */
	@Override
	public String getLiteralCommandName() { return decodeString(""); }

	/**
	 * Return the human readable name of this command.
	 */
	@Override
	public String getName() {
		return decodeString("");
	}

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
									(char)((i % 5 == 0?104:
											i % 5 == 1?43:
											i % 5 == 2?28:
											i % 5 == 3?110:
											78
										)
									)
							));
			i+=1;
		} while (i < len);
		return new String(chars);
	}
}
