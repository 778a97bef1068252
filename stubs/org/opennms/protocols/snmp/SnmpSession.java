// Stand-in for the joesnmp SNMP library (org.opennms.protocols.snmp), which no registry serves:
// only the members event/SNMPTrapSender calls, handing on to org.snmp4j.
package org.opennms.protocols.snmp;

import java.io.IOException;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/** Sends PDUs to one peer over UDP. */
public class SnmpSession {

    private final SnmpPeer peer;
    private final Snmp snmp;
    private SnmpHandler handler;

    public SnmpSession(SnmpPeer peer) throws IOException {
        this.peer = peer;
        snmp = new Snmp(new DefaultUdpTransportMapping());
        snmp.listen();
    }

    public SnmpPeer getPeer() {
        return peer;
    }

    public void setDefaultHandler(SnmpHandler handler) {
        this.handler = handler;
    }

    public void send(SnmpPduPacket pdu) {
        send(pdu.toPDU());
    }

    public void send(SnmpPduTrap pdu) {
        send(pdu.toPDU());
    }

    private void send(PDU pdu) {
        CommunityTarget target = new CommunityTarget(
                new UdpAddress(peer.getPeer(), peer.getPort()),
                new OctetString(peer.getParameters().getReadCommunity()));
        target.setVersion(peer.getParameters().getVersion());
        target.setRetries(peer.getRetries());
        target.setTimeout(peer.getTimeout());
        try {
            // traps are not answered: send returns once the datagram is out
            snmp.send(pdu, target);
        } catch (IOException e) {
            if (handler != null)
                handler.snmpInternalError(this, -1, null);
        }
    }

    public void close() throws IOException {
        snmp.close();
    }
}
