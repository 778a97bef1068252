/*
 * Supplies configuration code with the variables provider, a variables evaluator and the password
 * encryptor. The provider is taken from the owning SystemConfiguration, and the encryptor from the
 * SecurityManager singleton.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.security.Encryptor;
import com.welsavel.rhapsody.util.ConfigurationContext;
import com.welsavel.rhapsody.variables.DefaultVariablesEvaluator;
import com.welsavel.rhapsody.variables.VariablesEvaluator;
import com.welsavel.rhapsody.variables.VariablesProvider;

class DefaultConfigurationContext implements ConfigurationContext {

  private final SystemConfiguration owner;
  private VariablesEvaluator variablesEvaluator;

  DefaultConfigurationContext(SystemConfiguration owner) {
    this.owner = owner;
    variablesEvaluator = null;
  }

  /**
   * Each call asks the owner again, so a variable manager that the owner replaces is seen here.
   */
  public VariablesProvider getVariablesProvider() {
    return owner.getVariableManager();
  }

  /**
   * The evaluator is built on the first call and the same instance is returned afterwards.
   */
  public VariablesEvaluator getVariablesEvaluator() {
    if (null == variablesEvaluator)
      variablesEvaluator = new DefaultVariablesEvaluator();
    return variablesEvaluator;
  }

  public Encryptor getPasswordEncryptor() {
    return com.welsavel.rhapsody.security.SecurityManager.getInstance().getPasswordEncryptor();
  }
  
}
