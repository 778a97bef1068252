/*
 * Releases one or more changed messages through the PersistenceManager singleton, one list element
 * at a time. verifyParams requires each checked element to be a Message, and doExecute casts each
 * one in order. Both loops stop after the current element once DeleteTrackCommand.abortLoops is
 * set. Any exception during release is logged to the system log and reported as a FAIL result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.PersistenceManager;

import java.util.List;

public class ReleaseChangedMessageCommand implements CommandType {
	private static final String NAME = decode("");
	private static final String LITERAL_NAME = decode("");

	public void verifyParams(List l) throws InvalidCommandParamsException {
		// An empty list is rejected, and the instanceof test also rejects null elements.
		if (l.size() < 1)
			throw new InvalidCommandParamsException();
		for (int i = 0; i < l.size(); i++) {
			if (!(l.get(i) instanceof Message)) {
				throw new InvalidCommandParamsException();
			}
			// With the flag set, only the first element is checked, so later elements go
			// unverified.
			if (DeleteTrackCommand.abortLoops)
				break;
		}
	}

	public CommandResult doExecute(List l, AdministrationSession session) {
		try {
			// Elements released before an exception are not revisited, and the remaining ones are
			// skipped.
			for (int i = 0; i < l.size(); i++) {
				PersistenceManager.getInstance().releaseChangedMessage((Message) l.get(i)); 
				if (DeleteTrackCommand.abortLoops)
					break;
		    }
		} catch (Exception e) {
			LogManager.getSystemLog().error(decode(""), e); 
			// The failure text wraps the exception message between two decoded fragments.
			return new CommandResult(CommandResult.FAIL, decode("") + e.getMessage() + decode(""));
		}
		return new CommandResult(CommandResult.SUCCESS, null);
	}

	public String getLiteralCommandName() {
		return LITERAL_NAME;
	}

	public String getName() {
		return NAME;
	}

	public String getHelpString() {
		return getLiteralCommandName() + decode("");
	}

	public boolean isAuditable() {
		return true;
	}

	// Decodes an obfuscated string literal with a repeating five-value XOR key.
	private static String decode(String s) {
		char[] chars = s.toCharArray();
		for (int i = 0; i < chars.length; i++) {
			int key;
			switch (i % 5) {
			case 0:
				key = 98;
				break;
			case 1:
				key = 119;
				break;
			case 2:
				key = 81;
				break;
			case 3:
				key = 120;
				break;
			default:
				key = 27;
				break;
			}
			chars[i] = (char) (chars[i] ^ key);
		}
		return new String(chars);
	}
}
