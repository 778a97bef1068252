/*
 * Tells password-protected conversion to skip a value that the owner's variables evaluator
 * classifies as ONE_SINGLE_VARIABLE; the attribute name plays no part.
 */
package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.util.ConfigurationPasswordProtection;
import com.welsavel.rhapsody.variables.VariablesEvaluator;

class SingleVariableIgnoreRule implements
    ConfigurationPasswordProtection.ProtectedConversionIgnore {

  private final SystemConfiguration owner;

  SingleVariableIgnoreRule(SystemConfiguration owner) {
    this.owner = owner;
  }

  public boolean isIgnored(String attr, String val) {
    return owner.getConfigurationContext().getVariablesEvaluator()
        .checkForVariables(val) == VariablesEvaluator.ONE_SINGLE_VARIABLE;
  }
  
}
