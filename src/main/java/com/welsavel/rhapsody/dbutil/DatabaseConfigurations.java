/*
 * Shared DatabaseConfiguration instances, one per listed database type, each created once as a
 * static constant.
 */
package com.welsavel.rhapsody.dbutil;

public class DatabaseConfigurations {

    public static final DatabaseConfiguration MSSQLConfiguration = new BasicUrlConfiguration();
    public static final DatabaseConfiguration OracleConfiguration = new SuffixUrlConfiguration();
    public static final DatabaseConfiguration MySQLConfiguration = new HostPortDatabaseConfiguration();
    public static final DatabaseConfiguration MSAccessConfiguration = new SuffixDatabaseConfiguration();

    /**
     * Returns a new array on each call in a fixed order, so callers can change it without
     * affecting the constants.
     */
    public static DatabaseConfiguration[] getAvailableDatabases() {
        return new DatabaseConfiguration[] {
            MSSQLConfiguration, OracleConfiguration, MySQLConfiguration, MSAccessConfiguration };
    }

}
