package com.orion.mapper.rimu;

/**
 * Stand-in for the mapping library's ValueObject (an outside library of the program's
 * maker that no registry serves). Called members only.
 *
 * A value read from a document; null when the document holds a null.
 */
public class ValueObject {

    private final String value;

    public ValueObject(String value) {
        this.value = value;
    }

    public boolean isNull() {
        return value == null;
    }

    public String toString() {
        return value;
    }
}
