package com.welsavel.rhapsody.admin;

import com.welsavel.rhapsody.persistence.AuditEvent;
import com.welsavel.rhapsody.persistence.Message;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * MessageDataOutputStream.java
 *
 */


/**
 * Very simple util class for writing Messages to streams
 */
public class MessageDataOutputStream extends DataOutputStream {

    private static final int LONG_BYTES = 8;
    private static final int BODY_TAG = 0;
    private static final int PROTOCOL_VERSION = 1;
    private static final int PROPERTIES_TAG = 2;
    private static final int ERRORS_TAG = 3;
    private static final int AUDIT_EVENTS_TAG = 4;

    public MessageDataOutputStream(OutputStream out){
	super(out);
    }

    /**
     * Fully writes a message to the stream.
     */
    public void writeMessage(Message msg)
	throws IOException
    {
	// Write out the tag number and protocol version id
	super.writeInt(5);
	super.writeInt(PROTOCOL_VERSION);
	super.writeInt(LONG_BYTES);
	super.writeLong( msg.getMessageID() );

	ByteArrayOutputStream arrayOut = new ByteArrayOutputStream();
	DataOutputStream out = new DataOutputStream(arrayOut);

	// write out all the properties
	out.writeInt( msg.getNumberProperties() );
	Iterator propIt = msg.getPropertyNames();
	while( propIt.hasNext() ) {
	    String propName = (String)propIt.next();
	    out.writeUTF(propName);
	    out.writeUTF( msg.getProperty(propName) );
	}
	out.flush();
	writeSection(PROPERTIES_TAG, arrayOut.toByteArray());
	arrayOut.reset();

	// write out all of the errors
	List errors = msg.getErrors();
	if( errors == null ) {
	    errors = new ArrayList();
        }

	out.writeInt( errors.size() );
	Iterator errIt = errors.iterator();
	while( errIt.hasNext() ) {
	    String err =  (String)errIt.next();
	    out.writeUTF(err == null ? "" : err);
	}
	out.flush();
	writeSection(ERRORS_TAG, arrayOut.toByteArray());
	arrayOut.reset();

	// write out all of the audit events
	List auditEvents = msg.getAuditEvents();
	out.writeInt( auditEvents.size() );
	Iterator it = auditEvents.iterator();
	while (it.hasNext()) {
	    AuditEvent event = (AuditEvent)it.next();
	    AuditEvent.writeAuditEvent(event, out);
	}
	writeSection(AUDIT_EVENTS_TAG, arrayOut.toByteArray());
	arrayOut.reset();

	// write out the body data
	msg.writeBodyToOutputStream(out);
	writeSection(BODY_TAG,arrayOut.toByteArray());

	out.close();
    }

    private void writeSection(int tag, byte[] data)
	throws IOException
    {
	super.writeInt(tag);
	super.writeInt(data.length);
	super.write(data);
    }


}
