/*
 * Mutable pair of name and value strings; the no-argument constructor leaves both null.
 * IndexedStatement keeps a list of these.
 */
package com.welsavel.rhapsody.dbutil;

public class ColumnValue {

    private String name;
    private String value;

    public ColumnValue () {
        this(null, null);
    }

    public ColumnValue (String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

} // end of ColumnValue
