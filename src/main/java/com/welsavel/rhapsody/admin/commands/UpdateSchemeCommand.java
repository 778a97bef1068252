/*
 * Admin command that replaces the message-tracking scheme configuration. It takes one parameter,
 * an XML string, and converts it to bytes using a decoded charset name. It deserializes the bytes
 * with XMLSchemeConfigurationSerializer and passes the result, with the admin session, to
 * setSchemeConfiguration on the held manager. Serialization, encoding and I/O failures become HTTP
 * 400 with a decoded prefix plus the exception message. Success is HTTP 200 with no body.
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
import java.util.List;

public class UpdateSchemeCommand implements CommandType {

    /**
     * Target of every update; it is set once in the constructor.
     */
    private final SchemeConfigurationManager manager;

    public UpdateSchemeCommand() {
        // Passes null so the other constructor chooses the default manager.
        this(null);
    }

    public UpdateSchemeCommand(SchemeConfigurationManager configMgr) {
        // A null argument is replaced by the SchemeConfigurationManager singleton only when
        // DeleteTrackCommand.abortLoops is false at construction. Otherwise the field stays null.
        if (configMgr == null) {
            SchemeConfigurationManager defaultMgr = SchemeConfigurationManager.getInstance();
            if (!DeleteTrackCommand.abortLoops) configMgr = defaultMgr;
        }
        manager = configMgr;
    }

    public void verifyParams(List params)
    throws InvalidCommandParamsException {
        // Only the count is checked here; the String cast happens in doExecute.
        if (params.size() != 1) {
            throw new InvalidCommandParamsException();
        }
    }//end verifyParams

    public CommandResult doExecute(List params, AdministrationSession admin) {
        try {
            final SchemeConfigurationSerializer s = new XMLSchemeConfigurationSerializer();
            final String xmlString = (String) params.get(0);
            // getBytes with a named charset throws UnsupportedEncodingException when the name is
            // not supported, and that exception is handled below.
            final byte[] dataBytes = xmlString.getBytes(decodeString(""));
            final ByteArrayInputStream buf = new ByteArrayInputStream(dataBytes);
            // The whole configuration is read from memory first. The manager is changed only if
            // deserialize returns normally.
            final SchemeConfiguration schemeConfig = s.deserialize(buf);
            manager.setSchemeConfiguration(schemeConfig, admin);
        } catch (SchemeSerializationException e) {
            return new CommandResult(java.net.HttpURLConnection.HTTP_BAD_REQUEST,
                decodeString("") + e.getMessage());
        } catch (UnsupportedEncodingException e) {
            return new CommandResult(java.net.HttpURLConnection.HTTP_BAD_REQUEST,
                decodeString("") + e.getMessage());
        } catch (IOException e) {
            return new CommandResult(java.net.HttpURLConnection.HTTP_BAD_REQUEST,
                decodeString("") + e.getMessage());
        }
        return new CommandResult(java.net.HttpURLConnection.HTTP_OK, null);
    }//end doExecute

    public String getLiteralCommandName() {
        return decodeString("");
    }//end getLiteralCommandName

    public String getName() {
        return decodeString("");
    }//end getName

    public String getHelpString() {
        return getLiteralCommandName() + decodeString("");
    }//end getHelpString

    public boolean isAuditable() {
        return true;
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
//	Private Methods
////////////////////////////////////////////////////////////////////////////////////////////////////
    private static String decodeString(String dataString) {
        // Copies the input and XORs each character with one of this class's five keys, chosen by
        // index mod 5. The result has the same length as the input.
        if (dataString.length() == 0) return dataString;
        char[] dataArray = dataString.toCharArray();
        final int dataLen = dataArray.length;
        boolean skipMod = false;

        if (dataLen > 1) skipMod = true;

        int i = 0;
        while (true) {
            if (skipMod) {
                if (i >= dataLen) {
                    return new String(dataArray);
                }
                skipMod = false;
            } else {
                int modResult = i % 5;
                int localXor;

                if (modResult == 0) {
                    localXor = 58;
                } else if (modResult == 1) {
                    localXor = 12;
                } else if (modResult == 2) {
                    localXor = 96;
                } else if (modResult == 3) {
                    localXor = 40;
                } else {
                    localXor = 63;
                }

                int sourceChar = dataArray[i];
                sourceChar ^= localXor;
                dataArray[i++] = (char)sourceChar;
                if (dataLen != 0) skipMod = true;
            }
        }
    }

}//end UpdateSchemeCommand
