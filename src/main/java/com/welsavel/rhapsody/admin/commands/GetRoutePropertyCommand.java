/*
 * Reads a property of a route object from the StateManager singleton, given a route id and an
 * optional property name. verifyParams accepts one or two parameters and checks, by casting, that
 * each is a String. doExecute passes null as the property name when only the route id is given and
 * leaves StateManager to interpret that call. Failures come back as a FAIL CommandResult.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.CommandResult;
import com.welsavel.rhapsody.admin.CommandType;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;
import com.welsavel.rhapsody.core.StateManager;

import java.util.List;

public class GetRoutePropertyCommand implements CommandType {
   public CommandResult doExecute(List params, AdministrationSession session) {
      try {
         // Null means no property was named, and it is replaced only when a second parameter is
         // present; so ["r1"] calls getRouteObjectProperty("r1", null) and ["r1", "p"] calls
         // getRouteObjectProperty("r1", "p").
         String propertyName = null;
         if (params.size() == 2) {
            propertyName = (String)params.get(1);
         }

         return new CommandResult(CommandResult.SUCCESS,
               StateManager.getInstance().getRouteObjectProperty((String)params.get(0), propertyName));
      } catch (Exception e) {
         // This catch also covers a ClassCastException or an index error from reading the
         // parameters above, not only failures inside StateManager.
         return new CommandResult(CommandResult.FAIL, decode("") + e.getMessage() + decode(""));
      }
   }

   public String getHelpString() {
      return this.getLiteralCommandName() + decode("");
   }

   public void verifyParams(List params) throws InvalidCommandParamsException {
      // Any size other than one or two, including an empty list, goes to the else branch and is
      // rejected.
      if (params.size() == 2 || params.size() == 1) {
         String routeId;
         try {
            routeId = (String)params.get(0);
            if (params.size() == 2) {
               // Index 1 is read and cast only when it exists, so a one-element list never reaches
               // past index 0.
               String propertyName = (String)params.get(1);
            }

         } catch (ClassCastException e) {
            throw new InvalidCommandParamsException();
         }
      } else {
         throw new InvalidCommandParamsException();
      }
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

   // XOR-decodes an obfuscated string literal with a five-value rotating key.
   private static String decode(String encoded) {
      // An empty input returns at once because the do-while below would otherwise read chars[0]
      // before its bound check.
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int i = 0;
      do {
         int key;
         switch (i % 5) {
            case 0:
               key = 86;
               break;
            case 1:
               key = 76;
               break;
            case 2:
               key = 67;
               break;
            case 3:
               key = 72;
               break;
            default:
               key = 57;
               break;
         }
         chars[i] = (char)(chars[i] ^ key);
         i++;
      } while (i < chars.length);
      return new String(chars);
   }
}
