/*
 * Visitor that appends each visited value to a caller-supplied list, storing an empty string for
 * null, so every visited field gets exactly one entry.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

import java.util.List;

class ValueCollector implements FieldValueVisitor {
    private final List values;
    private final AbstractFieldExtractor owner;

    ValueCollector(AbstractFieldExtractor owner, List values) {
        this.owner = owner;
        this.values = values;
    }

    public void visit(String fieldName, String fieldValue) {
        if (fieldValue == null) {
            fieldValue = "";
        }
        values.add(fieldValue);
    }
}
