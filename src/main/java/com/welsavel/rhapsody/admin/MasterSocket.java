/*
 * Extends CommandSource with socket settings and a callback that receives a SocketCommandThread.
 */
package com.welsavel.rhapsody.admin;

public interface MasterSocket extends CommandSource {

    /**
     * 30 * 1000 evaluates to 30000.
     */
    static final public int COUNT_EVENT_INTERVAL = 30 * 1000;


    static final public String ADMIN_PORT_KEY = "";

    final static public int SOCKET_TIMEOUT = 1000;

    static final public String USE_SSL_KEY = "";

    static final public String SECURE_TRUSTS = "";

    static final public String SECURE_KEYS = "";


    public void socketCommandThreadAvailable(SocketCommandThread thread);

}
