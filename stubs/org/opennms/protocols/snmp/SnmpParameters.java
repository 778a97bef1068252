// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

/** The community and protocol version a peer is spoken to with. */
public class SnmpParameters {

    private String readCommunity = "public";
    private int version = SnmpSMI.SNMPV1;

    public void setReadCommunity(String readCommunity) {
        this.readCommunity = readCommunity;
    }

    public String getReadCommunity() {
        return readCommunity;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public int getVersion() {
        return version;
    }
}
