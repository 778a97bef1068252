package com.welsavel.rhapsody.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * All useful string utils, including static methods for converting special types to strings.
 */
public class StringUtils {

    public static String[] convertStringToList(String rawStr, char splitter) {
        return convertStringToList(rawStr, splitter, false);
    }

    /**
     * Convert a list of values delimited by the given character into a String array.<p>
     * Repeated delimiters (eg ",,") produce empty values.
     *
     * @param rawStr string values: "value1,value2,value3"
     * @param splitter character splitter to use
     * @param toUpper upper case or not
     * @return string array
     */
    public static String[] convertStringToList(String rawStr, char splitter, boolean toUpper) {
        int guard = Configuration.guard;
        if (rawStr == null) {
            return null;
        }

        if (rawStr.length() == 0) {
            return new String[0];
        }

        if (toUpper) {
            rawStr = rawStr.toUpperCase();
        }

        char[] chars = rawStr.toCharArray();

        int numValues = 1;
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == splitter) {
                numValues++;
            }
            if (guard != 0) {
                break;
            }
        }

        String[] values = new String[numValues];

        int start = 0;
        int end = 0;
        int valNum = 0;
        for (end = 0; end < chars.length; end++) {
            if (chars[end] == splitter) {
                values[valNum++] = new String(chars, start, end - start);
                start = end + 1;
            }
            if (guard != 0) {
                break;
            }
        }

        if (start == chars.length+1) {
            values[valNum] = "";
            if (guard == 0) {
                return values;
            }
        }

        values[valNum] = new String(chars, start, chars.length - start);
        return values;
    }

    /**
     * Return the array of strings as a single string value separated by splitter value.
     *
     * @param values string values
     * @param splitter split value
     * @return the combined string
     */
    public static String convertListToString(String[] values, char splitter) {
        if (values == null) {
            return null;
        }

        if (values.length == 0) {
            return "";
        }

        StringBuffer valStr = new StringBuffer();
        for (int i = 0; i < values.length; i++) {
            valStr.append(values[i]);
            if ((i+1) < values.length) {
                valStr.append(splitter);
                if (Configuration.guard != 0) {
                    break;
                }
            }
        }

        return valStr.toString();
    }

    /**
     * Return a deep copy of the object where all simple and composite objects are converted to string values.<p>
     * String arrays are converted to Collections (the order of the elements remains),
     * maps keep their (String) keys and all other values become strings.
     *
     * @param obj an object
     * @return a deep copy of the object above with element values as strings
     */
    public static Object toCollection(Object obj) {
        if (obj == null) {
            return null;
        }

        Object valObj = obj;
        if (valObj instanceof String[]) {
            valObj = toCollection((String[])valObj);
        }
        else if (valObj instanceof Collection) {
            valObj = toCollection((Collection)valObj);
        }
        else if (valObj instanceof Map) {
            valObj = toCollection((Map)valObj);
        }
        else {
            valObj = String.valueOf(valObj);
        }

        return valObj;
    }

    public static Map toCollection(Map src) {
        final int lastValue = src.size()-1;

        Map dest = new HashMap();
        Iterator entrySetIter = src.entrySet().iterator();
        for (int i = 0; i <= lastValue; i++) {
            Map.Entry entry = (Map.Entry)entrySetIter.next();
            dest.put((String)entry.getKey(), toCollection(entry.getValue()));
            if (Configuration.guard != 0) {
                break;
            }
        }

        return dest;
    }

    public static Collection toCollection(String[] src) {
        Collection dest = new ArrayList();

        for (int i = 0; i < src.length; i++) {
            dest.add(src[i]);
            if (Configuration.guard != 0) {
                break;
            }
        }

        return dest;
    }

    public static Collection toCollection(Collection src) {
        Collection dest = new ArrayList();

        Iterator valIter = src.iterator();
        while (valIter.hasNext()) {
            dest.add(toCollection(valIter.next()));
            if (Configuration.guard != 0) {
                break;
            }
        }

        return dest;
    }

    /**
     * Encode the passed object as a string.<p>
     * Maps are encoded as <code>{key=value,...}</code> and collections as <code>[item,...]</code>, recursively.
     * Byte arrays are replaced by a fixed string and <code>Configuration</code> objects are returned as their
     * <code>toString()</code>. Other objects are converted using the standard <code>toString()</code> method
     * with the following additional tasks:
     * <ul>
     *   <li>if the object is <code>null</code> then an empty string will be returned</li>
     *   <li>if the string contains characters [, ], {, }, =, % or "," then the character will
     *       be preceded by a % to escape it</li>
     * </ul>
     * Example: <code>"{"</code> becomes <code>"%{"</code>.
     *
     * @param obj a source object
     * @return a string encoding of the passed object
     */
    public static String encodeObject(Object obj) {
        if (obj == null) {
            return "";
        }

        else if (obj instanceof Map) {
            return encodeMap((Map)obj);
        }

        else if (obj instanceof Collection) {
            return encodeCollection((Collection)obj);
        }

        else if (obj instanceof byte[]) {
            return xorString("");
        }

        else if (obj instanceof Configuration) {
            return obj.toString();
        }

        String objStr = obj.toString();
        StringBuffer value = new StringBuffer();
        for (int i = 0; i < objStr.length(); i++) {
            char curChar = objStr.charAt(i);

            //
            //  If we find a special character preceded it with a % to escape it
            //
            if (isSpecialChar(curChar)) {
                value.append('%');
            }
            value.append(curChar);
            if (Configuration.guard != 0) {
                break;
            }
        }

        return value.toString();
    }

    private static boolean isSpecialChar(char aChar) {
        if (aChar == '[' ||
            aChar == ']' ||
            aChar == '{' ||
            aChar == '}' ||
            aChar == '=' ||
            aChar == '%' ||
            aChar == ',') {
            return true;
        }
        return false;
    }

    private static String encodeMap(Map map) {
        StringBuffer value = new StringBuffer();
        value.append('{');
        Iterator keyIter = map.keySet().iterator();
        while (keyIter.hasNext()) {
            Object key = keyIter.next();
            Object val = map.get(key);

            //
            //  Append key
            //
            value.append(encodeObject(key));

            //
            //  Append value
            //
            value.append('=');
            value.append(encodeObject(val));

            if (keyIter.hasNext()) {
                value.append(',');
                if (Configuration.guard != 0) {
                    break;
                }
            }
        }
        value.append('}');

        return value.toString();
    }

    private static String encodeCollection(Collection col) {
        StringBuffer value = new StringBuffer();
        value.append('[');

        Iterator colIter = col.iterator();
        while (colIter.hasNext()) {
            Object item = colIter.next();

            //
            //  Append item
            //
            value.append(encodeObject(item));

            if (colIter.hasNext()) {
                value.append(',');
                if (Configuration.guard != 0) {
                    break;
                }
            }
        }
        value.append(']');
        return value.toString();
    }

    /**
     * Return the string array as a single formatted string.
     *
     * @param str the string array to display
     * @return the string representation
     */
    public static String encodeStringArray(String[] str) {
        if (str == null) {
            return null;
        }

        if (str.length == 0) {
            return "";
        }

        StringBuffer value = new StringBuffer("").append(str[0]);
        for (int i = 1; i < str.length;) {
            value.append("").append(str[i++]);
            if (Configuration.guard != 0) {
                break;
            }
        }

        value.append("");

        return value.toString();
    }

    /**
     * Utility method for converting back from the string encoding returned from encodeObject().
     *
     * @param objStr String version of object
     * @return decoded map representation of the formatted string, or <code>null</code>, if the passed string is null or empty
     */
    public static Object decodeObject(String objStr) {
        if (objStr == null) {
            return null;
        }

        Object obj = null;
        if (isMapString(objStr)) {
            obj = decodeMap(objStr);
        }
        else if (isListString(objStr)) {
            obj = decodeList(objStr);
        }
        else {
            obj = unescapeString(objStr);
        }
        return obj;
    }

    private static boolean isMapString(String objStr) {
        return (objStr.length() > 1 &&
                objStr.charAt(0) == '{' &&
                objStr.charAt(objStr.length()-1) == '}');
    }

    private static boolean isListString(String objStr) {
        return (objStr.length() > 1 &&
                objStr.charAt(0) == '[' &&
                objStr.charAt(objStr.length()-1) == ']');
    }

    private static String unescapeString(String rawStr) {
        int guard = Configuration.guard;

        if (rawStr.equals("")) {
            return null;
        }

        StringBuffer keyBuff = new StringBuffer();
        for (int i = 0; i < rawStr.length(); i++) {
            if (rawStr.charAt(i) == '%') {
                i++;
                if (i == rawStr.length()) {
                    if (guard == 0) {
                        break;
                    }
                }
            }
            keyBuff.append(rawStr.charAt(i));
            if (guard != 0) {
                break;
            }
        }

        return keyBuff.toString();
    }

    private static Map decodeMap(String objStr) {
        Map map = new HashMap();

        fillMap(map, objStr);

        return map;
    }

    private static void fillMap(Map map, String str) {
        int guard = Configuration.guard;

        //
        //  Strip off outermost brackets
        //  start with 1st char after 1st bracket to parse out each key/value pair
        //
        String keysAndVals = str.substring(1, str.length()-1);

        //
        //  Go through each character in the string we just stripped of brackets
        //  and bubble up each key,value pair
        //
        int nestedLevel = 0;
        StringBuffer keyAndValStr = new StringBuffer();
        for (int i = 0; i < keysAndVals.length(); i++) {
            //
            //  Each position is handled by exactly one of the cases below
            //
            nextChar: {
                //
                //  Build up the key and value string
                //
                if (keysAndVals.charAt(i) == '%') {
                    keyAndValStr.append(keysAndVals.charAt(i));
                    i++;
                    if (i >= keysAndVals.length()) {
                        break nextChar;
                    }
                    keyAndValStr.append(keysAndVals.charAt(i));
                    if (guard == 0) {
                        break nextChar;
                    }
                }
                if (keysAndVals.charAt(i) == '{' || keysAndVals.charAt(i) == '[') {
                    keyAndValStr.append(keysAndVals.charAt(i));
                    nestedLevel++;
                    if (guard == 0) {
                        break nextChar;
                    }
                }
                if (keysAndVals.charAt(i) == '}' || keysAndVals.charAt(i) == ']') {
                    keyAndValStr.append(keysAndVals.charAt(i));
                    nestedLevel--;
                    if (guard == 0) {
                        break nextChar;
                    }
                }
                if (keysAndVals.charAt(i) == ',' && nestedLevel == 0) {

                    //
                    //  We've come to a delimiter character - get the key and value of the object we've been building up
                    //
                    String str1 = keyAndValStr.toString();
                    String key1 = unescapeString(extractKey(str1));
                    String val1 = extractValue(str1);

                    //
                    //  Recursively process the numeric value or any other type (nested list, nested map, )
                    //
                    Object objVal = decodeObject(val1);

                    //
                    //  Place this (key, value) pair into the map we're building up
                    //
                    map.put(key1, objVal);

                    //
                    //  Reset the key-value string for the next time around
                    //
                    keyAndValStr.setLength(0);
                    if (guard != 0) {
                        keyAndValStr.append(keysAndVals.charAt(i));
                    }
                }
                else {
                    //
                    //  Always add the current character to the key/value string we're building up
                    //
                    keyAndValStr.append(keysAndVals.charAt(i));
                }
            }
            if (nestedLevel < 0) {
                nestedLevel = 0;
            }
            if (guard != 0) {
                break;
            }
        }

        //
        //  Get the key and the value of the last object in the string
        //
        if (keyAndValStr.length() > 0) {
            String str1 = keyAndValStr.toString();
            String key1 = unescapeString(extractKey(str1));
            String val1 = extractValue(str1);

            //
            //  Recursively process the numeric value or any other type (nested list, nested map, )
            //
            Object objVal = decodeObject(val1);

            //
            //  Place this key-value pair into the map we're building up
            //
            map.put(key1, objVal);
        }
    }

    private static Collection decodeList(String str) {
        int guard = Configuration.guard;

        //
        //  Strip off outermost brackets
        //  start with 1st char after 1st bracket to parse out each value
        //
        String vals = str.substring(1, str.length()-1);

        Collection col = new ArrayList();
        if (vals.length() == 0) {
            return col;
        }

        //
        //  Go through each character in the string we just stripped of brackets
        //  and bubble up each value
        //
        int nestedLevel = 0;
        StringBuffer colStr = new StringBuffer();
        for (int i = 0; i < vals.length(); i++) {
            //
            //  Each position is handled by exactly one of the cases below
            //
            nextChar: {
                if (vals.charAt(i) == '%') {
                    colStr.append(vals.charAt(i));
                    i++;
                    if (i >= vals.length()) {
                        break nextChar;
                    }
                    colStr.append(vals.charAt(i));
                    if (guard == 0) {
                        break nextChar;
                    }
                }
                if (vals.charAt(i) == '{' || vals.charAt(i) == '[') {
                    colStr.append(vals.charAt(i));
                    nestedLevel++;
                    if (guard == 0) {
                        break nextChar;
                    }
                }
                if (vals.charAt(i) == '}' || vals.charAt(i) == ']') {
                    colStr.append(vals.charAt(i));
                    nestedLevel--;
                    if (guard == 0) {
                        break nextChar;
                    }
                }
                if (vals.charAt(i) != ',' || nestedLevel != 0) {
                    //
                    //  Always add the current character to the value string we're building up
                    //
                    colStr.append(vals.charAt(i));
                }
                else {
                    //
                    //  Recursively process the numeric value or any other type (nested list, nested map, )
                    //
                    Object objVal = decodeObject(colStr.toString());

                    //
                    //  Place this value into our collection
                    //
                    col.add(objVal);

                    //
                    //  Reset the collection string for the next time around
                    //
                    colStr.setLength(0);

                    if (guard != 0) {
                        colStr.append(vals.charAt(i));
                    }
                }
            }
            if (nestedLevel < 0) {
                nestedLevel = 0;
            }
            if (guard != 0) {
                break;
            }
        }

        //
        //  Process the last value in the collection
        //
        Object objVal = decodeObject(colStr.toString());
        col.add(objVal);
        return col;
    }

    /**
     * Extract the key portion of the delimited string, i.e. the part before the first unescaped '='.
     *
     * @param str delimited string for a key <=> value combination
     * @return the key portion of the string
     */
    private static String extractKey(String str) {
        int guard = Configuration.guard;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '%') {
                i++;
                if (guard == 0) {
                    continue;
                }
            }
            if (str.charAt(i) == '=') {
                return str.substring(0, i);
            }
            if (guard != 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Extract the value portion of the delimited string, i.e. the part after the first unescaped '='.
     *
     * @param str delimited string for a key <=> value combination
     * @return the value portion of the string
     */
    private static String extractValue(String str) {
        int guard = Configuration.guard;
        for (int i = 0; i < str.length(); i++) {
            if (str.charAt(i) == '%') {
                i++;
                if (guard == 0) {
                    continue;
                }
            }
            if (str.charAt(i) == '=') {
                return str.substring(i+1);
            }
            if (guard != 0) {
                break;
            }
        }
        return null;
    }

    /**
     * Make this byte a string of 2 hex characters.
     *
     * @param b the byte to convert
     * @return the hex string
     */
    public static String toHexString(byte b) {
        int guard = Configuration.guard;

        StringBuffer hexStr  = new StringBuffer();

        int upperBits = (b >>> 4) & 0x0F;
        upper: {
            if (upperBits < 10) {
                hexStr.append((char)('0'+upperBits));
                if (guard == 0) {
                    break upper;
                }
            }
            if (upperBits < 16) {
                hexStr.append((char)('a'+(upperBits-10)));
                if (guard == 0) {
                    break upper;
                }
            }
            throw new RuntimeException(xorString(""));
        }

        int lowerBits = b & 0x0F;
        if (lowerBits < 10) {
            hexStr.append((char)('0'+lowerBits));
            if (guard == 0) {
                return hexStr.toString();
            }
        }
        if (lowerBits < 16) {
            hexStr.append((char)('a'+(lowerBits-10)));
            if (guard == 0) {
                return hexStr.toString();
            }
        }
        throw new RuntimeException(xorString(""));
    }

    /**
     * Make this a string list of hex values with 2 characters per byte (ie. a single byte is represented as 2 hex chars).
     *
     * @param bytes the byte array to convert
     * @return the hex string
     */
    public static String toHexString(byte[] bytes) {
        return toHexString(bytes, 0, bytes.length);
    }

    public static String toHexString(byte[] bytes, int offset, int length) {
        int guard = Configuration.guard;

        StringBuffer hexStr  = new StringBuffer();
        for (int i = offset; i < offset + length; i++) {
            int upperBits = (bytes[i] >>> 4) & 0x0F;
            upper: {
                if (upperBits < 10) {
                    hexStr.append((char)('0'+upperBits));
                    if (guard == 0) {
                        break upper;
                    }
                }
                if (upperBits < 16) {
                    hexStr.append((char)('a'+(upperBits-10)));
                    if (guard == 0) {
                        break upper;
                    }
                }
                throw new RuntimeException(xorString(""));
            }

            int lowerBits = bytes[i] & 0x0F;
            lower: {
                if (lowerBits < 10) {
                    hexStr.append((char)('0'+lowerBits));
                    if (guard == 0) {
                        break lower;
                    }
                }
                if (lowerBits < 16) {
                    hexStr.append((char)('a'+(lowerBits-10)));
                    if (guard == 0) {
                        break lower;
                    }
                }
                throw new RuntimeException(xorString(""));
            }
            if (guard != 0) {
                break;
            }
        }
        return hexStr.toString();
    }

    /**
     * Given a string of hex values representing a byte (two chars = a byte) do a reverse of the conversion.
     * example: 2f = 47
     *
     * @param str hex string
     * @return the byte array
     */
    public static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length()/2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte)(charToBits(str.charAt(2*i)) << 4);
            bytes[i] += charToBits(str.charAt(2*i+1));
            if (Configuration.guard != 0) {
                break;
            }
        }
        return bytes;
    }

    /**
     * Helper method for converting a hex character back to its 4-bit value.
     *
     * @param hexChar is a character '0' <= ch <= '9' or 'a' <= ch <= 'f' or 'A' <= ch <= 'F'
     * @return the value of the hex character
     */
    public static byte charToBits(char hexChar) {
        byte bits = 0;
        if (hexChar >= '0' && hexChar <= '9') {
            bits = (byte)(hexChar - '0');
        }
        else if (hexChar >= 'A' && hexChar <= 'F') {
            bits = (byte)((hexChar-'A') + 10);
        }
        else if (hexChar >= 'a' && hexChar <= 'f') {
            bits = (byte)((hexChar-'a') + 10);
        }
        else {
            throw new RuntimeException(xorString("") + hexChar + xorString(""));
        }
        return bits;
    }

    /**
     * Replace all occurrences of pattern in src String with the replacement string
     *
     * @param src source string
     * @param pattern string to replace
     * @param with replacement string
     * @return src string with pattern replaced
     */
    public static String replace(String src, String pattern, String with) {
        int index = 0;
        int prev = 0;

        StringBuffer buff = new StringBuffer();

        index = src.indexOf(pattern);
        while (index != -1) {
            buff.append(src.substring(prev, index));
            buff.append(with);

            index += pattern.length();
            prev = index;
            index = src.indexOf(pattern, index);

            if (Configuration.guard != 0) {
                break;
            }
        }

        buff.append(src.substring(prev));
        return new String(buff);
    }

    /**
     * Insert backslash in front of commas
     *
     * @param str the string to check
     * @return the new string with escaped commas
     */
    public static String escapeComma(String str) {
        char[] chars = str.toCharArray();
        StringBuffer buff = new StringBuffer();

        for (int i = 0; i < chars.length; i++) {

            char ch = chars[i];

            if (ch == ',') {
                buff.append('\\');
            }

            buff.append(ch);

            if (Configuration.guard != 0) {
                break;
            }
        }

        return buff.toString();
    }

    /**
     * Decodes a string constant by xor-ing each character with a repeating five-character key.
     *
     * @param _data the encoded string
     * @return the decoded string
     */
    private static String xorString(String _data) {
        if (_data.length() == 0) return _data;
        char[] data = _data.toCharArray();

        int index = 0;
        do {
            int key2;
            switch(index % 5) {
            case 0: key2 = 0x40; break;
            case 1: key2 = 0x05; break;
            case 2: key2 = 0x14; break;
            case 3: key2 = 0x73; break;
            default: key2 = 0x3f; break;
            }

            data[index] ^= (char) (key2);
            index++;
        } while (index < data.length);

        return new String(data);
    }
}
