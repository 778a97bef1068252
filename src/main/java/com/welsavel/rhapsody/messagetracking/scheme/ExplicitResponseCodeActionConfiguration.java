/*
 * Adds a readable and settable response code to a response code action configuration.
 */
package com.welsavel.rhapsody.messagetracking.scheme;

public interface ExplicitResponseCodeActionConfiguration extends ResponseCodeActionConfiguration {

    void setCode(String code);
    String getCode();
}
