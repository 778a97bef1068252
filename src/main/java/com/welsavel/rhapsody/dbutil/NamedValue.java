/*
 * Holds one mutable string value with package-level access.
 */
package com.welsavel.rhapsody.dbutil;

class NamedValue {
    String value;
    
    NamedValue(String value) {
        this.value = value;
    }
}
