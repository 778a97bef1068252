/*
 * Checks that a column parameter with a mixed-case name, PatientId, can have its value set and
 * then read back through the same Parameter.
 */
package com.welsavel.rhapsody.dbutil;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class ParameterMapTest {

    @Test
    public void columnValueSetUnderAMixedCaseNameIsRead() {
        ParameterMap map = new ParameterMap();
        Parameter column = new Parameter(Parameter.COLUMN_NAME, "PatientId");
        map.addParam(column);
        map.setParamValue(column, "1042");
        assertEquals("1042", map.getValue(column));
    }
}
