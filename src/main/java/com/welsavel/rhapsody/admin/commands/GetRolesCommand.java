/*
 * Answers an administration request for the list of roles held by the secure store, which is
 * reached through the AdministrationManager singleton. verifyParams accepts only an empty
 * parameter list. doExecute wraps either the roles or the failure text in a CommandResult, so
 * errors from the store come back as a FAIL result rather than as exceptions.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

public class GetRolesCommand implements CommandType {
   public String getHelpString() {
      return this.getLiteralCommandName();
   }

   /**
    * Any exception from getting the manager, the store or the roles is caught here and turned into
    * a FAIL result whose text places the exception message between two fixed pieces of text.
    */
   public CommandResult doExecute(List params, AdministrationSession session) {
      try {
         return new CommandResult(CommandResult.SUCCESS, AdministrationManager.getInstance().getSecureStore().getRoles());
      } catch (Exception e) {
         return new CommandResult(CommandResult.FAIL, decode("") + e.getMessage() + decode(""));
      }
   }

   public String getName() {
      return decode("");
   }

   public String getLiteralCommandName() {
      return decode("");
   }

   public boolean isAuditable() {
      return false;
   }

   public void verifyParams(List params) throws InvalidCommandParamsException {
      // Any argument at all is rejected; for example, a list with one element throws
      // InvalidCommandParamsException.
      if (params.size() != 0) {
         throw new InvalidCommandParamsException();
      }
   }

   // XOR-decodes an obfuscated string literal with a five-value rotating key.
   private static String decode(String encoded) {
      // The loop below is a do-while that reads chars[0] before it tests its bound, so an empty
      // input must return here or it would index an empty array.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int i = 0;
      do {
         int key;
         // Each position picks its key by i % 5, so the key sequence repeats every five
         // characters; for example, index 7 uses the same key as index 2.
         switch (i % 5) {
            case 0:
               key = 45;
               break;
            case 1:
               key = 82;
               break;
            case 2:
               key = 3;
               break;
            case 3:
               key = 80;
               break;
            default:
               key = 120;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while (i < chars.length);
      return new String(chars);
   }
}
