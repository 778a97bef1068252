/*
 * Deletes a named message-tracking scheme configuration through a SchemeConfigurationManager and
 * wraps the outcome in a CommandResult. The manager is either passed to the one-argument
 * constructor or, when null is passed, taken from the manager's singleton; doExecute then uses
 * that field for every call. verifyParams checks only that exactly one parameter is present, so
 * the String cast happens in doExecute. A SchemeSerializationException becomes a FAIL result whose
 * text is a decoded prefix followed by the exception message.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.messagetracking.scheme.SchemeConfigurationManager;
import com.welsavel.rhapsody.messagetracking.scheme.serializer.SchemeSerializationException;

import java.util.List;

public class RemoveSchemeCommand implements CommandType
{
   /**
    * Holds the manager that doExecute calls. It is chosen once, in the constructor.
    */
   private SchemeConfigurationManager configManager;

   public RemoveSchemeCommand()
   {
      // Delegates with null so that the singleton branch below is taken.
      this(null);
   }

   public RemoveSchemeCommand(SchemeConfigurationManager configManager)
   {
      if (configManager == null)
      {
         this.configManager = SchemeConfigurationManager.getInstance();
         // When DeleteTrackCommand.abortLoops is clear, the constructor stops here and keeps the
         // singleton. When it is set, control falls through and the next line stores the argument
         // as given.
         if (!DeleteTrackCommand.abortLoops)
         {
            return;
         }
      }
      this.configManager = configManager;
   }

   public void verifyParams(List params) throws InvalidCommandParamsException
   {
      // Only the count is checked here, not the element's type.
      if (params.size() != 1)
      {
         throw new InvalidCommandParamsException();
      }
   }

   public CommandResult doExecute(List params, AdministrationSession session)
   {
      try
      {
         // A non-String element throws ClassCastException here, and that exception leaves the
         // method, since only SchemeSerializationException is caught.
         String schemeName = (String)params.get(0);
         configManager.removeSchemeConfiguration(schemeName, session);
         return new CommandResult(CommandResult.SUCCESS, null);
      }
      catch (SchemeSerializationException e)
      {
         // The failure text is the decoded prefix joined directly to the exception message, with
         // nothing inserted between them.
         return new CommandResult(CommandResult.FAIL, new StringBuffer().append(decodeString("")).append(e.getMessage()).toString());
      }
   }

   public String getLiteralCommandName()
   {
      return (decodeString(""));
   }

   public String getName()
   {
      return (decodeString(""));
   }

   public String getHelpString()
   {
      StringBuffer buff = new StringBuffer();
      buff.append(getLiteralCommandName());
      buff.append(decodeString(""));
      return buff.toString();
   }

   public boolean isAuditable()
   {
      return (true);
   }

   /**
    * XORs each character with the key at slot index modulo 5 and changes every index once. Empty
    * input returns unchanged.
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
                 switch (counter % 5) {case 0: s = 21;
 break; case 1: s = 3;
 break; case 2: s = 127;
 break; case 3: s = 15;
 break; default: s = 108;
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
