package com.welsavel.rhapsody.variables;

public interface VariablesEvaluator {
    /**
     * result classes of check method
     */
    public static final CheckResult NO_VARIABLES = new CheckResult();
    public static final CheckResult ONE_SINGLE_VARIABLE = new CheckResult();
    public static final CheckResult MIXED_VARIABLES = new CheckResult();

    /**
     * check a string for variables
     */
    CheckResult checkForVariables(String text);

    /**
     * evaluate the variable expressions in a string
     * @param text the string to evaluate
     * @param variables method will be called to resolve variables
     * @return the evaluated string
     */
    String evaluate(String text, VariablesProvider variables);

    
    /**
     * classes for check method
     */
    public static class CheckResult {
    }
}
