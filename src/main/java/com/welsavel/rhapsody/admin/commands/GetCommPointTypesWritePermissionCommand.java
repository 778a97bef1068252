package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

/**
 * Checks whether the client identified by the passed session has permission
 * to write communication point types; returns null if so, otherwise a message.
 */
public class GetCommPointTypesWritePermissionCommand extends AbstractCommandBase {

	public GetCommPointTypesWritePermissionCommand() {
		super();
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.AbstractCommandBase#execute(java.util.List, com.welsavel.rhapsody.admin.AdministrationSession)
	 */
	public Object execute(List params, AdministrationSession clientSession) {
        return StateManager.getInstance().getCommPointTypesPermission(clientSession)?null:decode("");
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#verifyParams(java.util.List)
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {		
		if (params.size() != 0) {
			throw new InvalidCommandParamsException();
		}
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#getLiteralCommandName()
	 */
	public String getLiteralCommandName() {
		return decode("");
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#getName()
	 */
	public String getName() {
		return decode("");
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#getHelpString()
	 */
	public String getHelpString() {
		return getLiteralCommandName();
	}

	/* (non-Javadoc)
	 * @see com.welsavel.rhapsody.admin.CommandType#isAuditable()
	 */
	public boolean isAuditable() {
		return true;
	}

	/**
	 * Decodes an obfuscated string by XOR-ing each character with a repeating five-value key.
	 */
	private static String decode(String s) {
		if (s.length() == 0) return s;
		char[] chars = s.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
			case 0:
				key = 61;
				break;
			case 1:
				key = 42;
				break;
			case 2:
				key = 91;
				break;
			case 3:
				key = 65;
				break;
			default:
				key = 94;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
