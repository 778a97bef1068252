/*
 * Immutable name and value pair handed out as a VariableEntry; it also holds the manager that
 * created it, which none of its shown methods read.
 */
package com.welsavel.rhapsody.variables;

class DefaultVariableEntry implements VariablesProvider.VariableEntry {
    private final String name;
    private final String value;
    private final DefaultVariablesManager manager;
    
    DefaultVariableEntry(DefaultVariablesManager manager, String name, String value) {
        this.manager = manager;
        this.name = name;
        this.value = value;
    }
    
    public String getName() {
        return name;
    }
    
    public String getValue() {
        return value;
    }
}
