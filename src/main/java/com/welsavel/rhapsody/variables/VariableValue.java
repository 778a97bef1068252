/*
 * Mutable pair of a string and a flag that marks whether it is a variable.
 */
package com.welsavel.rhapsody.variables;

final class VariableValue {
    public boolean isVariable;
    public String value;

    public VariableValue(String val, boolean isVar)
    {
        value = val;
        isVariable = isVar;
    }
}
