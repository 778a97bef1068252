/*
 * Extends the read-only provider with writes: values can be set by name at system or configuration
 * level, deleted, and loaded from or saved to maps of files through an Encryptor.
 */
package com.welsavel.rhapsody.variables;

import com.welsavel.rhapsody.security.Encryptor;

import java.util.Map;

public interface VariablesManager extends VariablesProvider {
    public void setSystemValue(String name, String value, boolean hidden);
    public void setConfigValue(String name, String value);
    public void deleteVariable(String name);
    
    public void loadSystemValues(Map files, Encryptor decryptor);
    public void saveSystemValues(Map files, Encryptor encryptor);
    
    public void loadConfigValues(Map files, Encryptor decryptor);
    public void saveConfigValues(Map files, Encryptor encryptor);
}
