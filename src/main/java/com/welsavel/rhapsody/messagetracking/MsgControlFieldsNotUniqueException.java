package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.util.NestedException;

/**
 * Custom exception class for when message control fields are not unique.
 */
public class MsgControlFieldsNotUniqueException extends NestedException {

    /**
     * Constructor that takes in the error message for the exception.
     * 
     * @param errorMessage The error message for the exception.
     */
    public MsgControlFieldsNotUniqueException (String errorMessage) {
        super(errorMessage);
    }
    
    /**
     * Constructor that takes in the error message for the exception and
     * an exception that caused this to be raised.
     * 
     * @param errorMessage The error message for the exception.
     * @param cause The exception that caused this one.
     */
    public MsgControlFieldsNotUniqueException (String errorMessage, 
            Exception cause) {
        
        super(errorMessage, cause);
        
    }
}
