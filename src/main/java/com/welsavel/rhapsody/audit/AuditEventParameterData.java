package com.welsavel.rhapsody.audit;

/**
 * Encapsulates a parameter associated with an audit event.
 * 
 */
public class AuditEventParameterData {
   /** The parameter name. */
   private String name;

   /** The parameter value. */
   private String value;

   /** The maximum length of the parameter name. */
   private static final int MAX_NAME_LENGTH = 255;

   /** The maximum length of the parameter value. */
   private static final int MAX_VALUE_LENGTH = 255;

   /**
    * Creates a new <code>AuditEventParameterData</code> instance.
    *
    * @param  name a <code>String</code> value
    * @param  value a <code>String</code> value
    */
   public AuditEventParameterData(String name, String value) {
      if (name == null || value == null) {
         throw new NullPointerException(
               decode("") +
               (name == null ? decode("") :
                  decode("")));
      }
      if (name.length() > MAX_NAME_LENGTH) {
         // Truncate the name.
         name = name.substring(0, MAX_NAME_LENGTH);
      }
      if (value.length() > MAX_VALUE_LENGTH) {
         // Truncate the value.
         value = value.substring(0, MAX_VALUE_LENGTH);
      }

      this.name = name;
      this.value = value;
   }

   /**
    * Returns the parameter name.
    *
    * @return a <code>String</code> value
    */
   public String getName() {
      return name;
   }

   /**
    * Returns the parameter value.
    * 
    * @return a <code>String</code> value
    */
   public String getValue() {
      return value;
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
            switch (index % 5) {
               case 0:
                  key = 62;
                  break;
               case 1:
                  key = 5;
                  break;
               case 2:
                  key = 46;
                  break;
               case 3:
                  key = 89;
                  break;
               default:
                  key = 113;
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
