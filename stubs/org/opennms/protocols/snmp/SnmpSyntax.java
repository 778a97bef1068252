// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.Variable;

/** A value that can be bound to an object id in a PDU. */
public interface SnmpSyntax {

    /** the snmp4j value this one stands for */
    Variable toVariable();
}
