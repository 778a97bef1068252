/*
 * Takes one string parameter holding a serialized scheme configuration, turns it into bytes,
 * parses it with the XML serializer and registers the result with a scheme configuration manager.
 * The manager is fixed at construction: the one passed in, or the shared instance when none is
 * given. Success returns an HTTP 200 result. Serialization, encoding and I/O failures are logged
 * as warnings through the manager's log and returned as HTTP 400 with the exception message.
 * verifyParams checks only the parameter count, and doExecute reads index 0 without its own check,
 * so verification is expected to run first.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfiguration;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfigurationManager;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.SchemeConfigurationSerializer;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.SchemeSerializationException;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.XMLSchemeConfigurationSerializer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.util.List;

public class AddSchemeCommand implements CommandType {
	
	/**
	 * Never null once constructed, because both constructors end in the second one, which
	 * substitutes the shared instance for null.
	 */
	private final SchemeConfigurationManager schemeConfigurationManager;

	public AddSchemeCommand() {
		// Passing null makes the other constructor fall back to
		// SchemeConfigurationManager.getInstance().
		this(null);
	}
	
	public AddSchemeCommand(SchemeConfigurationManager schemeConfigurationManager) {
		if (schemeConfigurationManager == null) {
			this.schemeConfigurationManager = SchemeConfigurationManager.getInstance();
		} else {
			this.schemeConfigurationManager = schemeConfigurationManager;
		}
		
	}

	public void verifyParams(List params) throws InvalidCommandParamsException {
		// Only the count is checked here; the element is cast to String later, in doExecute.
		if (params.size() != 1) {
			throw new InvalidCommandParamsException();
		}
	}

	public CommandResult doExecute(List params, AdministrationSession session) {
        // Declared outside the try so that the catch blocks can include the raw input text in
        // their warnings.
        String tmp = null;
		try {
			SchemeConfigurationSerializer serializer = new XMLSchemeConfigurationSerializer();
			tmp = (String)params.get(0);
			// The conversion uses a named charset. An unknown name raises
			// UnsupportedEncodingException, which is handled below.
			byte[] schemeData = tmp.getBytes(decodeString(""));
			SchemeConfiguration scheme = serializer.deserialize(new ByteArrayInputStream(schemeData));
			// Reached only after deserialize succeeds, so a scheme that fails to parse is never
			// added.
			schemeConfigurationManager.addSchemeConfiguration(scheme);
			return (new CommandResult(HttpURLConnection.HTTP_OK, null));
		} catch (SchemeSerializationException e) {
			schemeConfigurationManager.getLog().warn(decodeString("") + tmp + decodeString(""), e);
			return (new CommandResult(HttpURLConnection.HTTP_BAD_REQUEST, decodeString("") + e.getMessage()));
		} catch (UnsupportedEncodingException e) {
			schemeConfigurationManager.getLog().warn(decodeString("") + tmp + decodeString(""), e);
			return (new CommandResult(HttpURLConnection.HTTP_BAD_REQUEST, decodeString("") + e.getMessage()));
		} catch (IOException e) {
			schemeConfigurationManager.getLog().warn(decodeString("") + tmp + decodeString(""), e);
			return (new CommandResult(HttpURLConnection.HTTP_BAD_REQUEST, decodeString("") + e.getMessage()));
		}
	}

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
		// Returns empty input unchanged, since the do-while below would otherwise index chars[0]
		// of an empty array.
		if (encoded.length() == 0) return encoded;
		char[] chars=encoded.toCharArray();
		int len=chars.length;
		int i=0;
		do {
			// Each char is XORed with one of five key values picked by i % 5, so the key repeats
			// every five characters; index 7 gives remainder 2 and uses 40. XOR is its own
			// inverse, so applying this twice restores the input.
			chars[i]=((char)(chars[i]^
									(char)((i % 5 == 0?57:
											i % 5 == 1?45:
											i % 5 == 2?40:
											i % 5 == 3?34:
											104
										)
									)
							));
			i+=1;
		} while (i < len);
		return new String(chars);
	}
}
