package com.welsavel.rhapsody.core;

import com.welsavel.rhapsody.util.ConfigurationPasswordProtection;
import com.welsavel.rhapsody.variables.VariablesEvaluator;

class SingleVariableIgnoreRule implements
    ConfigurationPasswordProtection.ProtectedConversionIgnore {

  private final ConfigManager owner;

  SingleVariableIgnoreRule(ConfigManager owner) {
    this.owner = owner;
  }

  public boolean isIgnored(String attr, String val) {
    return owner.getConfigurationContext().getVariablesEvaluator()
        .checkForVariables(val) == VariablesEvaluator.ONE_SINGLE_VARIABLE;
  }
  
}
