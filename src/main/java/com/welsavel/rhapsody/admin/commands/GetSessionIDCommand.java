/*
 * Reports the identifier of the administration session that issued the command. It takes no
 * parameters and uses no singleton; the answer comes straight from the AdministrationSession
 * passed to doExecute.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

public class GetSessionIDCommand implements CommandType {
   public String getHelpString() {
      // Help is only the command name because there are no arguments to describe.
      return this.getLiteralCommandName();
   }

   public boolean isAuditable() {
      return false;
   }

   public String getName() {
      return decode("");
   }

   public String getLiteralCommandName() {
      return decode("");
   }

   public void verifyParams(List params) throws InvalidCommandParamsException {
      // Any argument is rejected, since the session is the only input.
      if (params.size() != 0) {
         throw new InvalidCommandParamsException();
      }
   }

   public CommandResult doExecute(List params, AdministrationSession session) {
      // No try block is used, so the result is SUCCESS unless getID throws, in which case the
      // exception propagates to the caller.
      return new CommandResult(CommandResult.SUCCESS, session.getID());
   }

   // XOR-decodes an obfuscated string literal with a five-value rotating key.
   private static String decode(String encoded) {
      // Returns early on empty input because the do-while below always reads chars[0] once.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 11;
               break;
            case 1:
               key = 87;
               break;
            case 2:
               key = 89;
               break;
            case 3:
               key = 62;
               break;
            default:
               key = 115;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while (i < chars.length);
      return new String(chars);
   }
}
