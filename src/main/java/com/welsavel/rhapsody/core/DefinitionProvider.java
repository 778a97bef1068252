package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.core.exception.RhapsodyException;

/**
 * <p>Interface of object that can look up definition objects.</p>
 *
 */
public interface DefinitionProvider {
  /**
   * Obtain the definition object with the specified name.
   *
   * @param name The name of the definition to be returned. The specified name should correspond to
   * a known definition.
   *
   * @return The definition object, or <code>null</code> if the specified name does not correspond
   * to a known definition.
   */
  public Definition getDefinition(String name) throws RhapsodyException;
}
