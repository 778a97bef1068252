/*
 * Binds an input message, wrapped read-only, and an output message, wrapped writable, into a
 * script scope before a run. After the run it removes them again and commits the output message's
 * writes. Either message may be null, and its binding is then skipped in both phases. An optional
 * nested initializer runs after the bindings on setup and after the removals on teardown. When
 * that initializer is a ModuleInitializer, its class loader is passed through.
 */
package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.persistence.Message;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * This class facilities initialization of scripting variables for an
 * input message and an output message.
 */

class MessagePairInitializer implements ModuleInitializer {
   /**
    * Optional nested initializer; null means no extra setup.
    */
   private final Initializer initializer;
   private final JavaScriptCode code;
   private final Message msgIn;
   private final Message msgOut;

   MessagePairInitializer(
      JavaScriptCode code,
      Message msgIn,
      Message msgOut,
      Initializer initializer
   ) {
      this.code = code;
      this.msgIn = msgIn;
      this.msgOut = msgOut;
      this.initializer = initializer;
   }

   /**
    * cx.newObject builds an instance of a registered script class by name, and the cast assumes
    * that class yields JSROMessage.
    */
   public void initialize(Context cx, Scriptable scope) throws Exception {
      if (msgIn != null) {
         JSROMessage in = (JSROMessage)cx.newObject(scope, decodeString(""));
         // The wrapper reads from this message only once the field is set here, before the script
         // can reach it.
         in.msg = msgIn;

         scope.put(decodeString(""), scope, in);
      }

      if (msgOut != null) {
         JSMessage out = (JSMessage)cx.newObject(scope, decodeString(""));
         out.msg = msgOut;

         scope.put(decodeString(""), scope, out);
      }

      // Runs last, so a nested initializer that puts the same name replaces the message binding.
      if (initializer != null) {
         initializer.initialize(cx, scope);
      }
   }

   /**
    * Names are deleted, not restored, so any value a parent scope holds under the same name shows
    * through again afterwards.
    */
   public void deinitialize(Context cx, Scriptable scope) throws Exception {
      if (msgIn != null) {
         scope.delete(decodeString(""));
      }

      if (msgOut != null) {
         scope.delete(decodeString(""));
         // If commitWrite throws, the nested initializer's deinitialize below is skipped, and
         // JavaScriptCode ignores that exception.
         msgOut.commitWrite();
      }

      if (initializer != null) {
         initializer.deinitialize(cx, scope);
      }
   }

   /**
    * A null result leaves JavaScriptCode on its current application class loader.
    */
   public ClassLoader getContextClassLoader() {
      if (initializer instanceof ModuleInitializer) {
         return ((ModuleInitializer)initializer).getContextClassLoader();
      }

      return null;
   }
   /**
    * XORs each character with a key that repeats every five indexes; empty input is returned
    * unchanged.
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
                    b = 0x7d;
                    break;
             }
             case 1: {
                    b = 0x27;
                    break;
             }
             case 2: {
                    b = 0x22;
                    break;
             }
             case 3: {
                    b = 0x47;
                    break;
             }
             default: {
                    b = 0x71;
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
