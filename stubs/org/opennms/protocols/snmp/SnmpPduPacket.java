// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;

/** A PDU of a given command with its variable bindings. */
public abstract class SnmpPduPacket {

    public static final int V2TRAP = PDU.TRAP;

    private final int command;
    final List varBinds = new ArrayList();

    protected SnmpPduPacket(int command) {
        this.command = command;
    }

    public void addVarBind(SnmpVarBind varBind) {
        varBinds.add(varBind);
    }

    /** the snmp4j PDU carrying this one's command and bindings */
    PDU toPDU() {
        PDU pdu = new PDU();
        pdu.setType(command);
        for (int i = 0; i < varBinds.size(); i++)
            pdu.add(((SnmpVarBind) varBinds.get(i)).toVariableBinding());
        return pdu;
    }
}
