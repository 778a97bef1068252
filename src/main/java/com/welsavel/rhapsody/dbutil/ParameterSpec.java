/*
 * Parses a parameter declaration into a numeric kind and a bare name, using the leading marker
 * character, and keeps the value paired with it. matches then compares the spec with a Parameter
 * by kind and by name, ignoring case. A bad declaration raises SAXException, which aborts SAX
 * parsing for the caller that supplies it.
 */
package com.welsavel.rhapsody.dbutil;

import org.xml.sax.SAXException;

class ParameterSpec {
    final int type;
    final String name;
    final String value;
    private final DBQueryConfigHandler handler;
    
    ParameterSpec(DBQueryConfigHandler handler, String type, String value) throws SAXException {
        int flag = Parameter.loopFlag;
        this.handler = handler;
        // type must be non-empty, because charAt(0) throws StringIndexOutOfBoundsException on an
        // empty string.
        char c = type.charAt(0);
        String string = type.substring(1);
        int kind = 0;
        boolean valid = true;
        // The first character selects the parameter kind; unknown prefixes are rejected.
        switch (c) {
            case '@':
                // indexOf(...) > 0 ignores a match at position 0, so the decoded marker picks kind
                // 3 only when it appears after the first character of the name.
                kind = string.indexOf(decodeString("")) > 0 ? 3 : 2;
                if (flag == 0) break;
            case '$':
                kind = 1;
                if (flag == 0) break;
            case '`':
                kind = 4;
                // A trailing backtick is stripped, so "`col`" gives the name "col". At least one
                // character must follow the opening backtick, or charAt(-1) throws.
                if (string.charAt(string.length() - 1) == '`') {
                    string = string.substring(0, string.length() - 1);
                    if (flag != 0) {
                        valid = false;
                    }
                }
                break;
            default:
                valid = false;
                break;
        }
        if (!valid) {
            // The message wraps the full original type text, prefix included, so the failing
            // declaration can be found.
            throw new SAXException(new StringBuffer().append(decodeString("")).append(type).append("").append(decodeString("")).toString());
        }
        this.type = kind;
        this.name = string;
        this.value = value;
    }
    
    /**
     * The kind must be equal exactly, while the name ignores case. A spec built from "$Foo"
     * matches a kind-1 parameter named "foo".
     */
    boolean matches(Parameter parameter) {
        if (parameter.getType() == this.type && parameter.getName().equalsIgnoreCase(this.name)) {
            return true;
        }
        return false;
    }
    
    // XORs every character with a key that repeats every five positions.
    private static String decodeString(String x) {
        // Empty input is returned unchanged, because the do-while would otherwise read index 0.
        if (x.length() == 0) return x;
        char[] chars = x.toCharArray();
        int length = chars.length;
        int index = 0;
        do {
            int mask;
            // Index 8 gives 8 % 5 = 3 and uses mask 45; index 10 wraps back to mask 89.
            switch (index % 5) {
                case 0:
                    mask = 89;
                    break;
                case 1:
                    mask = 95;
                    break;
                case 2:
                    mask = 119;
                    break;
                case 3:
                    mask = 45;
                    break;
                default:
                    mask = 117;
                    break;
            }
            chars[index] = (char) (chars[index] ^ mask);
            index++;
        } while (index < length);
        return new String(chars);
    }
}
