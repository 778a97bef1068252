// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.IpAddress;
import org.snmp4j.smi.Variable;

public class SnmpIPAddress implements SnmpSyntax {

    private final IpAddress variable;

    public SnmpIPAddress(byte[] value) {
        variable = new IpAddress(value);
    }

    public Variable toVariable() {
        return variable;
    }
}
