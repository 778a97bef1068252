/*
 * Deletes a user account from the secure store held by AdministrationManager and returns the
 * store's result unchanged. verifyParams requires exactly one String parameter, the user name, and
 * must run first because execute casts it without checking. Names and help text are decoded with
 * this file's key table, and isAuditable returns true.
 */
package com.welsavel.rhapsody.admin.commands;

import com.welsavel.rhapsody.admin.AbstractCommandBase;
import com.welsavel.rhapsody.admin.AdministrationManager;
import com.welsavel.rhapsody.admin.AdministrationSession;
import com.welsavel.rhapsody.admin.exception.InvalidCommandParamsException;

import java.util.List;

public class RemoveUserCommand extends AbstractCommandBase
{
   public Object execute(List params, AdministrationSession session)
   {
      // The only parameter, the user name at index 0, is handed straight to the secure store.
      return AdministrationManager.getInstance().getSecureStore().removeUser((String) params.get(0));
   }

   public String getHelpString()
   {
      StringBuffer buff = new StringBuffer();
      buff.append(getLiteralCommandName());
      buff.append(decodeString(""));
      return buff.toString();
   }

   public String getLiteralCommandName()
   {
      return (decodeString(""));
   }

   public void verifyParams(List params) throws InvalidCommandParamsException
   {
      // An empty list and a list with extra elements are both rejected.
      if (params.size() != 1)
      {
         throw new InvalidCommandParamsException();
      }

      try
      {
         // This cast only triggers ClassCastException for a non-String. A null element passes.
         String userName = (String) params.get(0);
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
    * XORs each character with the key at slot index modulo 5, so index 3 uses slot 3 and index 8
    * also uses slot 3. Every index is changed once, and an empty string returns at once.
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
                 switch (counter % 5) {case 0: s = 100;
 break; case 1: s = 30;
 break; case 2: s = 87;
 break; case 3: s = 111;
 break; default: s = 124;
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
