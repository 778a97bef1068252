package com.welsavel.rhapsody.js;

/**
 * An initializer that may supply the class loader used while the script runs.
 */

public interface ModuleInitializer extends Initializer {
   /**
    * Gets the ClassLoader for the context objects.
    * @return context class loader, or <CODE>null</CODE> if there is none
    */
   public ClassLoader getContextClassLoader();
}
