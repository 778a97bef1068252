/*
 * Checks whether the calling administration session may write to a given route and hands the
 * decision to the StateManager singleton. Unlike the other commands in this package listing, it
 * extends AbstractCommandBase and implements execute, which returns a plain Object rather than a
 * CommandResult. isAuditable returns true for this command.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class GetRouteWritePermissionCommand extends AbstractCommandBase {
   public String getHelpString() {
      return this.getLiteralCommandName() + decode("");
   }

   public Object execute(List params, AdministrationSession session) {
      StateManager stateManager = StateManager.getInstance();
      // The session is passed through, so permission is judged for this caller and route rather
      // than for the route alone.
      boolean granted = stateManager.getWritePermissionForRoute((String)params.get(0), session);
      // Null means permission was granted, and a denial returns a decoded message, so callers must
      // test the result for null rather than expect a boolean.
      return granted ? null : decode("");
   }

   public String getName() {
      return decode("");
   }

   public String getLiteralCommandName() {
      return decode("");
   }

   public boolean isAuditable() {
      return true;
   }

   public void verifyParams(List params) throws InvalidCommandParamsException {
      // Exactly one parameter, the route id, is allowed.
      if (params.size() != 1) {
         throw new InvalidCommandParamsException();
      } else {
         String routeId;
         try {
            // The cast rejects a non-String route id by turning the ClassCastException into
            // InvalidCommandParamsException.
            routeId = (String)params.get(0);
         } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
         }
      }
   }

   // XOR-decodes an obfuscated string literal with a five-value rotating key.
   private static String decode(String encoded) {
      // An empty input returns here because the do-while below reads index 0 before it tests the
      // bound.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 29;
               break;
            case 1:
               key = 120;
               break;
            case 2:
               key = 52;
               break;
            case 3:
               key = 95;
               break;
            default:
               key = 92;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while (i < chars.length);
      return new String(chars);
   }
}
