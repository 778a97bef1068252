package com.welsavel.rhapsody.commpoint;

public class ProtocolTransportCommunicationPoint$LoggingTransportConnection implements TransportConnection {
	
  private TransportConnection connection;
  private final ProtocolTransportCommunicationPoint owner;

  public ProtocolTransportCommunicationPoint$LoggingTransportConnection(ProtocolTransportCommunicationPoint owner, TransportConnection connection)
  {
    this.owner = owner;
    this.connection = connection;
  }

  public String getID()
  {
    return this.connection.getID();
  }

  public int getState()
  {
    return this.connection.getState();
  }

  public void reconnect()
    throws ConnectionException
  {
    this.connection.reconnect();
  }

  public void dropConnection()
  {
    this.connection.dropConnection();
  }

  public void finishComms()
  {
    this.connection.finishComms();
  }

  public void cleanup() {
    this.connection.cleanup();
  }

  public void write(int data) throws ConnectionException {
    this.connection.write(data);
    ProtocolTransportCommunicationPoint.logRead(this.owner, getID(), data);
  }

  public void write(byte[] data) throws ConnectionException {
    this.connection.write(data);
    ProtocolTransportCommunicationPoint.logReadBytes(this.owner, getID(), data, 0, data.length);
  }

  public void write(byte[] data, int start, int count) throws ConnectionException {
    this.connection.write(data, start, count);
    ProtocolTransportCommunicationPoint.logReadBytes(this.owner, getID(), data, start, count);
  }

  public void flush() throws ConnectionException {
    this.connection.flush();
  }

  public int available() throws ConnectionException {
    return this.connection.available();
  }

  public int read() throws ConnectionException {
    int data = this.connection.read();
    if (data >= 0)
      ProtocolTransportCommunicationPoint.logWrite(this.owner, getID(), data);
    return data;
  }

  public int read(byte[] data) throws ConnectionException {
    int result = this.connection.read(data);
    if (result > 0)
      ProtocolTransportCommunicationPoint.logWriteBytes(this.owner, getID(), data, 0, result);
    return result;
  }

  public int read(byte[] data, int start, int count) throws ConnectionException {
    int result = this.connection.read(data, start, count);
    if (result > 0)
      ProtocolTransportCommunicationPoint.logWriteBytes(this.owner, getID(), data, start, result);
    return result;
  }

  public void setTimeout(long timeout) throws ConnectionException {
    this.connection.setTimeout(timeout);
  }
}
