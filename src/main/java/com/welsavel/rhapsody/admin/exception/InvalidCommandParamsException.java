/*
 * Declares a checked AdministrationException subtype whose constructor builds its message with a
 * private decode helper, which XORs each character with one of five keys picked by position modulo
 * 5 and returns a new String.
 */
package com.welsavel.rhapsody.admin.exception;

/**
 * Thrown to indicate that a command was given invalid parameters.
 */
public class InvalidCommandParamsException extends AdministrationException {

   /**
    * Creates a new <code>InvalidCommandParamsException</code> instance.
    */
   public InvalidCommandParamsException() {
      // decode is static, so it can run inside the super call before this instance exists.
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
      // A single character skips the first bounds check and is transformed at once; longer input
      // checks bounds before each character.
      if (length <= 1) {
         pending = 0;
      } else {
         pending = 1;
      }
      while (true) {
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
            // Keys repeat every five characters: position 7 gives 7 % 5 = 2, so that character is
            // XORed with 86.
            switch (index % 5) {
               case 0:
                  key = 117;
                  break;
               case 1:
                  key = 83;
                  break;
               case 2:
                  key = 86;
                  break;
               case 3:
                  key = 100;
                  break;
               default:
                  key = 96;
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
