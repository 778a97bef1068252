/*
 * Exposes an array of incoming messages, each wrapped read-only, and a fresh output collection to
 * the script scope. It then runs the optional nested initializer. After the run, JavaScriptCode
 * reads the collection through the public output field and turns each collected entry into a
 * committed result Message. deinitialize removes both scope names but leaves the field set, so the
 * caller can still read the output after teardown.
 */
package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.persistence.Message;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * This class facilities initialization of scripting variables for multiple
 * input/output message ends.
 */

class MessagesInitializer implements ModuleInitializer {
   private final JavaScriptCode code;
   private final Initializer initializer;
   /**
    * Null until initialize runs and replaced on every call, so each run needs its own instance.
    */
   public JSCollection output;
   /**
    * Must be non-null; an empty array gives the script an empty input array.
    */
   private Message[] messages;

   public MessagesInitializer(
      JavaScriptCode code,
      Message[] messages,
      Initializer initializer
   ) {
      this.code = code;
      this.initializer = initializer;
      this.messages = messages;
   }

   public void initialize(Context cx, Scriptable scope) throws Exception {
      // The array is sized from messages, so any slot the loop does not reach stays null.
      JSROMessage[] array = new JSROMessage[messages.length];

      for (int i = 0; i < messages.length; i++) {
         array[i] = (JSROMessage)cx.newObject(scope, decodeString(""));
         array[i].msg = messages[i];

         if (JSROMessage.guard != 0)
         {
            break;
         }
      }

      // Converts the Java array into a script array that the script can index.
      Scriptable input = cx.newArray(scope, array);

      scope.put(decodeString(""), scope, input);

      // A new collection is made on each run, so messages added by an earlier run never leak into
      // this one.
      output = (JSCollection)cx.newObject(scope, decodeString(""));
      scope.put(decodeString(""), scope, output);

      if (initializer != null) {
         initializer.initialize(cx, scope);
      }
   }

   /**
    * Only the scope bindings go; the output field keeps its collection for JavaScriptCode to read
    * after run returns.
    */
   public void deinitialize(Context cx, Scriptable scope) throws Exception {
      scope.delete(decodeString(""));
      scope.delete(decodeString(""));

      if (initializer != null) {
         initializer.deinitialize(cx, scope);
      }
   }

   /**
    * Delegates to the nested initializer, and null keeps the current loader.
    */
   public ClassLoader getContextClassLoader() {
      if (initializer instanceof ModuleInitializer) {
         return ((ModuleInitializer)initializer).getContextClassLoader();
      }

      return null;
   }
   /**
    * XORs each character with a key picked by index mod 5; empty input is returned unchanged.
    */
   private static String decodeString(String s) {
        if (s.length() == 0) return s;
        char[] chars = s.toCharArray();
        int length = chars.length;
        boolean decoding;
        if (length <= 1) {
             decoding = true;
        }
        else {
             decoding = false;
        }

        for (int i = 0; decoding || i < length; ++i) {
             decoding = false;
             char[] t_chars = chars;
             int t_i = i;
             char a = t_chars[t_i];
             int b;

             switch (i % 5) {
             case 0: {
                    b = 0x64;
                    break;
             }
             case 1: {
                    b = 0x4c;
                    break;
             }
             case 2: {
                    b = 0x2b;
                    break;
             }
             case 3: {
                    b = 0x06;
                    break;
             }
             default: {
                    b = 0x75;
             }
             }

             t_chars[t_i] = (char) (a ^ b);

             if (length == 0) {
                  t_chars = chars;
                  t_i = length;
                  i = length;
                  decoding = true;
             }
        }
        return new String(chars);
   }
}
