package com.welsavel.rhapsody.event;

import com.welsavel.rhapsody.util.NestedException;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

import org.opennms.protocols.snmp.SnmpHandler;
import org.opennms.protocols.snmp.SnmpIPAddress;
import org.opennms.protocols.snmp.SnmpObjectId;
import org.opennms.protocols.snmp.SnmpOctetString;
import org.opennms.protocols.snmp.SnmpPduPacket;
import org.opennms.protocols.snmp.SnmpPduRequest;
import org.opennms.protocols.snmp.SnmpPduTrap;
import org.opennms.protocols.snmp.SnmpPeer;
import org.opennms.protocols.snmp.SnmpSMI;
import org.opennms.protocols.snmp.SnmpSession;
import org.opennms.protocols.snmp.SnmpSyntax;
import org.opennms.protocols.snmp.SnmpTimeTicks;
import org.opennms.protocols.snmp.SnmpVarBind;

/**
 * Enables sending of V1 and V2 SNMP traps.
 */
public class SNMPTrapSender implements SMEEventListener, SnmpHandler
{
  // number of retries before SNMP times out
  private static final int retries = 10;

  // SNMP timeout value (millis)
  private static final int timeoutMillis = 5000;

  private static InetAddress localAddress;
  static
  {
    // set default local address
    try
    {
      localAddress = InetAddress.getLocalHost();
    }
    catch (UnknownHostException exception)
    {
    }
  }

  // enterprise types for V1 traps
  private static final int genericTrapType = 0;
  private static final int specificTrapType = 0;

  private static final String eventExtension0 = "";
  private static final String eventExtension1 = "";
  private static final String eventExtension2 = "";
  private static final String eventExtension3 = "";
  private static final String eventExtension4 = "";

  // SNMP session
  private SnmpSession session;

  // stored event names to check for v2 trappability
  private ArrayList eventNames;


  /**
   * Creates a sender for a known SNMP configuration.<br>
   * @param host the remote trap host
   * @param port the port to send traps on (162 is the default)
   * @param community the SNMP community attached to the trap
   * @throws Exception when anything goes wrong
   */
  public SNMPTrapSender(String host, int port, String community)
    throws Exception
  {
    int j = SMEEvent.iterationBreak;
    eventNames = SMEEvent.getEventNames();

    SnmpPeer peer = new SnmpPeer(InetAddress.getByName(host));
    peer.setPort(port);
    peer.setRetries(retries);
    peer.setTimeout(timeoutMillis);
    peer.getParameters().setReadCommunity(community);

    // build a session
    session = new SnmpSession(peer);
    session.setDefaultHandler(this);
    if(NestedException.verbose){
    	j = j+1;
    	SMEEvent.iterationBreak = j;
    }
  }

  /**
   * Cleans up the SNMP connection.
   */
  public void close()
  {
    try
    {
      session.close();
    }
    catch (Exception exception)
    {
    }
  }

  // Internal --------------------------------------------------------------

  /**
   * Sends a very simple V1 trap.
   * @param message the message to send as a trap
   */
  public void sendV1Trap(String message)
  {
    try
    {
      // set up V1 trapping
      session.getPeer().getParameters().setVersion(SnmpSMI.SNMPV1);

      // set up PDU
      SnmpPduTrap pdu = new SnmpPduTrap();
      pdu.setAgentAddress(
        new SnmpIPAddress(InetAddress.getLocalHost().getAddress()));
      pdu.setGeneric(genericTrapType);
      pdu.setSpecific(specificTrapType);

      pdu.addVarBind(
          new SnmpVarBind(new SnmpObjectId(Strings.MESSAGE_OID),
            new SnmpOctetString(message.getBytes())));

      // send!
      session.send(pdu);
    }
    catch (UnknownHostException exception)
    {
    }
  }

