package com.welsavel.rhapsody.js;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * An Interface for JS objects which may need initializing once they
 * are created only once per instance of a scope passed as
 * a parameter.  Classes which implement this method must be careful
 * to:
 * <ul><li>Mark this initializable object with the scope to indicate
 *         it was initialized in that scope so multiple calls to <code>initialize</code>
 *         don't get executed, and
 *     <li>Don't create a new object if an object was already created
 *         in that same scope.</ul>
 *
 *
 */
public interface Initializer {

  /**
   * Initialize the construct in the scope passed in as a parameter.
   *
   * @param cx the context used for execution.
   * @param scope the scope to be initialized.
   */
  void initialize(Context cx, Scriptable scope)
        throws Exception;

  /**
   * De-Initialize the construct in the scope passed in as a parameter.
   *
   * @param cx the context used for execution.
   * @param scope the scope to be de-initialized.
   */
  void deinitialize(Context cx, Scriptable scope)
        throws Exception;

}
