/*
 * Declares a checked AdministrationException subtype whose constructor takes its message from a
 * private decode helper, which XORs each character of a copy of its input with a key cycling
 * through five values by position, then returns the copy as a new String.
 */
package com.welsavel.rhapsody.admin.exception;

/**
 * Thrown when a log output stream is not ready.
 */
public class LogOutputStreamNotReadyException extends AdministrationException {
   /**
    * Creates a new <code>LogOutputStreamNotReadyException</code> instance.
    */
   public LogOutputStreamNotReadyException() {
      // Being static, decode can be called here before the superclass constructor runs.
      super(decode(""));
   }

   /**
    * Decodes an obfuscated string constant.
    *
    * @param encoded the encoded string
    * @return the decoded string
    */
   private static String decode(String encoded) {
      if (encoded.length() == 0) return encoded;
      char[] chars = encoded.toCharArray();
      int length = chars.length;
      int index = 0;
      int pending;
      if (length <= 1) {
         pending = 0;
      } else {
         pending = 1;
      }
      while (true) {
         // After each character, this check returns once index has passed the last position.
         if (pending != 0) {
            if (index >= length) {
               return new String(chars);
            }
            pending = 0;
            continue;
         }
         char[] target = chars;
         int position = index;
         while (true) {
            char current = target[position];
            int key;
            // Cases 0 and 4 both use 115; position 9 gives 9 % 5 = 4, so that character is XORed
            // with 115.
            switch (index % 5) {
               case 0:
                  key = 115;
                  break;
               case 1:
                  key = 8;
                  break;
               case 2:
                  key = 5;
                  break;
               case 3:
                  key = 96;
                  break;
               default:
                  key = 115;
                  break;
            }
            target[position] = (char) (current ^ key);
            index++;
            if (length != 0) {
               pending = 1;
               break;
            }
            target = chars;
            position = length;
         }
      }
   }
}
