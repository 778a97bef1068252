/*
 * Holds one named variable with two optional values, one set at system level and one at
 * configuration level, plus an encrypted flag; callers set either value and read the effective one
 * through getValue.
 */
package com.welsavel.rhapsody.variables;

class VariableRecord {
    private String name;
    private String systemValue;
    private String configValue;
    private boolean encrypted;

    public VariableRecord(String name)
    {
        this.name = name;
        this.encrypted = false;
        this.systemValue = null;
        this.configValue = null;
    }
    
    // the config value takes precedence over the system value
    public String getValue()
    {
        // Example: a null config value and a system value of "a" give "a"; when both are null the
        // result is the empty string, never null.
        if (configValue != null)
            return configValue;
        else if (systemValue != null)
            return systemValue;
        else
            return "";
    }
    
    public String getName()
    {
        return name;
    }

    public void setSystemValue(String systemValue) {
        this.systemValue = systemValue;
    }

    public String getSystemValue() {
        return systemValue;
    }

    public void setConfigValue(String configValue) {
        this.configValue = configValue;
    }

    public String getConfigValue() {
        return configValue;
    }

    public void setEncrypted(boolean encrypted) {
        this.encrypted = encrypted;
    }

    public boolean isEncrypted() {
        return encrypted;
    }
    
    /**
     * Resets both values to null but keeps the name and the encrypted flag, so getValue then
     * returns the empty string.
     */
    public void clear() {
        systemValue = null;
        configValue = null;
    }
}
