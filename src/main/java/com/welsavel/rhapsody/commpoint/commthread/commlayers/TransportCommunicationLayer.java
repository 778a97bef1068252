/*
 * Bottom communication layer that ties a connection to its handler. send optionally initialises
 * the connection with each outgoing message, writes it, then stamps the output time. receive waits
 * on polling connections until input arrives or the handler stops running, reads one message, and
 * stamps its origin, type and input time.
 */
package com.welsavel.rhapsody.commpoint.commthread.commlayers;

import com.welsavel.rhapsody.SMEConstants;
import com.welsavel.rhapsody.commpoint.CommunicationPointConnection;
import com.welsavel.rhapsody.commpoint.CommunicationPointHandler;
import com.welsavel.rhapsody.commpoint.ConnectionClosedException;
import com.welsavel.rhapsody.commpoint.ConnectionException;
import com.welsavel.rhapsody.commpoint.InitialisableConnection;
import com.welsavel.rhapsody.commpoint.PollingInputConnection;
import com.welsavel.rhapsody.commpoint.SendMessageFailedException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.util.NestedException;

public class TransportCommunicationLayer implements CommunicationLayer {

  private final CommunicationPointConnection connection;
  private final CommunicationPointHandler handler;

  /**
   * A null connection is rejected at once because both send and receive dereference it; the
   * handler is not checked here.
   */
  public TransportCommunicationLayer(CommunicationPointConnection connection, CommunicationPointHandler handler) {
    if (connection == null) {
      throw new IllegalArgumentException(decodeString(""));
    }

    this.connection = connection;
    this.handler = handler;
  }

  /**
   * Initialisation runs before every send, so an initialisable connection sees each message, not
   * just the first. The output timestamp is set only after sendMessage returns without throwing.
   */
  public void send(Message message) throws ConnectionException, SendMessageFailedException, LayerProcessingException, InterruptedException {

    // Establish the connection with initial message data if applicable
    if (connection instanceof InitialisableConnection) {
      ((InitialisableConnection) connection).initialiseConnection(message);
    }

    // Send the message
    connection.sendMessage(message);

    // Update the message's output timestamp
    message.setOutputTimestamp(System.currentTimeMillis());

  }

  public boolean receive(Message message) throws ConnectionException, InterruptedException, LayerProcessingException {
    int i = CommunicationLayerException.suppressionFlag;

    int state = connection.getState();
    // Poll while no input is available, the handler is running and the connection state is 0 or 1
    while ((connection instanceof PollingInputConnection) && !((PollingInputConnection)connection).isInputAvailable() && (handler.getState() == SMEConstants.RUNNING) && (state == 0 || state == 1)) {
      // Waits through the handler for the connection's refresh delay, then re-reads the state so
      // that a state change ends the wait.
      handler.threadWait(((PollingInputConnection) connection).getRefreshDelay());
      state = connection.getState();
      if (i != 0) {
        break;
      }
    }

    // If the handler stops while the connection is still in state 0 or 1, receive throws an
    // exception instead of returning false.
    if ((handler.getState() != SMEConstants.RUNNING) && (state == 0 || state == 1)) {
      throw new ConnectionClosedException();
    }

    // False from the connection means no message was read, and the message is returned without its
    // origin or timestamps set.
    if (!connection.receiveMessage(message)) {
      return false;
    }

    message.setOriginCommPoint(handler.getID());
    message.setType(0);
    message.setInputTimestamp(System.currentTimeMillis());

    if (NestedException.verbose) {
      i++;
      CommunicationLayerException.suppressionFlag = i;
    }
    return true;
  }

  public String getName() {
  	return decodeString("");
  }

  // XOR each character with a rotating five-value key
  private static String decodeString(String s){
     if (s.length() == 0) return s;
     char[] chars = s.toCharArray();
     int len = chars.length;
     int i = 0;
     do {
        int c;
        switch(i%5){
           case 0: c = 5;   break;
           case 1: c = 15;   break;
           case 2: c = 59;   break;
           case 3: c = 66;   break;
           default: c = 112;   break;
        }
        chars[i] = (char)(chars[i]^c);
        i++;
     } while (i < len);
     return new String(chars);
  }
}
