package com.orion.mapper;

/**
 * Stand-in for the mapping library's Error (an outside library of the program's
 * maker that no registry serves). Called members only.
 *
 * A problem met while mapping.
 */
public class Error {

    /** Severities. */
    public static final int ERROR = 1;
    public static final int FATAL = 2;

    /** Types. */
    public static final int DEFINITION = 1;
    public static final int PARSE = 2;
    public static final int MAPPING = 3;

    private final String description;
    private final String source;
    private final int errorType;
    private final int severityLevel;
    private final long errorNumber;

    public Error(String description, String source, int errorType, int severityLevel, long errorNumber) {
        this.description = description;
        this.source = source;
        this.errorType = errorType;
        this.severityLevel = severityLevel;
        this.errorNumber = errorNumber;
    }

    public String GetDescription() {
        return description;
    }

    public String GetSource() {
        return source;
    }

    public int GetErrorType() {
        return errorType;
    }

    public int GetSeverityLevel() {
        return severityLevel;
    }

    public long GetErrorNumber() {
        return errorNumber;
    }
}
