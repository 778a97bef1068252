// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

/** A version 2 PDU: request, response or trap. */
public class SnmpPduRequest extends SnmpPduPacket {

    public SnmpPduRequest(int command) {
        super(command);
    }
}
