package com.welsavel.rhapsody.admin.exception;

/**
 * Base class for all system administration related exceptions.
 */
public class AdministrationException extends Exception {

   /**
    * Creates a new <code>AdministrationException</code> instance.
    */
   public AdministrationException() {
   }

   /**
    * Creates a new <code>AdministrationException</code> instance with the
    * specified detail message.
    *
    * @param message a <code>String</code> value
    */
   public AdministrationException(final String message) {
      super(message);
   }
}
