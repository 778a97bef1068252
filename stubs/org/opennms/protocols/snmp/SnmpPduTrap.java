// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import java.util.ArrayList;
import java.util.List;

import org.snmp4j.PDU;
import org.snmp4j.PDUv1;
import org.snmp4j.smi.IpAddress;

/** A version 1 trap. */
public class SnmpPduTrap {

    private SnmpIPAddress agentAddress;
    private int generic;
    private int specific;
    private final List varBinds = new ArrayList();

    public void setAgentAddress(SnmpIPAddress agentAddress) {
        this.agentAddress = agentAddress;
    }

    public void setGeneric(int generic) {
        this.generic = generic;
    }

    public void setSpecific(int specific) {
        this.specific = specific;
    }

    public void addVarBind(SnmpVarBind varBind) {
        varBinds.add(varBind);
    }

    PDU toPDU() {
        // Only the agent address, generic and specific codes and bindings are copied; enterprise
        // and timestamp keep snmp4j's PDUv1 defaults.
        PDUv1 pdu = new PDUv1();
        pdu.setType(PDU.V1TRAP);
        if (agentAddress != null)
            pdu.setAgentAddress((IpAddress) agentAddress.toVariable());
        pdu.setGenericTrap(generic);
        pdu.setSpecificTrap(specific);
        for (int i = 0; i < varBinds.size(); i++)
            pdu.add(((SnmpVarBind) varBinds.get(i)).toVariableBinding());
        return pdu;
    }
}
