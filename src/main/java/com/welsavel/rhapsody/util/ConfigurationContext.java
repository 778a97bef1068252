/*
 * Interface giving configuration code a variables provider, a variables evaluator and an Encryptor
 * returned as the password encryptor.
 */
package com.welsavel.rhapsody.util;

import com.welsavel.rhapsody.security.Encryptor;
import com.welsavel.rhapsody.variables.VariablesEvaluator;
import com.welsavel.rhapsody.variables.VariablesProvider;

 public abstract interface ConfigurationContext
{
  public abstract VariablesProvider getVariablesProvider();

   public abstract VariablesEvaluator getVariablesEvaluator();

   public abstract Encryptor getPasswordEncryptor();
}
