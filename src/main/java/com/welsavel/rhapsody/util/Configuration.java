/*
 * Holds string-keyed settings in a map and reads them back as strings, ints, booleans, lists or
 * nested configurations. Text given to the String constructor or setConfiguration(String) is first
 * decoded by StringUtils.decodeObject as a map; if that yields another type, it is split into
 * key/value pairs by parseProperties, which uses splitTokens to cut at separators outside
 * surrounded sections. Typed getters convert on each call without caching, so setProperty changes
 * show at once. Many loops also test the static guard field; the paths described here are those
 * taken while it is zero.
 */
package com.welsavel.rhapsody.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Vector;

 public class Configuration {
   /**
    * Same value that getAsInt returns for its two recognised textual prefixes and that
    * getAsint(String) uses as its default.
    */
   public static final int INFINITE = -1;
   /**
    * Replaced wholesale, not merged, by every setConfiguration overload; getProperties hands out
    * this map itself, so edits made through it change this object.
    */
   private Map properties = new HashMap();
   // shared control-flow flag checked throughout the package
   public static int guard;

  /**
   * Splits name into pieces with splitTokens and cuts each at the first isToken; keys and values
   * are trimmed and, when removeSurrouneder is set, one surrounder is stripped from each end of a
   * value. Empty pieces are skipped, but any non-empty piece without isToken makes the whole
   * result null. Example with ',', '"' and '=': a=1,b="x,y" gives a to 1 and b to x,y.
   */
  private static Properties parseProperties(String name, String pairSeparator, String stringSurrounder, boolean removeSurrouneder, String isToken) {
      int guard = Configuration.guard;
     if (name == null) return null;
   Properties cfg = new Properties();
     int surrounderLength = stringSurrounder.length();
     int isTokenLength = isToken.length();

     Vector tokens = splitTokens(name, pairSeparator, stringSurrounder);
     for (Iterator i = tokens.iterator(); i.hasNext(); ) {
         String currKv = (String)i.next();
       if ((currKv.length() != 0) || (guard != 0)) {
         int idx = currKv.indexOf(isToken);
         if (idx == -1) return null; 
         String k = currKv.substring(0, idx).trim();
         String v = currKv.substring(idx + isTokenLength).trim();
         if ((removeSurrouneder) && (v.startsWith(stringSurrounder)) && (v.endsWith(stringSurrounder))) {
           v = v.substring(surrounderLength, v.length() - surrounderLength);
         }
         cfg.put(k, v);
       }
       if (guard != 0) break;
     }
     return cfg;
   }

  /**
   * Reads three list shapes: text wrapped in square brackets goes to StringUtils.decodeObject,
   * text wrapped in braces becomes a list of lists, and anything else is split at ';'. Null gives
   * null and empty text an empty list.
   */
  private static ArrayList parseList(String v)
   {
      int guard = Configuration.guard;
     if (v == null) return null;
       
       char[] cvs;
     ArrayList result = new ArrayList();
     if ((cvs = v.toCharArray()).length == 0) { return result;
     }
     if ((cvs[0] == '[') && (cvs[(cvs.length - 1)] == ']'))
     {
       return (ArrayList)StringUtils.decodeObject(v);
     }
     // Trace of {a;b}{c}: ';' at 2 closes a, the '}' at 4 followed by '{' closes b and the group,
     // start jumps to 6 past the '{', and the final '}' closes c, giving [[a, b], [c]].
     if ((cvs[0] == '{') && (cvs[(cvs.length - 1)] == '}'))
     {
       // groups of the form {a;b}{c;d}
       int start = 1;
       ArrayList group = new ArrayList();
       for (int i = 1; i < cvs.length; i++) {
         if ((cvs[i] == '}') && ((i == cvs.length - 1) || (cvs[(i + 1)] == '{'))) {
           group.add(new String(cvs, start, i - start));
           result.add(group);
           group = new ArrayList();
           start = i + 2;
           // The extra increment steps over the '{', and continue skips the ';' test for that
           // index.
           i++;

           if (guard == 0)
           {
             continue;
           }
         }
         if (cvs[i] == ';') {
           group.add(new String(cvs, start, i - start));
           start = i + 1;
         }
         if (guard != 0) break;
       }
       if (guard == 0) return result;
     }

       // Flat split keeps empty pieces: a;;b gives a, an empty string and b, and a trailing ';'
       // yields a final empty string through the add after the loop.
       int start = 0;
       for (int i = 0; i < cvs.length; i++) {
         if (cvs[i] == ';') {
           result.add(new String(cvs, start, i - start));
           start = i + 1;
        }
           if (guard != 0) break;
       }

       result.add(new String(cvs, start, cvs.length - start));
     return result;
   }

  /**
   * Splits name at srcToken but treats text between pairs of dstToken as opaque, so a separator
   * inside such a pair does not split. One outer pair of dstToken around the whole input is
   * removed first. Middle tokens are trimmed and dropped when empty; the piece after the last
   * separator is added untrimmed.
   */
  private static Vector splitTokens(String name, String srcToken, String dstToken)
   {
      int guard = Configuration.guard;
     if (name == null) return null;
     int startIdx = 0;
     int srcTokenLength = srcToken.length();
     int dstTokenLength = dstToken.length();
 
        if ((name.startsWith(dstToken)) && (name.endsWith(dstToken))) {
       int len = name.length();
       name = name.substring(dstTokenLength, len - dstTokenLength);
         }
     Vector tokens = new Vector();
     int i = 0;
     int j = 0;
     // set when the last separator found lies inside a surrounded section
     boolean skipSeparator = false;
     while (true)
     {
       // After a separator found inside a pair, the next search starts just past it while startIdx
       // stays put, so that separator remains inside the token being built.
       if (skipSeparator)
       {
         i = name.indexOf(srcToken, i + srcTokenLength);
         skipSeparator = false;
         if (guard != 0) i = name.indexOf(srcToken, startIdx);
       }
       else
       {
         i = name.indexOf(srcToken, startIdx);
       }

       if (i == -1) {
         String st = name.substring(startIdx);
         tokens.addElement(st);
         if (guard == 0) return tokens;
       }

       // j and k bracket the surrounded pair being considered; pairs that close before the
       // separator at i are passed over because they cannot contain it.
       j = name.indexOf(dstToken, j);
       int k = j == -1 ? -1 : name.indexOf(dstToken, j + dstTokenLength);
       while ((k != -1) && (k < i)) {
         j = name.indexOf(dstToken, k + dstTokenLength);

         k = j == -1 ? -1 : name.indexOf(dstToken, j + dstTokenLength);
         if (guard != 0) break;
       }
       // The separator lies after an opening surrounder whose partner is at or beyond it, so it is
       // inside the pair. Trace with ',' and '"' on a=1,b="x,y": the comma at 3 precedes the quote
       // at 6 and splits, the comma at 8 lies between quotes at 6 and 10 and is skipped, giving
       // a=1 and b="x,y".
       if ((k != -1) && (i > j))
       {
         skipSeparator = true;
         if (guard == 0) continue;
       }
         String st = name.substring(startIdx, i).trim();
         if (st.length() > 0) {
           tokens.addElement(st);
         }

         startIdx = i + srcTokenLength;
       if (guard != 0) return tokens;
   } 
   }

   public Map getProperties() { return this.properties; }

  public void setProperty(String k, Object o)
   {
     this.properties.put(k, o);
   }

   /**
    * A value stored as a non-String object by setProperty comes back through toString; a missing
    * key gives null.
    */
   public String get(String k) { Object val = this.properties.get(k);
     return val == null ? null : val.toString();
   }

   public String get(String k, String defaultValue) { String result = get(k);
     return result == null ? defaultValue : result;
   }

  /**
   * String values are parsed anew by parseList on every call; any other stored object is returned
   * cast to Collection, and a missing key gives null.
   */
  public Collection getAsList(String key)
   {
     Object v = this.properties.get(key);
     if (v == null) return null;
     if ((v instanceof String)) {
       return parseList((String)v);
     }
     return (Collection)v;
   }

   public int getAsint(String k) { return getAsint(k, -1); }

  /**
   * Catches every Throwable, so a missing key, non-numeric text or a non-String value all yield
   * defaultValue; Integer.valueOf accepts a sign, so "-7" gives -7.
   */
  public int getAsint(String k, int defaultValue)
   {
     try
     {
       return Integer.valueOf((String)this.properties.get(k)).intValue();
     } catch (Throwable e)
     {
       return defaultValue; } }

   /**
    * Integer.MIN_VALUE marks an absent or unreadable value here, whereas getAsint(String) defaults
    * to -1.
    */
   public int getAsInt(String k) { return getAsInt(k, -2147483648); }

   /**
    * Only NumberFormatException is caught, so a stored non-String object raises ClassCastException
    * here. On a parse failure the lower-cased text is compared with two prefixes and a match gives
    * -1; anything else gives defaultValue.
    */
   public int getAsInt(String k, int defaultValue) { String v = (String)this.properties.get(k);
     if (v != null)
       try
       {
         return Integer.parseInt(v);
       } catch (NumberFormatException exn) {
         v = v.toLowerCase();
         if ((v.startsWith(decodeText(""))) || (v.startsWith(decodeText(""))))
         {
           return -1;
         }
       }
     return defaultValue; }

   public boolean getAsBoolean(String k) { return getAsBoolean(k, false); }

   /**
    * Delegates to getAsboolean, so both spellings behave identically.
    */
   public boolean getAsBoolean(String k, boolean defValue) { return getAsboolean(k, defValue); }

   public boolean getAsboolean(String k) { return getAsboolean(k, false); }

   /**
    * Boolean.valueOf is true only for "true" in any letter case; other text such as "yes" or "1"
    * gives false rather than defaultValue, which is used only for a missing key or a non-String
    * value.
    */
   public boolean getAsboolean(String k, boolean defaultValue) { try { String val = (String)this.properties.get(k);
       if (val == null) return defaultValue;
       return Boolean.valueOf(val).booleanValue();
     } catch (Throwable e)
     {
       return defaultValue; } }

  public Configuration getAsConfiguration(String k)
   {
      return getAsConfiguration(k, null);
   }
   
   
   /**
    * A present value, taken through toString, is parsed into a new Configuration, so malformed
    * text can raise IllegalArgumentException instead of returning defaultValue.
    */
   public Configuration getAsConfiguration(String k, Configuration defaultValue)
   {
      boolean emptyValue;
     String value = get(k, null);
     if (!(emptyValue = value == null)) return new Configuration(value);
     return defaultValue;
   }

   public String toString() { return StringUtils.encodeObject(this.properties); }

  public Configuration(String serializedProperties)
     throws IllegalArgumentException
   {
     setConfiguration(serializedProperties);
   }

   public Configuration() { }

   public Configuration(Properties properties) { setConfiguration(properties); }

   public Configuration(Configuration source)
   {
     setConfiguration(source);
   }

  /**
   * Takes every name from propertyNames, which includes names present only in the Properties
   * defaults, and stores the resolved string; the previous map is discarded.
   */
  public void setConfiguration(Properties properties)
   {
     Map map = new HashMap();
     for (Enumeration e = properties.propertyNames(); e.hasMoreElements(); )
     {
       String k = (String)e.nextElement();
       map.put(k, properties.getProperty(k));
       if (guard != 0) break;
     }
     this.properties = map;
   }

   /**
    * Tries the StringUtils object form first; a decoded value that is not a Map triggers the
    * key/value text fallback. If no map results, IllegalArgumentException is thrown.
    */
   public void setConfiguration(String properties)
     throws IllegalArgumentException
   {
     // Cleared first so that a failed decode is caught by the null check below rather than leaving
     // the old map in place.
     this.properties = null;
      
      try {
     this.properties = (Map)StringUtils.decodeObject(properties);
     } catch(ClassCastException ex )
     {
         setConfiguration(parseProperties(properties, "", "", true, ""));  
     }
      
     if (this.properties == null)
     {
       throw new IllegalArgumentException(decodeText(""));
     }
   }

  public void setConfiguration(Configuration copy)
   {
     // A new HashMap with the same entries: later puts on either object are independent, but the
     // value objects themselves are shared.
     this.properties = new HashMap(copy.properties);
   }

   // Decodes an obfuscated literal by XOR with a five-value key.
   private static String decodeText(String s) {if (s.length() == 0) return s;  char[] in = s.toCharArray();
     int sLen = in.length; int i = 0;
     // The do-while body runs before its test, hence the early return for empty input above; XOR
     // with the repeating key is its own inverse, so applying it twice restores the text.
     do
     {
       int mask;
         switch (i % 5)
        {
         case 0:
           mask = 122;break;
         case 1:
           mask = 15;break;
         case 2:
           mask = 32;break;
         case 3:
           mask = 79;break;
         default:
           mask = 84;break;
         }

         in[i] = ((char)(in[i] ^ mask));
         i++;
     } while (i < sLen);
     return new String(in);
   }
}
