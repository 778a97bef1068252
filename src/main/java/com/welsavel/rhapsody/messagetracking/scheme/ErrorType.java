package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.HashMap;
import java.util.Map;

public final class ErrorType {

    private static final Map registry = new HashMap();

    public static final ErrorType DUPLICATE_RESPONSE = new ErrorType(ENC(""));
    public static final ErrorType LATE_RESPONSE = new ErrorType(ENC(""));
    public static final ErrorType MAX_TIMEOUT_RESENDS = new ErrorType(ENC(""));
    public static final ErrorType UNRECOGNIZED_MESSAGE = new ErrorType(ENC(""));
    public static final ErrorType UNSOLICITED_RESPONSE = new ErrorType(ENC(""));
    public static final ErrorType RESPONSE_CODE = new ErrorType(ENC(""));

    private final String name;

    private ErrorType(String name) {
        this.name = name;
        registry.put(name, this);
    }

    public static ErrorType valueOf(String string) {
        if (string == null) {
            throw new NullPointerException(ENC(""));
        }

        ErrorType instance = (ErrorType)registry.get(string);

        if (instance == null) {
            throw new IllegalArgumentException(ENC("")+string);
        }

        return instance;
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return this.getName();
    }

    public int hashCode() {
        return this.getName().hashCode();
    }

    private static final String ENC(String str) {
        if (str.length() == 0) return str;
        int n = 0;

        char[] plainArray = str.toCharArray();
        for (boolean flag = false; !flag || n < plainArray.length; n++) {
            int c = switch (n % 5) {
                case 0 -> '\u000f';
                case 1 -> '\n';
                case 2 -> '0';
                case 3 -> '\u007f';
                default -> '/';
            };
            plainArray[n] = (char)(plainArray[n] ^ c);
            flag = true;
        }

        return new String(plainArray);
    }
}
