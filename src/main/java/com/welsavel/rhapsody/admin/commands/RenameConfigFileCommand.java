/*
 * Renames a configuration file through the StateManager singleton and turns the returned error
 * text into one of three result states. verifyParams requires two String parameters, file type
 * then alias, and doExecute passes them in that order together with the session. A null message
 * means success, a message ending with a decoded suffix means success with a warning, and any
 * other message means failure. In every case the message travels in the result.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class RenameConfigFileCommand implements CommandType
{
   public String getHelpString()
   {
      StringBuffer buff = new StringBuffer();
      buff.append(getLiteralCommandName());
      buff.append(decodeString(""));
      return buff.toString();
   }

   public CommandResult doExecute(List params, AdministrationSession session)
   {
      // StateManager reports problems through the returned string, not through an exception.
      String errorMsg = StateManager.getInstance().renameConfigFile((String) params.get(0), (String) params.get(1), session);

      // Null has to be tested first, because calling endsWith on null would throw
      // NullPointerException.
      if (errorMsg == null)
      {
         return new CommandResult(CommandResult.SUCCESS, errorMsg); // command success
      }
      else if (errorMsg.endsWith(decodeString("")))
      {
         // Reached when the message ends with the decoded suffix. The text is still returned so
         // the warning reaches the caller.
         return new CommandResult(CommandResult.SUCCESS_WARN, errorMsg);
      }
      else
      {
         // Any other non-null message is treated as a hard failure.
         return new CommandResult(CommandResult.FAIL, errorMsg);
      }
   }

   public String getLiteralCommandName()
   {
      return (decodeString(""));
   }

   public void verifyParams(List params) throws InvalidCommandParamsException
   {
      // Exactly two elements are required; no other count passes.
      if (params.size() != 2)
      {
         throw new InvalidCommandParamsException();
      }

      try
      {
         // These casts only test the types: a non-String raises ClassCastException, while a null
         // element passes.
         String configFileType = (String) params.get(0);
         String configFileAlias = (String) params.get(1);
      }
      catch (ClassCastException e)
      {
         throw new InvalidCommandParamsException();
      }
   }

   public String getName()
   {
      return (decodeString(""));
   }

   public boolean isAuditable()
   {
      return (true);
   }

   /**
    * XORs each character with the key at slot index modulo 5 and changes every index once. Empty
    * input returns immediately.
    */
   private static String decodeString(String string)
   {
      if (string.length() == 0) return string;
      char[] ca = string.toCharArray();
      int n = ca.length;
      int counter = 0;
      boolean skipFlag = (n > 1);
      do
      {
         if (skipFlag) { if (counter >= n) break; skipFlag = false; }
         else
         {
            char[] cin = ca; int i = counter;
            do { int x = cin[i];
                 int s;
                 switch (counter % 5) {case 0: s = 51;
 break; case 1: s = 116;
 break; case 2: s = 107;
 break; case 3: s = 63;
 break; default: s = 69;
            }
                 cin[i] = (char) (x ^ s);
                 counter++;
            if (n != 0) {skipFlag = true; break;} cin = ca;
                 i = n;
            }
            while (true);
         }
      }
      while (true);
      return(new String(ca));
   }
}
