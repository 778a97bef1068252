/*
 * Signals a parse failure and carries a count of bytes consumed. The count is set in the
 * constructor and can be changed later through the setter.
 */
package com.welsavel.rhapsody.util;

public class ParseException extends Exception {

    // ======================================================
    // attributes
    // ======================================================
    private int bytesConsumed = 0;

    // ======================================================
    // constructors
    // ======================================================
    public ParseException( String msg, int bytesConsumed ) {
        
        super(msg);
        // The count is stored as given, with no range check, so zero or negative values pass
        // through unchanged.
        this.bytesConsumed = bytesConsumed;
    }
    
    
    // ======================================================
    // getters/setters
    // ======================================================
    public int getBytesConsumed() {
    
        return bytesConsumed;
    }
    
    public void setBytesConsumed( int bytesConsumed ) {
    
        this.bytesConsumed = bytesConsumed;
    }
    
}
