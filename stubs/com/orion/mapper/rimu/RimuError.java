package com.orion.mapper.rimu;

/**
 * Stand-in for the mapping library's RimuError (an outside library of the program's
 * maker that no registry serves). Called members only.
 */
public class RimuError extends Exception {

    /** No node at the path. */
    public static final int NOT_FOUND = 1;
    /** The node can't take the value. */
    public static final int NOT_WRITABLE = 2;

    private final int errorNum;

    public RimuError(int errorNum, String message) {
        super(message);
        this.errorNum = errorNum;
    }

    public int getErrorNum() {
        return errorNum;
    }
}
