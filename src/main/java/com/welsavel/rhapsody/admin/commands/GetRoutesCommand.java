/*
 * Returns the identifiers of the routes known to the StateManager singleton. The command takes no
 * parameters, and doExecute returns SUCCESS with whatever getRouteIDs yields.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class GetRoutesCommand implements CommandType {
   public CommandResult doExecute(List params, AdministrationSession session) {
      // There is no try block here, so an exception from StateManager reaches the caller instead
      // of becoming a FAIL result as in the sibling commands.
      return new CommandResult(CommandResult.SUCCESS, StateManager.getInstance().getRouteIDs());
   }

   public String getName() {
      return decode("");
   }

   public void verifyParams(List params) throws InvalidCommandParamsException {
      // Any argument is rejected; the route list is never filtered.
      if (params.size() != 0) {
         throw new InvalidCommandParamsException();
      }
   }

   public String getHelpString() {
      // Help is just the command name because the command takes no arguments.
      return this.getLiteralCommandName();
   }

   public String getLiteralCommandName() {
      return decode("");
   }

   public boolean isAuditable() {
      return false;
   }

   // XOR-decodes an obfuscated string literal with a five-value rotating key.
   private static String decode(String encoded) {
      // Returns early on empty input because the do-while below would index chars[0] of an empty
      // array.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 103;
               break;
            case 1:
               key = 41;
               break;
            case 2:
               key = 55;
               break;
            case 3:
               key = 74;
               break;
            default:
               key = 27;
               break;
         }
         // The key cycles with i % 5; for example, index 5 reuses the first key.
         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while (i < chars.length);
      return new String(chars);
   }
}
