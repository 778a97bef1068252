package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

/**
 * Thrown when a script does not compile or fails while it runs.
 */
public class ScriptException extends RhapsodyException {

   public ScriptException(String msg) {
      super(msg);
   }

   public ScriptException(String msg, Throwable t) {
      super(msg, t);
   }
}
