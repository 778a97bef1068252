// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.Variable;

public class SnmpObjectId implements SnmpSyntax {

    private final OID variable;

    public SnmpObjectId(String value) {
        variable = new OID(value);
    }

    public Variable toVariable() {
        return variable;
    }
}
