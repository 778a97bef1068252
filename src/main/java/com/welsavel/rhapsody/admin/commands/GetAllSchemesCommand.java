package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfigurationManager;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.SchemeConfigurationSerializer;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.SchemeSerializationException;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.XMLSchemeConfigurationSerializer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;

/**
 * Command for retrieving all scheme configurations
 *
 */
public class GetAllSchemesCommand implements CommandType
{

    private final SchemeConfigurationManager configurationManager;

    /**
     * Create a new command with the default SchemeConfigurationManager instance
     */
    public GetAllSchemesCommand()
    {
        this(null);
    }

    /**
     * Create a new command with the given SchemeConfigurationManager instance
     *
     * @param configurationManager The SchemeConfigurationManager that manages scheme configurations
     */
    public GetAllSchemesCommand(SchemeConfigurationManager configurationManager)
    {
        // use default instance if parameter is null
        this.configurationManager = configurationManager == null ? SchemeConfigurationManager.getInstance()
                : configurationManager;
    }

    public String getHelpString()
    {
        return getLiteralCommandName();
    }

    /**
     * Implemen the actual execution work for the command
     *
     * @param params not used
     * @param session not used
     *
     * @return the result of the query
     */
    public CommandResult doExecute(List params, AdministrationSession session)
    {
        try
        {
            final List configurations = configurationManager.getAllSchemeConfigurations();
            final SchemeConfigurationSerializer serializer = new XMLSchemeConfigurationSerializer();
            final ByteArrayOutputStream out = new ByteArrayOutputStream();

            serializer.serializeAll(configurations, out);

            out.close();

            final byte[] contents = out.toByteArray();

            return new CommandResult(CommandResult.SUCCESS, new String(contents, decode("")));
        }
        catch (IOException e)
        {
            configurationManager.getLog().warn(decode(""), e);
            return new CommandResult(CommandResult.FAIL, decode("") + e.getMessage());
        }
        catch (SchemeSerializationException e)
        {
            configurationManager.getLog().warn(decode(""), e);
            return new CommandResult(CommandResult.FAIL, decode("") + e.getMessage());
        }
    }

    public void verifyParams(List params) throws InvalidCommandParamsException
    {
        if (!params.isEmpty())
            throw new InvalidCommandParamsException();
    }

    public String getLiteralCommandName()
    {
        return decode("");
    }

    /**
     * Get the name of this command
     * @return The command name. Will not be null.
     */
    public String getName()
    {
        return decode("");
    }

    /**
     * Testis indicate if the command should be audited.
     * @return boolean True if the command should be audited. False otherwise.
     */
    public boolean isAuditable()
    {
        return false;
    }

    // XOR-decodes an obfuscated string literal with a rotating five-value key
    private static String decode(String encoded)
    {
        if (encoded.length() == 0) return encoded;
        char[] chars = encoded.toCharArray();
        int length = chars.length;
        int index = 0;
        int checkEnd;
        if (length <= 1)
        {
            checkEnd = 0;
        }
        else
        {
            checkEnd = 1;
        }
        while (true)
        {
            if (checkEnd != 0)
            {
                if (index >= length)
                {
                    return new String(chars);
                }
                checkEnd = 0;
                continue;
            }
            char[] buffer = chars;
            int position = index;
            while (true)
            {
                char current = buffer[position];
                int key;
                switch (index % 5)
                {
                    case 0:
                        key = 17;
                        break;
                    case 1:
                        key = 38;
                        break;
                    case 2:
                        key = 115;
                        break;
                    case 3:
                        key = 94;
                        break;
                    default:
                        key = 97;
                        break;
                }
                buffer[position] = (char) (current ^ key);
                index++;
                if (length != 0)
                {
                    checkEnd = 1;
                    break;
                }
                buffer = chars;
                position = length;
            }
        }
    }
}
