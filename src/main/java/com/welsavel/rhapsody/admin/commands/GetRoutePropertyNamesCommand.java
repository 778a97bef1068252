/*
 * Lists the property names defined for one route by asking the StateManager singleton with a
 * single route id. verifyParams demands exactly one parameter that casts to String. doExecute
 * reads that element and returns the names in a SUCCESS CommandResult, or returns a FAIL result
 * holding the exception message when the lookup throws.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class GetRoutePropertyNamesCommand implements CommandType {
   public String getName() {
      return decode("");
   }

   public String getHelpString() {
      // The help text is the literal command name followed by a fixed suffix.
      return this.getLiteralCommandName() + decode("");
   }

   public String getLiteralCommandName() {
      return decode("");
   }

   public CommandResult doExecute(List params, AdministrationSession session) {
      try {
         // The route id is cast inside the try, so a ClassCastException or an empty list also ends
         // in a FAIL result rather than escaping.
         return new CommandResult(CommandResult.SUCCESS, StateManager.getInstance().getRoutePropertyNames((String)params.get(0)));
      } catch (Exception e) {
         return new CommandResult(CommandResult.FAIL, decode("") + e.getMessage() + decode(""));
      }
   }

   public void verifyParams(List params) throws InvalidCommandParamsException {
      if (params.size() != 1) {
         throw new InvalidCommandParamsException();
      } else {
         String routeId;
         try {
            // A ClassCastException here becomes InvalidCommandParamsException; a null element
            // still passes.
            routeId = (String)params.get(0);
         } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
         }
      }
   }

   public boolean isAuditable() {
      return false;
   }

   // XOR-decodes an obfuscated string literal with a five-value rotating key.
   private static String decode(String encoded) {
      // An empty input must return here, since the do-while below touches chars[0] before it
      // checks the length.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 43;
               break;
            case 1:
               key = 25;
               break;
            case 2:
               key = 81;
               break;
            case 3:
               key = 102;
               break;
            default:
               key = 29;
               break;
         }
         // Applying the same key to a character twice restores it, because XOR with a fixed value
         // undoes itself.
         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while (i < chars.length);
      return new String(chars);
   }
}
