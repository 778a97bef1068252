// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import org.snmp4j.mp.SnmpConstants;

/** SNMP protocol versions. */
public class SnmpSMI {

    public static final int SNMPV1 = SnmpConstants.version1;
    public static final int SNMPV2 = SnmpConstants.version2c;
}
