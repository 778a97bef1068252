/*
 * Callback that receives each field name together with its extracted value, or null.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

interface FieldValueVisitor {
    public void visit(String fieldName, String fieldValue);
}
