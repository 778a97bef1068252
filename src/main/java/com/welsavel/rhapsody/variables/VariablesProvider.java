/*
 * Looks up variable values by name and offers an untyped iterator over the variables it holds.
 */
package com.welsavel.rhapsody.variables;

import java.util.Iterator;

public interface VariablesProvider {
    String getValue(String name);
    Iterator getIterator();
    public interface VariableEntry {
        String getName();
        String getValue();
    }
}
