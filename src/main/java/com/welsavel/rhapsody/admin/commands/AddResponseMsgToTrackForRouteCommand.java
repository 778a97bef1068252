package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.net.HttpURLConnection;
import java.util.List;

/**
 * This class includes methods that must be implemented when using the Command pattern.
 */
public class AddResponseMsgToTrackForRouteCommand implements CommandType {

	/**
	 * Return the literal name of this command.
	 */
	public String getLiteralCommandName() { return decodeString(""); }

	/**
	 * Return the human readable name of this command.
	 */
	public String getName() {
		return decodeString("");
	}

	/**
	 * Return the help string for this command.
	 */
	public String getHelpString() {
		StringBuilder sb = new StringBuilder();
		sb.append(getLiteralCommandName());
		sb.append(decodeString(""));
		return sb.toString();
	}

	/**
	 * Verify the list of parameters this Command will use. If there is something wrong
	 * with the list then throw an appropriate exception.
	 */
	public void verifyParams(List params) throws InvalidCommandParamsException {
if (params.size() != 5 &&
	params.size() != 4)
{
			throw new InvalidCommandParamsException();
		}
try {
			String routeData = (String)params.get(0);
			String trackName= (String)params.get(1);
			String input = (String)params.get(2);
			String response = (String)params.get(3);
			if (params.size() == 5){
				String responseFilterName = (String)params.get(4);
			}
		} catch (ClassCastException ce) {
			throw new InvalidCommandParamsException();
		}
	}

	/**
	 * Execute the command and report the outcome as a result code.
	 */
	public CommandResult doExecute(List params, AdministrationSession session) {
		try {
			if(params.size() == 5)
			{
				StateManager.getInstance().addResponseMsgToTrackForRoute((String)params.get(0), (String)params.get(1), (String)params.get(2), (String)params.get(3), (String)params.get(4), session);
				if(DeleteTrackCommand.abortLoops){
					StateManager.getInstance().addResponseMsgToTrackForRoute((String)params.get(0), (String)params.get(1), (String)params.get(2), (String)params.get(3), null, session);
				}

			} else{
				StateManager.getInstance().addResponseMsgToTrackForRoute((String)params.get(0), (String)params.get(1), (String)params.get(2), (String)params.get(3), null, session);
			
			}

			return (new CommandResult(HttpURLConnection.HTTP_OK, null));
		} catch (RhapsodyException e) {
			return (new CommandResult(HttpURLConnection.HTTP_BAD_REQUEST, e.getMessage()));
		}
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
									(char)((i % 5 == 0?5:
											i % 5 == 1?87:
											i % 5 == 2?106:
											i % 5 == 3?110:
											107
										)
									)
							));
			i+=1;
		} while (i < len);
		return new String(chars);
	}
}
