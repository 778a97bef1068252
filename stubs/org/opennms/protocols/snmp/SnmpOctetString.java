// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.Variable;

public class SnmpOctetString implements SnmpSyntax {

    private final OctetString variable;

    public SnmpOctetString(byte[] value) {
        variable = new OctetString(value);
    }

    public Variable toVariable() {
        return variable;
    }
}
