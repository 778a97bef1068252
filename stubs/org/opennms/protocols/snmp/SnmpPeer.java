// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import java.net.InetAddress;

/** The remote SNMP host a session sends to. */
public class SnmpPeer {

    private final InetAddress peer;
    private int port = 161;
    private int retries;
    private int timeout;
    private final SnmpParameters parameters = new SnmpParameters();

    public SnmpPeer(InetAddress peer) {
        this.peer = peer;
    }

    public InetAddress getPeer() {
        return peer;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getPort() {
        return port;
    }

    public void setRetries(int retries) {
        this.retries = retries;
    }

    public int getRetries() {
        return retries;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public int getTimeout() {
        return timeout;
    }

    public SnmpParameters getParameters() {
        return parameters;
    }
}
