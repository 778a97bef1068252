package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.js.JavaScriptCode;
import com.welsavel.rhapsody.js.ScriptException;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.persistence.Message;

import java.io.IOException;

import org.mozilla.javascript.Context;

/**
 * A Selector filters messages based on selector code to be evaluated in a JavaScript context.  Any messages with a
 * selector which being evaluated will match will pass the selector and are considered as a match.  The result of the
 * selector code is coerced into a boolean:
 * <ul>
 * <li>a Boolean is taken as it is</li>
 * <li>a Number matches if it is not zero</li>
 * <li>a String matches if it is not empty</li>
 * <li>any other result, or a failing script, does not match</li>
 * </ul>
 */
public class Selector
{
    /** The script compiled using the rhino jscompiler */
    private JavaScriptCode script;

    /**
     * Creates a Selector with the specified script code
     *
     * @param selectorCode The selector script code.
     * @param scriptName   The name to give the script if one fails.
     * @throws InvalidSelectorException Thrown if the script code did not compile.
     */
    public Selector(String selectorCode, String scriptName)
        throws InvalidSelectorException
    {
        try
        {
            script = new JavaScriptCode(scriptName, selectorCode);
        }
        catch (ScriptException e)
        {
            throw new InvalidSelectorException(e.getMessage());
        }
        catch (IOException e)
        {
            throw new InvalidSelectorException(textOf(""), e);
        }
    }

    /**
     * Checks a message to see if it matches the selector returning true if it does or false otherwise
     *
     * @param input The message to process.
     * @return Wether the message matches the script.
     */
    public boolean selects(Message input, String filterID)
    {
        boolean result = StateManager.flowControl != 0;
        boolean isMatch = false;

        Context.enter();
        try
        {
            Object scriptResult = script.run(input);

            if (scriptResult instanceof Boolean)
            {
                isMatch = ((Boolean) scriptResult).booleanValue();
                
                if (!result)
                    return isMatch;
            }
            if (scriptResult instanceof Number)
            {
                isMatch = ((Number) scriptResult).intValue() != 0;
                
                if (!result)
                    return isMatch;
            }
            if (scriptResult instanceof String)
            {
                isMatch = ((String) scriptResult).length() != 0;

            }
        }
        catch (Exception e)
        {
            String routeID = input.getRoute();
            
            // Log the exception to the system log at error level.
            LogManager.getSystemLog().error(
                textOf("") + 
                StateManager.getInstance().getRouteUserName(routeID) +
                    textOf("") +
                    StateManager.getInstance().getFilterUserName(filterID) + textOf(""), e);
            isMatch = false;
        }
        finally
        {
            Context.exit();
        }

        return isMatch;
    }
    private static String textOf(String x)
    {
        if (x.length() == 0) return x;
        char a[] = x.toCharArray();
        int d = a.length;
        boolean e = d > 1;
        int c = 0;
        do
        {
            if (e)
            {
                if (c >= d)
                {
                    return new String(a);
                }
                e = false;
            }
            else
            {
                a[c] ^= (c % 5 == 0 ? 0x71 : (c % 5 == 1 ? 0x60 : (c % 5 == 2 ? 0x5e : (c % 5 == 3 ? 0x09 : 0x64))));
                c++;
                if (d != 0)
                {
                    e = true;
                }
            }
        } while (true);
    }
}
