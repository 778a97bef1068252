/*
 * Removes a tracked response message type from a track for a comm point through the StateManager
 * singleton, and reports the outcome as a CommandResult instead of throwing. verifyParams requires
 * exactly three String parameters, in the order track, comm point, message type. doExecute relies
 * on that check having run, because it casts the elements without testing them. A
 * RhapsodyException from the state change becomes a FAIL result that carries its message, and
 * names and help text pass through decodeString.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.RhapsodyException;

import java.util.List;

public class RemoveResponseMsgToTrackForRouteCommand implements CommandType
{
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

   public void verifyParams(List params) throws InvalidCommandParamsException
   {
      // Any count other than three, including an empty list, is rejected before the casts are
      // tried.
      if (params.size() != 3)
      {
         throw new InvalidCommandParamsException();
      }
      try
      {
         // These casts only provoke ClassCastException for a non-String element. A null element
         // casts without error and passes.
         String trackName = (String) params.get(0);
         String commPointName = (String) params.get(1);
         String msgType = (String) params.get(2);
      }
      catch (ClassCastException e)
      {
         throw new InvalidCommandParamsException();
      }
   }

   public CommandResult doExecute(List params, AdministrationSession session)
   {
      try
      {
         // The three list elements are passed in list order, followed by the session.
         StateManager.getInstance().removeResponseMsgToTrackForRoute
         (
            (String) params.get(0),
            (String) params.get(1),
            (String) params.get(2),
            session
         );
         // A success result carries no message text.
         return new CommandResult(CommandResult.SUCCESS, null);
      }
      catch (RhapsodyException e)
      {
         // The exception's message becomes the failure text of the result.
         return new CommandResult(CommandResult.FAIL, e.getMessage());
      }
   }

   public boolean isAuditable()
   {
      return (true);
   }

   /**
    * Same scheme as the other commands, with its own key table: each character is XORed with the
    * key at slot index modulo 5, and every index is changed once. An empty string returns
    * immediately.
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
                 switch (counter % 5) {case 0: s = 70;
 break; case 1: s = 102;
 break; case 2: s = 63;
 break; case 3: s = 48;
 break; default: s = 43;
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
