/*
 * Describes one configurable property parsed from six '|'-separated fields: name, type, default
 * value, display name, dependency and description. The constructor splits the text with
 * splitFields, turns empty fields into empty strings and parses the type through
 * ConfigurationPropertyType; toString joins the fields back with '|'. replaceContentInProperty
 * changes one field chosen by index, either on an object or on a StringBuffer holding the text
 * form, which it parses, edits and rewrites.
 */
package com.welsavel.rhapsody.util;

import java.text.ParseException;

 public class ConfigurationProperty
{
  private String name;
  private ConfigurationPropertyType type;
  private String defaultValue;
  private String displayName;
  private String dependency;
  private String description;
   public static final char SEPARATOR = '|';
   /**
    * Field positions within the text, used as indexes into the splitFields result and as
    * replaceIdx values.
    */
   public static final int NAME_IDX = 0;
   public static final int TYPE_IDX = 1;
   public static final int DEFAULT_VALUE_IDX = 2;
   public static final int DISPLAY_NAME_IDX = 3;
   public static final int DEPENDANCY_IDX = 4;
   public static final int DESCR_IDX = 5;
   private static final int FIELD_COUNT = 6;

  /**
   * Scans for '|' and cuts the text into exactly six fields, storing null for each empty field,
   * including one after a trailing '|'. Example: a|b||d|e| gives a, b, null, d, e, null. Text
   * shorter than six characters or yielding another field count raises IllegalArgumentException;
   * more than five separators overrun the six-slot array with ArrayIndexOutOfBoundsException
   * before the count check.
   */
  private String[] splitFields(String source)
  {
      int guard = Configuration.guard;
     String[] propertydeedIdxFieldName = new String[6];
     int colnr = 0;
     int marker = 0;
     if (source.toCharArray().length < 6) {
       throw new IllegalArgumentException(decodeText("") + 
         source);
     }
     char[] src = source.toCharArray();
     for (int i = 0; i < src.length; i++) {
       if (src[i] == '|') {
         if (i - marker == 0) {
           propertydeedIdxFieldName[(colnr++)] = null;
           if (guard != 0)
             propertydeedIdxFieldName[(colnr++)] = new String(src, marker, i - marker);
         }
         else
           propertydeedIdxFieldName[(colnr++)] = new String(src, marker, i - marker);
         marker = i + 1;
        }
       if (guard != 0) {
         break;
       }
     }

     // The loop records only fields that end at a separator, so the last field is added here.
     if (src[(src.length - 1)] == '|') {
       propertydeedIdxFieldName[(colnr++)] = null;
       if (guard != 0)
         propertydeedIdxFieldName[(colnr++)] = new String(src, marker, 
           src.length - marker);
     }
     else {
       propertydeedIdxFieldName[(colnr++)] = new String(src, marker, 
         src.length - marker);
     }
     if (colnr != 6) {
       throw new IllegalArgumentException(
         new StringBuffer().append(decodeText("")).append(colnr)
         .append(decodeText("")).append(6)
         .toString());
     }
     return propertydeedIdxFieldName;
   }

   public String getName() { return this.name; }

   public ConfigurationPropertyType getType() { return this.type; }

   public String getDefaultValue() { return this.defaultValue; }

   public String getDisplayName() { return this.displayName; }

   public String getDependency() { return this.dependency; }

   public String getDescription() { return this.description; }

  public String toString()
   {
     return getName() + '|' + 
       getType() + '|' + 
       getDefaultValue() + '|' + 
       getDisplayName() + '|' + 
       getDependency() + '|' + 
       getDescription();
   }

  /**
   * Null fields from splitFields become empty strings, except the type field, which goes to
   * ConfigurationPropertyType as it is.
   */
  public ConfigurationProperty(String source)
     throws ParseException
   {
      int guard = Configuration.guard;
     if (source != null) {
       String[] members = splitFields(source);
       this.name = (members[0] == null ? "" : members[0]);
       this.type = new ConfigurationPropertyType(members[1]);
       this.defaultValue = (members[2] == null ? "" : members[2]);
       this.displayName = (members[3] == null ? "" : members[3]);
       this.dependency = (members[4] == null ? "" : members[4]);
       this.description = (members[5] == null ? "" : members[5]);
     }
      else
       throw new NullPointerException(decodeText(""));
      // When NestedException.verbose is set, the shared Configuration.guard is raised by one from
      // the value read at entry, which changes the path of every guard test in the package from
      // then on.
      if (NestedException.verbose)
       Configuration.guard = guard + 1;
     }

  /**
   * Round-trips through the parsed form: source must hold six valid fields, and its whole content
   * is replaced by the edited object's toString, with empty fields written as empty text.
   */
  public static void replaceContentInProperty(StringBuffer source, int replaceIdx, String replaceValue)
     throws ParseException
   {
     ConfigurationProperty cpp = new ConfigurationProperty(source.toString());
     replaceContentInProperty(cpp, replaceIdx, replaceValue);
     source.replace(0, source.length(), cpp.toString());
   }

  /**
   * replaceIdx must be one of the _IDX constants 0 to 5, otherwise IllegalArgumentException;
   * replaceValue is stored as given, so null is not turned into an empty string as in the
   * constructor. With guard at zero each case stops after its own field; otherwise cases fall
   * through to the throwing default.
   */
  public static void replaceContentInProperty(ConfigurationProperty source, int replaceIdx, String replaceValue)
     throws ParseException
   {
      int guard = Configuration.guard;

     switch (replaceIdx)
     {
     case 0: 
       source.name = replaceValue;
       if (guard == 0) break;
     case 1: 
       source.type = new ConfigurationPropertyType(replaceValue);
       if (guard == 0) break;
     case 2: 
       source.defaultValue = replaceValue;
       if (guard == 0) break;
     case 3: 
       source.displayName = replaceValue;
       if (guard == 0) break;
     case 4: 
       source.dependency = replaceValue;
       if (guard == 0) break;
     case 5: 
       source.description = replaceValue;

       if (guard == 0) break;
     default:
       throw new IllegalArgumentException(decodeText(""));
     }
   }
   
   // Decodes an obfuscated literal by XOR with a five-value key.
   private static String decodeText(String encoded)
   {
     if (encoded.length() == 0) return encoded;
     char[] in = encoded.toCharArray();
     int sLen = in.length; int i = 0;
     // XOR with the repeating key is its own inverse; the empty check above keeps the do-while
     // from reading index 0 of an empty array.
     do
     {
       int mask;
         switch (i % 5)
        {
         case 0:
           mask = 27;break;
         case 1:
           mask = 84;break;
         case 2:
           mask = 94;break;
         case 3:
           mask = 70;break;
         default:
           mask = 124;break;
         }

         in[i] = ((char)(in[i] ^ mask));
         i++;
     } while (i < sLen);
     return new String(in);
   }
}
