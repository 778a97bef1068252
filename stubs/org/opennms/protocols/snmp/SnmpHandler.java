// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

/** Told of what happens to the PDUs of a session. */
public interface SnmpHandler {

    void snmpInternalError(SnmpSession session, int errorcode, SnmpSyntax storage);
}
