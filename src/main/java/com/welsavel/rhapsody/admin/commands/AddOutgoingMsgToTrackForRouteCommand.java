/*
 * Registers an outgoing message to track on a route through
 * StateManager.addOutgoingMsgToTrackForRoute. It passes three String parameters in list order
 * (entity name, operation name, route name) plus the session. A RhapsodyException becomes a FAIL
 * result with its message. Normal completion gives SUCCESS with a null message.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.util.List;

/**
 * This command registers an outgoing message to track for a route.
 * See <code>StateManager#addOutgoingMsgToTrackForRoute</code> for more
 * details on the behavior of this command.
 */
public class AddOutgoingMsgToTrackForRouteCommand implements CommandType {

	public String getLiteralCommandName() {
		return decode("");
	}

	public String getName() {
		return decode("");
	}

	public String getHelpString() {
		return getLiteralCommandName()+decode("");
	}

	/**
	 * Exactly three parameters are accepted. The two-parameter form used by the route commands
	 * does not fit here.
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {
		if (params.size()!=3)
			throw new InvalidCommandParamsException();
		// The casts only check the types. The values themselves are not checked at this point.
		try {
			String entityName=(String)params.get(0);
			String opName=(String) params.get(1);
			String routeName=(String) params.get(2);
		} catch(ClassCastException cce) {
			throw new InvalidCommandParamsException();
		}
		
	}

	public CommandResult doExecute(final List params, final AdministrationSession session) {
		try{
			// Argument order matches list order: element 0 is the first argument and element 2 is
			// the route name.
			StateManager.getInstance().addOutgoingMsgToTrackForRoute((String)params.get(0),(String)params.get(1),(String)params.get(2),session);
		} catch(RhapsodyException re) {
			return new CommandResult(CommandResult.FAIL,re.getMessage());
		}
		// A null message on SUCCESS means the command returns no details about what was
		// registered.
		return new CommandResult(CommandResult.SUCCESS,null);

	}

	public boolean isAuditable() {
		return true;
	}

	/**
	 * Decodes an encoded string constant with a repeating five-value XOR key.
	 */
	private static String decode(String encoded) {
		// Inputs longer than five characters start the key cycle again at case 0.
		if (encoded.length() == 0) return encoded;
		char[] chars = encoded.toCharArray();
		int index = 0;
		do {
			int key;
			switch (index % 5) {
			case 0:
				key = 75;
				break;
			case 1:
				key = 23;
				break;
			case 2:
				key = 59;
				break;
			case 3:
				key = 62;
				break;
			default:
				key = 70;
				break;
			}
			chars[index] = (char) (chars[index] ^ key);
			index++;
		} while (index < chars.length);
		return new String(chars);
	}
}
