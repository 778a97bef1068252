/*
 * Visitor that appends each non-null value to a caller-supplied buffer, so absent fields add
 * nothing to the joined result.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

class ValueConcatenator implements FieldValueVisitor {
    private final StringBuffer buffer;

    private final ResponseMessageParser owner;

    ValueConcatenator(ResponseMessageParser owner, StringBuffer buffer) {
        this.owner = owner;
        this.buffer = buffer;
    }

    public void visit(String fieldName, String fieldValue) {
        if (fieldValue != null) {
            buffer.append(fieldValue);
        }
    }
}
