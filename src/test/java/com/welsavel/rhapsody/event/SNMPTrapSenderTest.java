/*
 * Checks that SNMPTrapSender sends engine events as SNMP traps over UDP. The test binds a
 * DatagramSocket on the trap host and points a sender at its port with the community engine-traps.
 * It then decodes the received datagram with SNMP4J's BER classes. A second event with a null
 * parameter value shows that the trap is still sent and still carries the text Reason. The finally
 * block closes the sender and the socket whether or not the asserts pass.
 */
package com.welsavel.rhapsody.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.welsavel.rhapsody.RhapsodyFileSystem;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.event.events.CommPointFatalShutDownEvent;
import com.welsavel.rhapsody.event.events.EngineStartingEvent;

import java.nio.file.Files;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

import org.junit.BeforeClass;
import org.junit.Test;
import org.snmp4j.PDU;
import org.snmp4j.asn1.BER;
import org.snmp4j.asn1.BERInputStream;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OctetString;

public class SNMPTrapSenderTest {

    @BeforeClass
    public static void homeSet() throws Exception {
        // events reach the administration manager, which needs the engine's home directory
        Configuration config = new Configuration();
        config.setProperty("", Files.createTempDirectory("engine-home").toString());
        RhapsodyFileSystem.getInstance().initialise(config);
    }

    // the trap host the test listens on: this machine unless set otherwise
    private static final String TRAP_HOST = System.getProperty("test.snmp.trap.host", "127.0.0.1");

    @Test
    public void engineEventGoesOutAsV2TrapToConfiguredHost() throws Exception {
        // Port 0 takes any free port, which is then given to the sender; the 10-second timeout
        // makes receive throw rather than hang if no trap arrives.
        DatagramSocket socket = new DatagramSocket(0, InetAddress.getByName(TRAP_HOST));
        socket.setSoTimeout(10000);
        SNMPTrapSender sender = new SNMPTrapSender(TRAP_HOST, socket.getLocalPort(), "engine-traps");
        try {
            EngineStartingEvent event = new EngineStartingEvent(this);
            sender.receiveEvent(event);

            // A 65535-byte buffer can hold any UDP datagram, so no trap is cut short.
            DatagramPacket packet = new DatagramPacket(new byte[65535], 65535);
            socket.receive(packet);
            BERInputStream in = new BERInputStream(ByteBuffer.wrap(packet.getData(), 0, packet.getLength()));
            // After the outer sequence header, the message's fields follow in order: version,
            // community, then the PDU.
            BER.decodeHeader(in, new BER.MutableByte());
            Integer32 version = new Integer32();
            version.decodeBER(in);
            OctetString community = new OctetString();
            community.decodeBER(in);
            PDU pdu = new PDU();
            pdu.decodeBER(in);

            assertEquals(SnmpConstants.version2c, version.getValue());
            assertEquals("engine-traps", community.toString());
            assertEquals(PDU.TRAP, pdu.getType());
            assertTrue(pdu.toString().contains(event.getName()));

            // a parameter without a value still goes out
            sender.receiveEvent(new CommPointFatalShutDownEvent(this, "cp1", "inbound", null));
            packet = new DatagramPacket(new byte[65535], 65535);
            socket.receive(packet);
            // ISO-8859-1 maps each byte to one char, so the raw bytes can be searched for Reason
            // without decoding the PDU.
            assertTrue(new String(packet.getData(), 0, packet.getLength(), "ISO-8859-1").contains("Reason"));
        } finally {
            sender.close();
            socket.close();
        }
    }
}
