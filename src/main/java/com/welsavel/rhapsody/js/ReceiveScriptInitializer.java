/*
 * Before a receive-node script runs, it optionally exposes one message, wrapped writable, as a
 * scope variable, then runs the nested initializer. After the run, it removes that variable and
 * tears down the nested one. Unlike MessagePairInitializer, it never calls commitWrite on the
 * message. JavaScriptCode.runReceiveScript creates one per call.
 */
package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.persistence.Message;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * This class facilities initialization of scripting variables for a
 * receive script.
 */

class ReceiveScriptInitializer implements ModuleInitializer {
   private final Initializer initializer;
   private final JavaScriptCode code;
   /**
    * May be null, as the receive node may have no message; setup and teardown then skip the
    * binding.
    */
   private final Message message;

   ReceiveScriptInitializer(
      JavaScriptCode code,
      Message message,
      Initializer initializer
   ) {
      this.code = code;
      this.message = message;
      this.initializer = initializer;
   }

   public void initialize(Context cx, Scriptable scope) throws Exception {
      if (message != null) {
         // The cast assumes the registered class named here yields JSMessage, a writable wrapper.
         JSMessage msg = (JSMessage)cx.newObject(scope, decodeString(""));
         msg.msg = message;
         scope.put(decodeString(""), scope, msg);
      }

      // Runs after the message binding, so the nested initializer can see it or replace it.
      if (initializer != null) {
         initializer.initialize(cx, scope);
      }
   }

   /**
    * Mirrors initialize: the binding is deleted only when it was created.
    */
   public void deinitialize(Context cx, Scriptable scope) throws Exception {
      if (message != null) {
         scope.delete(decodeString(""));
      }

      if (initializer != null) {
         initializer.deinitialize(cx, scope);
      }
   }

   /**
    * A null result keeps JavaScriptCode on its current application class loader.
    */
   public ClassLoader getContextClassLoader() {
      if (initializer instanceof ModuleInitializer) {
         return ((ModuleInitializer)initializer).getContextClassLoader();
      }

      return null;
   }
   /**
    * XORs each character with a five-value key cycling by index; empty input is returned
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
                    b = 0x4c;
                    break;
             }
             case 1: {
                    b = 0x12;
                    break;
             }
             case 2: {
                    b = 0x3e;
                    break;
             }
             case 3: {
                    b = 0x02;
                    break;
             }
             default: {
                    b = 0x5f;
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
