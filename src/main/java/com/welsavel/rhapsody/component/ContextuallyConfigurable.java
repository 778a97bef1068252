package com.welsavel.rhapsody.component;

import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationContext;

/**
 * Provides a method for a component to obtain contextual configuration options.
 *
 */
public interface ContextuallyConfigurable {

  /**
   * Obtain contextual configuration options.
   *
   * @param configuration The configuration options.
   * @param context The configuration context.
   */
  public void configure(Configuration configuration, ConfigurationContext context) throws RhapsodyException;

}
