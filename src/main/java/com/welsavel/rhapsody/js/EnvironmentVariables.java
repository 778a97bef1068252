package com.welsavel.rhapsody.js;

import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.variables.DefaultVariablesEvaluator;
import com.welsavel.rhapsody.variables.VariablesManager;

/**
 * JS Function object for interrogating environment variables.
 *
 */
public class EnvironmentVariables {
  public EnvironmentVariables() {
  }

  /**
   * Return the value of the environment variable specified by <code>name</code>.
   * Names beginning with a certain prefix are evaluated by
   * <code>substituteVariables</code> instead.
   *
   * @return the value of an environment variable.
   */
  public static String getVariable(String name) {
    if(name.startsWith(decodeString(""))) {
      return substituteVariables(name);
    } else {
      return StateManager.getInstance().getVariablesManager().getValue(name);
    }
  }

  public static String substituteVariables(String variableName) {
    VariablesManager vManager = StateManager.getInstance().getVariablesManager();
    DefaultVariablesEvaluator evaluator = new DefaultVariablesEvaluator();
    return evaluator.evaluate(variableName, vManager);
  }
	
	// XOR-decodes an obfuscated string constant.
	private static String decodeString(final String value) {
		if (value.length() == 0) return value;
		final char[] buf = value.toCharArray();
		final int length = buf.length;
		int i = 0;
		do {
			buf[i] = (char) (buf[i] ^ ("\010\016q- ".toCharArray())[i % 5]);
			i++;
		} while (i < length);
		return new String(buf);
	}
}