  /**
   * Sends a more advanced V2 trap, based on engine events.
   * @param event the SME event to trap
   */
  public void sendV2Trap(SMEEvent event)
  {
    int j = SMEEvent.iterationBreak;
    // set up V2 trapping
    session.getPeer().getParameters().setVersion(SnmpSMI.SNMPV2);

    // set up PDU
    SnmpPduRequest pdu = new SnmpPduRequest(SnmpPduPacket.V2TRAP);

    // now add to pdu
    pdu.addVarBind(
      new SnmpVarBind(
        new SnmpObjectId(Strings.TIME_OID),
          new SnmpTimeTicks(event.getTimeOccurred())));
    pdu.addVarBind(
      new SnmpVarBind(
        new SnmpObjectId(Strings.ADDRESS_OID),
        new SnmpIPAddress(localAddress.getAddress())));
    pdu.addVarBind(
      new SnmpVarBind(
        new SnmpObjectId(Strings.HOST_NAME_OID),
        new SnmpOctetString(localAddress.getHostName().getBytes())));
    pdu.addVarBind(
      new SnmpVarBind(
        new SnmpObjectId(Strings.EVENT_NAME_OID),
          new SnmpOctetString(event.getName().getBytes())));

    // add the event parameters as numbered key and value pairs
    Map parameters = event.getParameters();
    Iterator iterator = parameters.keySet().iterator();
    String key;
    String value;
    int numID = 1;

    // cycle through all parameters
    while (iterator.hasNext())
    {
      // get next key value pair
      key = (String) iterator.next();
      value = (String) parameters.get(key);

      // add them to the PDU
      pdu.addVarBind(
        new SnmpVarBind(Strings.KEY_OID_PREFIX + numID + Strings.KEY_OID_SUFFIX,
          new SnmpOctetString(key.getBytes())));
      pdu.addVarBind(
        new SnmpVarBind(Strings.VALUE_OID_PREFIX + numID + Strings.VALUE_OID_SUFFIX,
          new SnmpOctetString(value.getBytes())));

      // increment the ID
      numID++;
      if(j!=0){
    	  NestedException.verbose = !NestedException.verbose;
    	  break;
      }
    }

    // send!
    session.send(pdu);
  }

  // SnmpHandler Implementation --------------------------------------------

  /**
   * Handles SNMP internal errors.
   * @param errorcode the SNMP error code
   */
  public void snmpInternalError(SnmpSession session, int errorcode,
      SnmpSyntax storage)
  {
    System.out.println(Strings.INTERNAL_ERROR_MESSAGE + errorcode);
  }

  /**
   * Handles SNMP time out errors.
   */
  public void snmpTimeoutError(SnmpSession session, SnmpSyntax storage)
  {
    System.out.println(Strings.TIMEOUT_MESSAGE);
  }

  /**
   * Not used - ignores received SNMP PDUs.
   */
  public void snmpReceivedPdu(SnmpSession session, int argCommand,
    SnmpPduPacket pdu)
  {
  }

  // SMEEventListener Implementation ---------------------------------------

  /**
   * Called to send an event trap, V2 only.
   * @param event the engine event to trap
   */
  public void receiveEvent(SMEEvent event)
  {
    Iterator i = eventNames.iterator();

    // check if this is one we're interested in
    while (i.hasNext())
    {
      if (event.getName().equals((String) i.next()))
      {
        // send trap
        sendV2Trap(event);
        if (SMEEvent.iterationBreak != 0)
          break;
      }
    }
  }
	/**
	 * XOR-decodes an obfuscated string constant.
	 */
	private static String decryptString(String stringToDecrypt){
		if (stringToDecrypt.length() == 0) return stringToDecrypt;
		char[] chars = stringToDecrypt.toCharArray();
		boolean terminateLoop = false;
		final int length = chars.length;
		int outer = 0;
		if (chars.length > 1) {
			terminateLoop = true;
		}
		while (true) {
			if (terminateLoop){
				if (outer >= chars.length) {
					String decryptedString = new String(chars);
					return decryptedString;
				}
				terminateLoop = false;
			}
			int innerInitializer = outer;
			while (true) {
				char c = chars[innerInitializer];
				int key = 0;
				switch (outer % 5) {
					case 0:
				    	key = 70;
				    	break;
				  	case 1:
				    	key = 13;
				    	break;
				   	case 2:
				    	key = 3;
				    	break;
				    case 3:
				    	key = 98;
				    	break;
				  	default:
				    	key = 63;
				    	break;
				 }
				 chars[innerInitializer] = (char)(c ^ key);
				 outer++;
				 if (length != 0) {
					terminateLoop = true;
					break;
				}
				innerInitializer = length;
			}
		}
	}
	/**
	 * Obfuscated string constants used by the trap sender.
	 */
	private static class Strings{
		public static final String TIME_OID=decryptString("");
		public static final String ADDRESS_OID=decryptString("");
		public static final String HOST_NAME_OID=decryptString("");
		public static final String EVENT_NAME_OID=decryptString("");
		public static final String KEY_OID_PREFIX=decryptString("");
		public static final String KEY_OID_SUFFIX=decryptString("");
		public static final String VALUE_OID_PREFIX=decryptString("");
		public static final String VALUE_OID_SUFFIX=decryptString("");
		public static final String MESSAGE_OID=decryptString("");
		public static final String INTERNAL_ERROR_MESSAGE=decryptString("");
		public static final String TIMEOUT_MESSAGE=decryptString("");
	}
}
