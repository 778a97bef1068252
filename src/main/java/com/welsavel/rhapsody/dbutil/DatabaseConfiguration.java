/*
 * Describes one database kind: its default driver, URL format and name.
 */
package com.welsavel.rhapsody.dbutil;

public interface DatabaseConfiguration {

    public String getDefaultDriver();

    public String getURL(String server, int port, String database);

    public String getDatabaseName();

}
