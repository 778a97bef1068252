/*
 * Presents a Protocol layered over a TransportConnection as one CommunicationPointConnection.
 * Reconnecting, dropping, the ID and the state go to the transport. Receiving, sending and message
 * acknowledgement go to the protocol. Shutdown and cleanup reach both, protocol first. When the
 * owning point has logging on, creation, reconnect, drop and cleanup each log a line carrying the
 * transport's ID.
 */
package com.welsavel.rhapsody.commpoint;

import com.welsavel.rhapsody.persistence.Message;

class ProtocolTransportConnection implements CommunicationPointConnection {
    private Protocol protocol;
    private TransportConnection transport;
    private final ProtocolTransportCommunicationPoint point;
    
    public ProtocolTransportConnection( 
            ProtocolTransportCommunicationPoint point, 
            Protocol protocol, 
            TransportConnection transport ) throws ConnectionException {
        this.point = point;
        this.protocol = protocol;
        this.transport = transport;
        
        // The protocol is bound to the transport before anything else happens. A
        // ConnectionException from initialise leaves the constructor, so no connection object is
        // returned.
        this.protocol.initialise( transport );
        
        if ( ProtocolTransportCommunicationPoint.isLogging( point ) ) {
            ProtocolTransportCommunicationPoint.logLine( point , decodeString( "" ) + getID() );
        }
    }
    
    public void reconnect() throws ConnectionException {
        // Only the transport reconnects. The protocol is not initialised again.
        transport.reconnect();
        
        if ( ProtocolTransportCommunicationPoint.isLogging( point ) ) {
            ProtocolTransportCommunicationPoint.logLine( point , decodeString( "" ) + getID() );
        }
    }
    
    public void dropConnection() {
        transport.dropConnection();
        
        if ( ProtocolTransportCommunicationPoint.isLogging( point ) ) {
            ProtocolTransportCommunicationPoint.logLine( point , decodeString( "" ) + getID() );
        }
    }
    
    public void finishComms() {
        // The protocol shuts down first, while its transport is still open.
        protocol.shutdown();
        transport.finishComms();
    }
    
    public void cleanup() {
        // Cleanup follows the same protocol-then-transport order as finishComms.
        protocol.cleanup();
        transport.cleanup();
        
        if ( ProtocolTransportCommunicationPoint.isLogging( point ) ) {
            ProtocolTransportCommunicationPoint.logLine( point , decodeString( "" ) + getID() );
        }
    }
    
    public String getID() {
        return transport.getID();
    }
    
    public int getState() {
        return transport.getState();
    }
    
    public void messageProcessed( boolean b ) throws ConnectionException {
        protocol.messageProcessed( b );
    }
    
    public boolean receiveMessage( Message msg ) throws ConnectionException {
        return protocol.receiveMessage( msg );
    }
    
    public void initSend() throws ConnectionException {
        protocol.initSend();
    }
    
    public void finishSend() {
        protocol.finishSend();
    }
    
    public void sendMessage( Message msg ) throws ConnectionException, SendMessageFailedException {
        // A protocol that also implements InitialisableConnection is primed with each message just
        // before that message is sent. Any other protocol sends it directly.
        if ( protocol instanceof InitialisableConnection ) {
            InitialisableConnection conn = 
                (InitialisableConnection)protocol;
            
            conn.initialiseConnection( msg );
        }
        protocol.sendMessage( msg );
    }
    
    // Restores an obfuscated literal by XOR-ing each character with a repeating five-value key.
    private static String decodeString(String str) {
        char[] chars = str.toCharArray();
        int n = chars.length;
        if (n == 0) return str;
        int i = 0;
        do {
            chars[i] ^= (i % 5 == 0) ? 95 : ((i % 5 == 1) ? 48 : ((i % 5 == 2) ? 25 : ((i % 5 == 3) ? 99 : 34)));
            i++;
        } while (i < n);
        return new String(chars);
    }
}
