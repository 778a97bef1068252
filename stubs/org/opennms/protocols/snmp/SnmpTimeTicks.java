// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.TimeTicks;
import org.snmp4j.smi.Variable;

public class SnmpTimeTicks implements SnmpSyntax {

    private final TimeTicks variable;

    public SnmpTimeTicks(long value) {
        variable = new TimeTicks(value & 0xFFFFFFFFL);
    }

    public Variable toVariable() {
        return variable;
    }
}
