// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import org.snmp4j.smi.OID;
import org.snmp4j.smi.VariableBinding;

/** An object id bound to a value. */
public class SnmpVarBind {

    private final VariableBinding binding;

    public SnmpVarBind(SnmpObjectId name, SnmpSyntax value) {
        binding = new VariableBinding((OID) name.toVariable(), value.toVariable());
    }

    public SnmpVarBind(String name, SnmpSyntax value) {
        this(new SnmpObjectId(name), value);
    }

    VariableBinding toVariableBinding() {
        return binding;
    }
}
