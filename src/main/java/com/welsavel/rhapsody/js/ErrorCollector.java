/*
 * Collects Rhino compiler warnings and errors as text entries in a list owned by the caller, while
 * runtime errors become exceptions straight away. Each entry joins the source name, line, column
 * and message with fixed text pieces, then a newline and the trimmed source line. JavaScriptCode
 * creates one collector per compilation with a fresh list, and reads the list after compileReader
 * returns or throws.
 */
package com.welsavel.rhapsody.js;

import java.util.ArrayList;

import org.mozilla.javascript.ErrorReporter;
import org.mozilla.javascript.EvaluatorException;

/**
 * This class implements an error reporter for the compiler.
 */

class ErrorCollector implements ErrorReporter {
   private final JavaScriptCode code;
   /**
    * Caller-owned list of Strings that is appended to and never cleared here, so reusing one list
    * across compilations would mix their entries.
    */
   private final ArrayList errors;

   ErrorCollector(JavaScriptCode code, ArrayList errors) {
      this.code = code;
      this.errors = errors;
   }

   /**
    * Warnings are stored exactly like errors, so the caller cannot tell them apart, and a lone
    * warning still makes the list non-empty.
    */
   public void warning(
      String message,
      String sourceFile,
      int line,
      String lineInfo,
      int column
   ) {
      errors.add(new StringBuffer().append(decodeString("")).append(sourceFile).append("").append(line).append("").append(column).append("").append(message).append("\n").append(lineInfo.trim()).toString());
   }

   public void error(
      String message,
      String sourceFile,
      int line,
      String lineInfo,
      int column
   ) {
      errors.add(new StringBuffer().append(decodeString("")).append(sourceFile).append("").append(line).append("").append(column).append("").append(message).append("\n").append(lineInfo.trim()).toString());
   }

   /**
    * Returns the exception for Rhino to throw, keeping only the message and dropping the location
    * arguments.
    */
   public EvaluatorException runtimeError(
      String message,
      String sourceFile,
      int line,
      String lineInfo,
      int column
   ) {
      return new EvaluatorException(message);
   }
   /**
    * XORs each character with a key that cycles through five values by index mod 5, so index 6
    * uses the case-1 key 0x24; an empty input is returned unchanged.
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
                    b = 0x1b;
                    break;
             }
             case 1: {
                    b = 0x24;
                    break;
             }
             case 2: {
                    b = 0x08;
                    break;
             }
             case 3: {
                    b = 0x74;
                    break;
             }
             default: {
                    b = 0x74;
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
