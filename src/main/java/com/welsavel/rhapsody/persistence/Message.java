package com.welsavel.rhapsody.persistence;

import com.welsavel.mapper.MessageContent;
import com.welsavel.rhapsody.audit.AuditManager;
import com.welsavel.rhapsody.log.LogManager;
import com.welsavel.rhapsody.persistence.tag.DefaultMessageTagContainer;
import com.welsavel.rhapsody.persistence.tag.DefaultStreamMessageTagPersistence;
import com.welsavel.rhapsody.persistence.tag.MessageTag;
import com.welsavel.rhapsody.persistence.tag.MessageTagContainer;
import com.welsavel.rhapsody.util.BufferPool;
import com.welsavel.rhapsody.util.StringUtils;
import com.welsavel.rhapsody.util.TimeStamp;
import com.welsavel.rhapsody.xpath.EDIMessageXPathContext;
import com.welsavel.rhapsody.xpath.MessageXPathContext;
import com.welsavel.rhapsody.xpath.XMLMessageXPathContext;
import com.welsavel.rhapsody.xpath.XPathException;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The Message class represents a message being processed.
 * <p>
 * A message is made up of properties and a body.
 * The body is the actual content of the message.  It may be <b>any</b> data.
 * The properties are name-value pairs of strings.
 * <p>
 * A message body can be parsed according to its format and its fields
 * accessed through an EDI or XML XPath context.
 */
public class Message implements Externalizable, MessageWrapper
{
	/** The maximum image size for a message to be held in memory */
	public static final int MAX_IN_MEMORY_BODY_SIZE = 128*1024*1024;

	private static final byte VERSION = 3;
	/** This message is an original incoming message */
	public static final int INPUT = 0;
	/** This message is an output message */
	public static final int OUTPUT = 1;
	/** This message is an intermediate message */ 
	public static final int INTERMEDIATE = 2;
	/** This message has been resent */ 
	public static final int RESENT = 3;
	
	/** This message is in an EDI format */
	public static final int EDI = 0;
	/** This message is in an XML format */
	public static final int XML = 1;
	/** The message format is undefined */
	public static final int UNDEFINED = -1;

	/** Flow flag read by the persistence classes */
	public static int loopGuard;

	/** Sort index of this Message */
	private int sortIndex = 0;

	/** Message body bytes */
	MessageBody body = null;
	/**
	 * True if fields were set on the XPath context which have not yet been
	 * written back to the message body.
	 */
	private boolean dirty = false;

	/**
	 * Contains name-value pairs.
	 * Values are additive.  i.e. objectID=1234,2345
	 */
	private HashMap properties = new HashMap();
	/** Temporary cache used to resolve fields */
	private HashMap fieldCache = new HashMap();
	/** Soft reference to save Content views */
	private SoftReference contextCache = new SoftReference(null);
	/** The xpathContext object holding modified fields to be written back */
	private MessageXPathContext xpathContext = null;
	/** Parser format of this message */
	private int messageFormat = UNDEFINED;
	
	/** Message body output stream */
	private MessageBody pendingBody = null;
	
	
	/** Flags to track message progress */
	private boolean[] trackingFlags = new boolean[3];
	
	/** Errors list */
	private ArrayList errors = null;
	
	/** Type flag */
	private int type = INPUT;
	
	private long inputTimestamp;
	private long outputTimestamp;
	
	private boolean persistent = true;
	private boolean held = false;
	private boolean deleted = false;
	private boolean error = false;
	
	private boolean hasBeenPersisted = false;
	
	//
	// Caching fields.
	//
	/**
	 * The published ID which identifies this message.
	 */
	private transient String publishedMessageID;
	/**
	 * The route of this message.
	 */
	private transient String route;
	/**
	 * The destination this message was processed for.
	 */
	private transient String destination;
	
	/**
	 * Invalid messageID value.
	 */
	public static final long INVALID_MESSAGE_ID = -1;
	/**
	 * The unique Long ID which identifies this message.
	 */
	private transient long messageID = INVALID_MESSAGE_ID;

	/** Internal Message Type */
	private transient int persistedType = INPUT;

	/**
	 * Audit events associated to this message
	 */
	private List auditEvents = new ArrayList();

	/** The object used to store and retrieve message tags. */
	private MessageTagContainer messageTags = new DefaultMessageTagContainer();

	/**
	 * Creates the message with an initial body.
	 * If the initial body is writable it is also used as the pending body.
	 * @param body The initial body of the message.
	 */
	public Message( MessageBody body )
	{
		if ( body.isWritable() ) {
			pendingBody = body;
		}
		this.body = body;
	}
	
	/**
	 * Resets this Message to an empty message, replacing the body with
	 * a new body from the current one.
	 */
	public void reset()
	{
		body = body.newBody();
		xpathContext = null;
		dirty = false;
		properties.clear();
		fieldCache.clear();
		errors = null;
		type = INPUT;
		trackingFlags[0] = false;
		trackingFlags[1] = false;
		trackingFlags[2] = false;
		held = false;
		deleted = false;
		error = false;
		hasBeenPersisted = false;
		contextCache = new SoftReference(null);
		auditEvents.clear();
		messageTags.clear();
	}
	
	/**
	 * Returns this message object.
	 */
	public final Message getMessage ()
	{
		return this;
	}

	/**
	 * Returns the message type of this message, e.g. INPUT, OUTPUT, INTERMEDIATE or RESENT.
	 * @return The message type
	 */
	public int getType()
	{
		return type;
	}
	
	/**
	 * Sets the Message's type.
	 * @param type The message type
	 */
	public void setType(int type)
	{
		this.type = type;
	}
	
	/**
	 * Returns the properties iterator.
	 * This method should not be used except by a short-lived algorithmic
	 * operation, for example, saving a message to the output stream.
	 * @return The iterator over the property names
	 */
	public Iterator getPropertyNames()
	{
		return properties.keySet().iterator();
	}

	/**
	 * Returns the properties iterator in a consistent order.
	 * @return The iterator over the property names, in a predictable order
	 */
	public Iterator getPropertyNamesInOrder()
	{
		Iterator names;
		ArrayList sortedNames = new ArrayList( properties.keySet() );
		Collections.sort( sortedNames, new CaseInsensitiveComparator( this ) );
		names = sortedNames.iterator();

		return names;
	}

	/**
	 * Returns the number of properties set on the message.
	 * @return The number of properties set on the message.
	 */
	public int getNumberProperties()
	{
		return properties.size();
	}
	
	/**
	 * Removes the given property and its value from the message property list.
	 * If the property doesn't exist, then this method does nothing.
	 * @param name The name of the property to remove
	 */
	public void removeProperty( String name )
	{
		properties.remove( name );
	}
	
	/**
	 * Adds a value to a given property name.
	 * These values are additive.  Commas which are part of the value
	 * data are escaped with a backslash (\,).
	 * @param name The propery name
	 * @param value The property value to be added in the value list
	 */
	public void addPropertyValue( String name, String value )
	{
		String valueList = null;
		
		if ( value == null ) {
			value = "";
		} else {
			value = StringUtils.escapeComma( value );
		}
		if ( properties.containsKey( name ) ) {
			valueList = (String)properties.get( name ) + "" + value;
		} else {
			valueList = value;
		}
		properties.put( name, valueList );
	}
	
	/**
	 * Returns the property values as an ArrayList
	 * @return The property values list
	 */
	public List getPropertyAsList( String name )
	{
		String value = (String)properties.get( name );
		if ( value == null ) {
			return null;
		} else {
			return getPropertyValueList( value );
		}
	}

	/**
	 * Returns a new ArrayList containing all elements in the comma separated
	 * value list.  Elements with data commas as part of the data can be
	 * manipulated via escaping.  Escaing is where a the character
	 * is escaped with a backslash, i.e. \,
	 */
	protected List getPropertyValueList( String value )
	{
		ArrayList vector;
		StringBuffer valueBuffer;
		char[] v;
		int i;
		char c;
		
		vector = new ArrayList();
		v = value.toCharArray();
		valueBuffer = new StringBuffer();
		for ( i = 0; i < v.length; i++ ) {
			c = v[i];
			if ( c == ',' ) {
				vector.add( valueBuffer.toString() );
				valueBuffer.setLength( 0 );
			} else if ( c == '\\' ) {
				if ( ( i + 1 < v.length ) && ( v[i+1] == ',' ) ) {
					valueBuffer.append( ',' );
					i++;
				} else {
					valueBuffer.append( c );	//	Preserve the original if it wasn't
												//	an escape sequence.
				}
			} else {
				valueBuffer.append( c );
			}
		}
		vector.add( valueBuffer.toString() );
		return vector;
	}

	/**
	 * Sets an arbitrary property on the message.
	 * A property is simply a name-value map element.
	 * A null value removes the property.
	 * @param name The property name
	 * @param value The property value
	 */
	public void setProperty( String name, String value )
	{
		if ( value == null ) {
			properties.remove( name );
			return;
		} else {
			properties.put( name, value );
		}
	}

	/**
	 * Retrieves a message property.
	 * The value is returned as a String.
	 * If the property is not set in the message property list,
	 * then a null value is returned.
	 * @param name The property name
	 */
	public String getProperty( String name )
	{
		return (String)properties.get( name );
	}
	
	/**
	 * In-line substitution of the property value into the property name.
	 * The property name must start with the '$' character.  The remaining
	 * name is used to look up the Property value.
	 */
	public String getRuntimeProperty( String name )
	{
		if ( ( name != null ) && ( name.length() > 0 ) && ( name.charAt( 0 ) == '$' ) ) {
			String lookup = name.substring( 1 );
			return (String)properties.get( lookup );
		} else {
			return name;
		}
	}
	
	
	/**
	 * Obtains the MessageContent of this message body.
	 */
	private synchronized MessageContent getParsedContent() throws InterruptedException
	{
		return body.getParsedBody( this );
	}

	/**
	 * Sets the message parse format for this message.
	 * @param format 
	 */
	public void setMessageFormat( int format )
	{
		messageFormat = format;
	}

	/**
	 * Returns the sortIndex of this message
	 */
	public int getSortIndex()
	{
		return sortIndex;
	}

	/**
	 * Sets the sortIndex of this message
	 * @param sortIndex The new sort index for this message
	 */
	public void setSortIndex(int sortIndex)
	{
		this.sortIndex = sortIndex;
	}
	
	/**
	 * Returns the XPath context of this message, creating and caching it
	 * if it is not cached.
	 */
	private MessageXPathContext getXPathContext() 
		throws ParseFailureException, XPathException, InterruptedException
	{
		MessageXPathContext context;
		MessageContent content;
		
		context = (MessageXPathContext)contextCache.get();
		if ( context == null ) {
			content = getParsedContent();
			if ( content == null ) {
				//
				//	Adapt for unparsed content to be parsed by XPath as generic XML files.
				//
				setMessageFormat( XML );	//	Force the message format, as we are going to use XPath.
				
				try {
					context = new XMLMessageXPathContext(body.getAsStream());
				} catch (XPathException xpe) {
					throw new ParseFailureException();
				}
			} else
				if (messageFormat == EDI)
				context = new EDIMessageXPathContext( content );
			else
				if (messageFormat == XML)
				context = new XMLMessageXPathContext(body.getAsStream());
			else {
				context = new XMLMessageXPathContext(body.getAsStream());
			}
			contextCache = new SoftReference( context );
		}
		if ( dirty ) {
			xpathContext = context;	//	this context must be written back to the body.
		}
		return context;
	}
	
	/**
	 * Returns the parsed message name.
	 */
	public String getParsedMessageName()
		throws ParseFailureException
	{
		try
		{
			return getXPathContext().getMessageName();
		}
		catch ( XPathException x )
		{
			throw new ParseFailureException( unscramble( "" ), x );
		}
		catch ( InterruptedException x )
		{
			throw new RuntimeException( unscramble( "" ), x );
		}
	}

	/**
	 * Returns the number of repeats for this node.
	 * @param fieldName Xpath to the node to get count.
	 */
	public int getRepeatCount( String fieldName ) 
		throws ParseFailureException
	{
		try
		{
			return getXPathContext().getCount( fieldName );
		}
		catch ( XPathException x )
		{
			throw new ParseFailureException( unscramble( "" ) + fieldName + unscramble( "" ), x );
		}
		catch ( InterruptedException x )
		{
			throw new RuntimeException( unscramble( "" ) + fieldName + unscramble( "" ), x );
		}
	}
	
	/**
	 * Returns the field value of the field associated with the
	 * parsed message content.  Multiple values are joined with commas.
	 * @param fieldName The field name to resolve to a field value
	 */
	public String getField( String fieldName ) 
		throws ParseFailureException
	{
		String value;
		List values; 
		try
		{
			if ( fieldName.startsWith( "" ) ) {
				return fieldName.substring( 1 );
			} else if ( fieldName.equals( unscramble( "" ) ) ) {
				try
				{
					return getXPathContext().getMessageName();
				}
				catch ( XPathException x )
				{
					throw new ParseFailureException( unscramble( "" ), x );
				}
			}
			value = (String)fieldCache.get( fieldName );
			if ( value != null )
			{
				return value;
			}
			try
			{
				values = getXPathContext().extractValue( fieldName );
				if ( ( values != null ) && ( values.size() == 1 ) ) {
					//
					//	A single value is returned directly, without caching.
					//
					Object o = values.get( 0 );
					if ( o == null ) {
						return null;
					}
					return o.toString();
				} else if ( ( values != null ) && ( values.size() > 0 ) ) {
					StringBuffer buffer = new StringBuffer();
					for ( int i = 0; i < values.size(); i++ ) {
						if ( i != 0 ) {
							buffer.append( ',' );
						}
						buffer.append( (String)values.get( i ) );
					}
					value = buffer.toString();
				} else {
					value = null;
				}
				fieldCache.put( fieldName, value );
				return value;
			}
			catch ( XPathException xp )
			{
				throw new ParseFailureException( unscramble( "" ) + fieldName + unscramble( "" ), xp );
			}
		}
		catch ( InterruptedException x )
		{
			throw new RuntimeException( unscramble( "" ) + fieldName + unscramble( "" ), x );
		}
	}
	
	/**
	 * Get multiple field values
	 */
	public String[] getFields( String[] fieldNames ) throws ParseFailureException
	{
		String[] vals = new String[fieldNames.length];
		for( int i=0; i<fieldNames.length; i++ )
		{
			vals[i] = getField( fieldNames[i] );
		}	
		return vals;
	}
	
	/**
	 * Set multiple field values
	 */
	public void setFields( String[] fieldNames, String[] vals ) throws ParseFailureException
	{
		for( int i=0; i<fieldNames.length; i++ )
		{
			setField( fieldNames[i], vals[i] );
		}
	}
	
	/**
	 * Sets the value of field referenced by the fieldName.
	 * @param fieldName The field name to resolve to a fieldValue
	 * @param value The field value to set
	 */
	public void setField( String fieldName, String value )
		throws ParseFailureException
	{
		try
		{
			if ( !dirty ) {
				rollbackWrite();
				dirty = true;
			}
			getXPathContext().insertValue( fieldName, value );
			fieldCache.put( fieldName, value );
		}
		catch ( XPathException xp )
		{
			throw new ParseFailureException( unscramble( "" ) + fieldName + unscramble( "" ) + value + unscramble( "" ), xp );
		}
		catch ( InterruptedException x )
		{
			throw new RuntimeException( unscramble( "" ) + fieldName + unscramble( "" ) + value + unscramble( "" ), x );
		}
	}

	/**
	 * Returns a copy of the body bytes.
	 * Fails if the body exceeds MAX_IN_MEMORY_BODY_SIZE.
	 */
	public byte[] getBody()
		throws MessageNotReadableException
	{
		int readCount;
		int byteCount;
		ByteArrayOutputStream bout;
		byte[] buf;
		
		byteCount = 0;
		bout = new ByteArrayOutputStream();
		buf = BufferPool.getBuffer();
		try{
		do
		{
			readCount = readBody( buf, 0, buf.length );
			if ( readCount < 0 )
			{
				finishRead();
				break;
			}
			byteCount += readCount;
			if (byteCount > MAX_IN_MEMORY_BODY_SIZE) {
				throw new MessageNotReadableException( unscramble( "" ) );
			}
			bout.write( buf, 0, readCount );
		}
		while ( true );
		}
		finally
		{
			BufferPool.returnBuffer(buf );
			finishRead(); // a read that failed is finished too
		}
		
		return bout.toByteArray();
	}

	/**
	 * Replaces the contents of the body with the given buffer.
	 * This is just a shortcut for a newBody, write, and commitWrite all in one.
	 */
	public void setBody( byte[] buffer )
		throws MessageNotWritableException
	{
		newBody();
		writeBody( buffer, 0, buffer.length );
		commitWrite();
	}
	
	/**
	 * Writes the contents of this message's body to the given
	 * OutputStream.
	 */
	public void writeBodyToOutputStream ( OutputStream out )
		throws IOException, MessageNotReadableException
	{
		int nBytesRead = 0;
		byte[] b = BufferPool.getBuffer();
		try{
		do {
			nBytesRead = readBody( b );
			if ( nBytesRead < 0 ) {
				return;
			}
			out.write( b, 0, nBytesRead );
		} while ( true );
		}
		finally
		{
			BufferPool.returnBuffer(b);
			finishRead(); // finish this read properly!!
		}
	}

	/**
	 * Returns an InputStream for the body data.
	 */
	public InputStream getBodyAsStream()
		throws MessageNotReadableException
	{
		InputStream in;
		try
		{
			in = body.getAsStream();
			
			return in;
		}
		catch ( InterruptedException x )
		{
			throw new RuntimeException( unscramble( "" ), x );
		}
	}
	
	/**
	 * Returns an outputstream to be used to create a new body.
	 * Replaces the contents of the body.
	 */
	public OutputStream getOutputStreamForNewBody()
		throws MessageNotWritableException
	{
		newBody();
		return new MessageBodyOutputStream ( this );
	}
	
	/////////////////////////////////////////////////////////////////////////
	/// INTERNAL BODY READING METHODS
	/////////////////////////////////////////////////////////////////////////

	/**
	 * Reads the body data from the stream.
	 * Stores it in the provided buffer.
	 * Returns the number of bytes read.
	 * Returns less than 0 if the end of the stream is reached.
	 */
	public int readBody( byte[] buffer )
		throws MessageNotReadableException
	{
		return readBody( buffer, 0, buffer.length );
	}

	/**
	 * Reads the body data from the stream.
	 * Stores it in the provided buffer.
	 * Returns the number of bytes read.
	 * Returns less than 0 if the end of the stream is reached.
	 */
	public synchronized int readBody( byte[] buffer, int offset, int length )
		throws MessageNotReadableException
	{
		int read;
		try
		{
			read = body.read( this, buffer, offset, length );
			
			return read;
		}
		catch ( InterruptedException x )
		{
			throw new RuntimeException( unscramble( "" ), x );
		}
	}
	
	/**
	 * Called by the reading objects to release the active read on the
	 * active read buffer.
	 */
	public synchronized void finishRead()
	{
		body.finishRead( this );
	}
	
	/////////////////////////////////////////////////////////////////////////
	/// INTERNAL BODY-WRITING METHODS
	/////////////////////////////////////////////////////////////////////////
	
	/**
	 * Allocates a new, empty message body for writing.
	 */
	public synchronized void newBody()
	{
		if (pendingBody != null)
		{
			pendingBody.finishWrite();
		}
		pendingBody = body.newBody();
		xpathContext = null;
		fieldCache.clear();
		dirty = false;
		messageFormat = UNDEFINED;
		contextCache = new SoftReference( null );
	}

	/**
	 * Write body data to the pending body
	 */
	public void writeBody( byte[] buffer )
		throws MessageNotWritableException
	{
		writeBody( buffer, 0, buffer.length );
	}

	/**
	 * Write body data to the pending body
	 */
	public synchronized void writeBody( byte[] buffer, int offset, int length )
		throws MessageNotWritableException
	{
		if ( pendingBody == null )
		{
			throw new MessageNotWritableException();
		}
		pendingBody.write( buffer, offset, length );
	}

	/**
	 * Commits an active write.
	 * The current pending message body will become the current body.
	 * This calls finishWrite on the pending body.
	 * Then replaces body with the pending body, and nulls the pending body.
	 */
	public synchronized void commitWrite()
	{
		if ( dirty )
		{
			pendingBody = body.newBody();
			writeBody( xpathContext.getMessage() );
		}
		if ( pendingBody != null )
		{
			pendingBody.finishWrite();
			body = pendingBody;
			pendingBody = null;
			if ( dirty )
			{
				dirty = false;
			}
			else
			{
				contextCache = new SoftReference( null );
				fieldCache.clear();
			}
			xpathContext = null;
		}
	}
	
	/**
	 * Rolls back an active write.
	 * Disposes of the pending body.
	 */
	public synchronized void rollbackWrite()
	{
		if ( pendingBody != null )
		{
			pendingBody.finishWrite();
			pendingBody = null;
		}
		if ( dirty )
		{
			contextCache = new SoftReference( null );
			xpathContext = null;
			fieldCache.clear();
			dirty = false;
		}
	}

	/**
	 * Returns the length of the body.
	 * 
	 * @return The body length 
	 */
	public synchronized long getBodySize()
	{
		if ( body == null )
			return 0;
		else
			return body.bodySize();
	}
	
	/**
	 * Returns this message's ID number.
	 */
	public long getMessageID() 
	{
		return messageID;
	}
	
	public void setMessageID( long id )
	{
		messageID = id;
	}
	
	/**
	 * Return's this message's published ID.
	 */
	public String getPublishedMessageID() {
		return publishedMessageID;
	}
	
	public void setPublishedMessageID( String id )
	{
		publishedMessageID = id;
		setProperty( unscramble( "" ), id );
	}
	
	/**
	 * Returns the published message ID.
	 */
	public String toString() {
		return getPublishedMessageID();
	}
	
	public void setPersistent( boolean persistent )
	{
		this.persistent = persistent;
	}
	
	public boolean isPersistent()
	{
		return persistent;
	}
	
	/**
	 * Returns true if this Message has been persisted.
	 * @return true if persisted, false otherwise.
	 */
	public boolean hasBeenPersisted() {
		return hasBeenPersisted;
	}
	
	/**
	 * Sets whether this Message has ever been persisted.
	 * @param persisted
	 */
	public void setHasBeenPersisted( boolean persisted ) {
		this.hasBeenPersisted = persisted; 
		if ( hasBeenPersisted ) {
			this.persistedType = type;
		}
	}
	
	public int getPersistedType() {
		return persistedType;
	}
	
	/**
	 * Returns true if this Message has been matched for message tracking
	 * @return true if tracked, false otherwise.
	 */
	public boolean messageTrackingMatched() {
		return trackingFlags[0];
	}
	
	/**
	 * Sets whether or not this Message has been tracked
	 */
	public void messageTrackingMatched( boolean tracked ) {
		trackingFlags[0] = tracked;
	}
	
	/**
	 * Returns true if this Message has been parsed for field contents
	 * @return true if parsed, false otherwise.
	 */
	public boolean contentParsed() {
		return trackingFlags[1];
	}
	
	/**
	 * Sets whether or not this Message has been parsed
	 */
	public void contentParsed( boolean parsed ) {
		trackingFlags[1] = parsed;
	}
	
	/**
	 * Sets the destination property.
	 */
	public void setDestination( String dest ) {
		this.destination = dest;
		setProperty( unscramble( "" ), dest );
	}
	
	/**
	 * Returns the destination.
	 */
	public String getDestination() {
		return destination;
	}

	/**
	 * Sets the message's source property.
	 */
	public void setSource( String source ) {
		setProperty( unscramble( "" ), source );
	}
	
	/**
	 * Returns the source property if set.
	 */
	public String getSource() {
		return getProperty( unscramble( "" ) );
	}
	
	/**
	 * Sets the old destination property. 
	 */
	public void setOldDestination( String dest ) {
		setProperty( unscramble( "" ), dest );
	}
	
	/**
	 * Returns the old destination property.
	 */
	public String getOldDestination() {
		return getProperty( unscramble( "" ) );
	}
	
	/**
	 * Sets the origin comm point property. 
	 */
	public void setOriginCommPoint( String commPointName ) {
		setProperty( unscramble( "" ), commPointName );
	}
	
	/**
	 * Gets the OriginCommPoint if any 
	 */
	public String getOriginCommPoint( ) {
		return getProperty( unscramble( "" ) );
	}
	
	/**
	 * Sets the route property.
	 * The route is also kept separately from the property map.
	 */
	public void setRoute( String route ) {
		this.route = route;
		setProperty( unscramble( "" ), route );
	}
	
	/**
	 * Returns the route property.
	 */
	public String getRoute() {
		return route;
	}
	
	/**
	 * Sets the old message ID property. 
	 */
	public void setOldMessageID( long oldMessageID ) {
		setProperty( unscramble( "" ), Long.toString( oldMessageID ) );
	}
	
	/**
	 * Returns the old messageID property.
	 */
	public long getOldMessageID() {
		String str = getProperty( unscramble( "" ) );
		if ( ( str == null ) || ( str.length() == 0 ) ) {
			return INVALID_MESSAGE_ID;
		}
		long val;
		try
		{
			val = Long.parseLong( str );
		}
		catch ( NumberFormatException x )
		{
			LogManager.getSystemLog().warn( unscramble( "" ), x );
			val = INVALID_MESSAGE_ID;
		}
		return val;
	}
	
	/**
	 * Sets the connection node property.
	 */
	public void setConnectionNode( String connectionNode ) {
		setProperty( unscramble( "" ), connectionNode );
	}
	
	/**
	 * Returns the connection node property.
	 */
	public String getConnectionNode() {
		return getProperty( unscramble( "" ) );
	}

	/**
	 * Sets the output timestamp property. 
	 */
	public void setOutputTimestamp( long timestamp )
	{
		this.outputTimestamp = timestamp;
		setProperty( unscramble( "" ), String.valueOf( timestamp ));
	}
	
	/**
	 * Returns the output timestamp property.
	 */
	public long getOutputTimestamp() {
		return outputTimestamp;
	}

	/**
	 * Sets the input timestamp property. 
	 */
	public void setInputTimestamp( long timestamp )
	{
		this.inputTimestamp = timestamp;
		setProperty( unscramble( "" ), String.valueOf( timestamp ) );
	}
	
	/**
	 * Returns the input timestamp property.
	 */
	public long getInputTimestamp() {
		return inputTimestamp;
	}
	
	/**
	 * Returns the errors associated with this Message
	 */
	public List getErrors() 
	{
		return errors;
	}
	
	/**
	 * Adds an error message to the list
	 */
	public void addError( String errMsg ) {
		if ( errors == null ) {
			errors = new ArrayList();
		}
		errors.add( errMsg );
	}
	
	public void clearErrors() {
		errors = null;
	}

	/**
	 * Sets held state
	 */
	public void setHeld( boolean held ) {
		this.held = held;
	}
	
	/*
	 *  if Message is held 
	 */
	public boolean isHeld() {
		return held;
	}
	
	/**
	 * Sets Deleted state
	 */
	public void setDeleted( boolean deleted ) {
		this.deleted = deleted;
	}
	
	/*
	 *  if Message is deleted 
	 */
	public boolean isDeleted() {
		return deleted;
	}
	
	/**
	 * Sets Error state
	 */
	public void setError( boolean error ) {
		this.error = error;
	}
	
	/*
	 *  if Message is in error 
	 */
	public boolean isError() {
		return error;
	}
	
	/**
	 * Creates a copy of this message which shares this message's body.
	 */
	public synchronized Message copy() {
		Message newMessage = new Message( body );
		copyStateTo( newMessage );
		return newMessage;
	}
	
	public synchronized void copy( Message newMessage ) {
		newMessage.setBody( getBody() );
		copyStateTo( newMessage );
	}
	
	private void copyStateTo( Message newMessage ) {

		//Simple Flags
		newMessage.sortIndex = sortIndex;
		newMessage.type = type;
		newMessage.messageFormat = messageFormat;
		newMessage.held = held;
		newMessage.deleted = deleted;
		newMessage.error = error;
		
		// Long values
		newMessage.outputTimestamp = outputTimestamp;
		newMessage.inputTimestamp = inputTimestamp;
		
		// Properties
		newMessage.properties = (HashMap)properties.clone();
		
		// Tracking flags
		newMessage.contentParsed( contentParsed() );
		newMessage.messageTrackingMatched( messageTrackingMatched() );
		
		if ( errors != null ) {
			newMessage.errors = (ArrayList)errors.clone();
		}
		
		// Message ID values
		newMessage.persistent = persistent;
		newMessage.route = route;
		newMessage.destination = destination;
		newMessage.auditEvents.addAll( auditEvents );
		newMessage.messageID = messageID;
		newMessage.hasBeenPersisted = hasBeenPersisted;
		newMessage.persistedType = persistedType;

		//Tags
		messageTags.copyTo( newMessage.messageTags );

		newMessage.setPublishedMessageID( publishedMessageID );
		
	}
	
	////////////////////////////////////////////////////////////////////
	//// MESSAGE OBJECT FORMAT AND PERSISTENCE SUPPORT METHODS
	////////////////////////////////////////////////////////////////////
	
	/**
	 * Reads this message from the incoming object stream.
	 */
	public void readExternal( ObjectInput in ) throws IOException
	{
		InputStream inputStream;
		try
		{
			if (in instanceof InputStream) {
				inputStream = (InputStream)in;
			}
			else {
				inputStream = new MessageInputStream(this, in);
			}
			readMessage( inputStream );
		}
		
		catch ( InterruptedException x )
		{
			throw new InterruptedIOException( unscramble( "" ) + x );
		}
		
	}
	
	public void readMessage( InputStream in )
		throws IOException, MessageNotWritableException, InterruptedException
	{
		readMessageHeader( in );
		readBodyFrom( in );
	}
	
	/**
	 * Reads the message header from the input stream.
	 * This method does not actually read the message body.
	 * The body can be read later from the same stream with the
	 * readBodyFrom method.
	 */
	public void readMessageHeader( InputStream in )
		throws IOException
	{
		String name;
		String value;
		DataInputStream dataInput;
		CharsetDecoder charsetDecoder;
		
		if ( in instanceof DataInputStream )
		{
			dataInput = (DataInputStream)in;
		}
		else
		{
			dataInput = new DataInputStream( in );
		}

		// Read the version byte
		byte version = dataInput.readByte();
		if ( version > VERSION ) {
			throw new InvalidMessageVersionException( unscramble( "" ) + version + unscramble( "" ) + VERSION + unscramble( "" ) );
		}

		// Read the internal state
		sortIndex = (int) dataInput.readLong();
		trackingFlags[0] = dataInput.readBoolean();
		trackingFlags[1] = dataInput.readBoolean();
		trackingFlags[2] = dataInput.readBoolean();
		dataInput.readBoolean();
		setType( dataInput.readInt() );
		
		//Read errors
		int nErrs = dataInput.readInt();
		for( int i=0; i<nErrs; i++ ) {
			String errMsg = dataInput.readUTF();
			addError( errMsg );
		}
		charsetDecoder = Charset.forName( unscramble( "" ) ).newDecoder();
		
		//Read properties
		int nPairs = dataInput.readInt();
		for ( int i = 0; i < nPairs; i++ )
		{
			name = readString( version, dataInput, charsetDecoder );
			value = readString( version, dataInput, charsetDecoder );

			if ( name.equals( unscramble( "" ) ) ) {
				name = unscramble( "" );
			} 
			else if ( name.equals( unscramble( "" ) ) ) {
				name = unscramble( "" );
			}
			
			setProperty( name, value );
			if ( name.equals( unscramble( "" ) ) )
			{
				publishedMessageID = value;
			}
			else if ( name.equals( unscramble( "" ) ) )
			{
				route = value;
			}
			else if ( name.equals( unscramble( "" ) ) )
			{
				destination = value;
			}
			else if ( name.equals( unscramble( "" ) ) )
			{
				inputTimestamp = TimeStamp.parseTime( value );
			}
			else if ( name.equals( unscramble( "" ) ) )
			{
				outputTimestamp = TimeStamp.parseTime( value );
			}
		}
		if ( version >= 1 ) {
			nPairs = dataInput.readInt();
			for ( int i = 0; i < nPairs; i++ ) {
				AuditEvent nextEvent = AuditEvent.readAuditEvent( dataInput );
				auditEvents.add( nextEvent );
			}
		}

		//Read Tags
		if (version >= 2){
			new DefaultStreamMessageTagPersistence ( dataInput ).read ( new TagCollector(this));
		}
	}

	/**
	 * Reads a string.  Versions above 2 store a length followed by the
	 * encoded bytes, older versions use modified UTF-8.
	 * @param version The message format version
	 * @param dataInput The data stream
	 * @param charsetDecoder The decoder
	 * @return The String
	 * @throws IOException
	 */
	private String readString( byte version, DataInputStream dataInput, CharsetDecoder charsetDecoder )
		throws IOException
	{
		if ( version > 2 ) {
			int len = dataInput.readInt();
			if ( len < 0 ) {
				throw new IOException( "Invalid string length: " + len );
			}
			//
			//	Read in chunks so that memory grows only with the data actually present.
			//
			byte[] chunk = new byte[ Math.min( len, 8192 ) ];
			ByteArrayOutputStream bytes = new ByteArrayOutputStream( chunk.length );
			int remaining = len;
			while ( remaining > 0 ) {
				int n = Math.min( remaining, chunk.length );
				dataInput.readFully( chunk, 0, n );
				bytes.write( chunk, 0, n );
				remaining -= n;
			}
			ByteBuffer buffer = ByteBuffer.wrap( bytes.toByteArray() );
			return charsetDecoder.decode( buffer ).toString();
		}
		else {
			return dataInput.readUTF();
		}
	}
	
	void readBodyFrom( InputStream in )
		throws IOException, MessageNotWritableException, InterruptedException
	{
		if ( pendingBody == null )
		{
			throw new MessageNotWritableException();
		}
		DataInputStream dataInput;
		if ( in instanceof DataInputStream )
		{
			dataInput = (DataInputStream)in;
		}
		else
		{
			dataInput = new DataInputStream( in );
		}
		pendingBody.read( dataInput );
		pendingBody.finishWrite();
		body = pendingBody;
		contextCache = new SoftReference( null );
		xpathContext = null;
		fieldCache.clear();
		dirty = false;
		pendingBody = null;
	}
	
	/**
	 * Writes this message to the given object stream.
	 */
	public void writeExternal( ObjectOutput out ) throws IOException
	{	
		OutputStream outputStream;
		try
		{
			if (out instanceof OutputStream) {
				outputStream = (OutputStream)out;
			}
			else {
			    outputStream = new ObjectOutputAdapter(this, out);
			}
			writeMessage( outputStream );
		}
		catch ( MessageNotReadableException x )
		{
			throw new IOException( unscramble( "" ) + x.getMessage());
		}
		catch ( InterruptedException x )
		{
			throw new InterruptedIOException( unscramble( "" ) + x );
		}
		
	}

	/**
	 * Writes the whole message to the output stream.
	 * This method calls writeBodyTo to write the 
	 * body of this message.
	 */
	public void writeMessage( OutputStream out )
		throws IOException, MessageNotReadableException, InterruptedException
	{
		writeMessageHeader( out );
		writeBodyTo( out );
	}
	
	public void writeMessageHeader( OutputStream out ) throws IOException
	{
		String key;
		String value;
		DataOutputStream dataOutput;
		Map.Entry entry;
		CharsetEncoder charsetEncoder;

		if ( out instanceof DataOutputStream )
		{
			dataOutput = (DataOutputStream)out;
		}
		else
		{
			dataOutput = new DataOutputStream( out );
		}

		// Write out the version byte
		dataOutput.writeByte( VERSION );
		
		// Write out the internal state
		dataOutput.writeLong (sortIndex);
		dataOutput.writeBoolean (trackingFlags[0]);
		dataOutput.writeBoolean (trackingFlags[1]);
		dataOutput.writeBoolean (trackingFlags[2]);
		dataOutput.writeBoolean (false);
		dataOutput.writeInt( type );
		
		//Write errors
		if ( errors == null ) {
			dataOutput.writeInt( 0 );
		} else {
			dataOutput.writeInt( errors.size() );
			for ( int i=0; i<errors.size(); i++ ) {
				String errMsg = (String)errors.get( i );
				if ( errMsg == null ) {
					dataOutput.writeUTF( "" );
				} else {
					dataOutput.writeUTF( errMsg );
				}
			}
		}

		//Write properties
		dataOutput.writeInt( properties.size() );
		charsetEncoder = Charset.forName( unscramble( "" ) ).newEncoder();
		for ( Iterator i = properties.entrySet().iterator(); i.hasNext(); )
		{
			entry = (Map.Entry)i.next();
			key = (String)entry.getKey();
			value = (String)entry.getValue();
			writeString( dataOutput, charsetEncoder, key );
			writeString( dataOutput, charsetEncoder, value );
		}

		// Write out the message audit events
		dataOutput.writeInt( auditEvents.size() );
		for ( Iterator i = auditEvents.iterator(); i.hasNext(); ) {
			AuditEvent event = (AuditEvent)i.next();
			AuditEvent.writeAuditEvent( event, dataOutput );
		}

		//Write tags
		new DefaultStreamMessageTagPersistence(dataOutput).write(messageTags);
		
		dataOutput.flush();
	}

	/**
	 * Writes the encoded String to the output stream. First the 
	 * encoded length is written to the stream, then the encoded bytes.
	 * @param dataOutput The stream to write to
	 * @param charsetEncoder The encoder to use
	 * @param value The string to write
	 * @throws IOException
	 */
	private final void writeString( DataOutputStream dataOutput, CharsetEncoder charsetEncoder, String value )
		throws IOException, CharacterCodingException
	{
		ByteBuffer buffer;
		buffer = charsetEncoder.encode( CharBuffer.wrap( value.toCharArray() ) );
		dataOutput.writeInt( buffer.remaining() );
		if ( buffer.hasArray() ) {
			//
			//	Honor the offset of the ByteBuffer backing array.
			//
			assert buffer.array().length - buffer.arrayOffset() >= buffer.remaining();
			dataOutput.write( buffer.array(), buffer.arrayOffset(), buffer.remaining() );
		} else {
			byte[] temp = new byte[ buffer.remaining() ];
			buffer.get( temp );
			dataOutput.write( temp );
		}
		
	}
	
	/**
	 * Writes out the body contents to the output stream.
	 * The body can be read back with the readBodyFrom method.
	 * @throws MessageNotReadableException 
	 */
	void writeBodyTo( OutputStream out )
		throws IOException, MessageNotReadableException, InterruptedException
	{
		DataOutputStream dataOutput;
		if ( out instanceof DataOutputStream )
		{
			dataOutput = (DataOutputStream)out;
		}
		else
		{
			dataOutput = new DataOutputStream( out );
		}
		body.write( dataOutput );
		dataOutput.flush();
	}
	
	// ////////////////////////////////////////////////////////////////////////////
	// Message Auditing methods
	// ////////////////////////////////////////////////////////////////////////////	
	public void auditMessageReceived( String source, String output, String fn, boolean result ) {
		addAuditEvent( 1, result, source, output, fn );
	}

	public void auditMessageSent( String source, String output, String fn, boolean result ) {
		addAuditEvent( 2, result, source, output, fn );
	}

	public void auditMessageEnteredRoute( String source, String output, String fn, boolean result ) {
		addAuditEvent( 3, result, source, output, fn );
	}

	public void auditMessageExitedRoute( String source, String output, String fn, boolean result ) {
		addAuditEvent( 4, result, source, output, fn );
	}

	public void auditMessageProcessed( String source, String output, String fn, boolean result ) {
		addAuditEvent( 5, result, source, output, fn );
	}

	public void auditMessageReRouted( String source, String output, String fn, boolean result ) {
		addAuditEvent( 7, result, source, output, fn );
	}

	private void addAuditEvent( int eventID, boolean result, String source, String route, String destination ) {
		if ( AuditManager.getInstance().isAuditingEnabled() ) {
			int status = ( result ? 1 : 2 );
			AuditEvent event = new AuditEvent( eventID, status, source, getMessageID(), route, destination );
			auditEvents.add( event );
		}
	}
	
	public final void auditMessage ( AuditEvent event ) {
		assert event != null;
		
		auditEvents.add(event);
	}

	public List getAuditEvents() {
		return auditEvents;
	}
	
	////////////////////////////////////////////////////////////////////
	//// MESSAGE TAGGING METHODS
	////////////////////////////////////////////////////////////////////
	
	/**
	 * Places a message tag into this <code>Message</code>
	 * @param key The key for this tag
	 * @param tag The tag to put
	 */
	public void putMessageTag ( String key, MessageTag tag )
	{
		messageTags.put (key, tag);
	}

	/**
	 * Places a message tag into this <code>Message</code>
	 * @param tag The tag to put
	 */
	public void putMessageTag ( MessageTag tag )
	{
		messageTags.put (tag);
	}
	
	/**
	 * Gets a message tag from this <code>Message</code> based on the
	 * specified tag key
	 * @param key The key of the tag to retrieve
	 * @return The tag associated to the key or <code>null</code> if
	 * no tag is found.
	 */
	public MessageTag getMessageTag ( String key )
	{
		return messageTags.get (key);
	}

	/**
	 * Gets a message tag from this <code>Message</code> based on the
	 * specified tag class
	 * @param tagClass The class of the tag to retrieve
	 * @return The tag associated to the key or <code>null</code> if
	 * no tag is found.
	 */
	public MessageTag getMessageTag ( Class tagClass )
	{
		return messageTags.get (tagClass);
	}

	/**
	 * Removes a specified tag from this <code>Message</code>
	 * @param key The key of the tag to remove
	 * @return The <code>MessageTag</code> that was removed or
	 * <code>null</code> if the key was not found.
	 */
	public MessageTag removeMessageTag ( String key )
	{
		return messageTags.remove (key);
	}

	/**
	 * Removes a specified tag from this <code>Message</code>
	 * @param tagClass The class of the tag to remove
	 * @return The <code>MessageTag</code> that was removed or
	 * <code>null</code> if the tag was not found.
	 */
	public MessageTag removeMessageTag ( Class tagClass )
	{
		return messageTags.remove (tagClass);
	}

	/**
	 * Gets the MessageTagContainer from the specified message.
	 * This is a convenience method that allows any package-private
	 * classes to use message tags.
	 * @param msg The message whose tag container is needed
	 * @return the message tag container
	 */
	static MessageTagContainer getTagContainer (Message msg)
	{
		return msg.messageTags;
	}

	/**
	 * Restores a scrambled string constant by XOR-ing each character
	 * with a repeating five-value key.
	 */
	private static String unscramble( String s )
	{
		char[] chars = s.toCharArray();
		for ( int i = 0; i < chars.length; i++ ) {
			int key;
			switch ( i % 5 ) {
				case 0:
					key = 42;
					break;
				case 1:
					key = 43;
					break;
				case 2:
					key = 83;
					break;
				case 3:
					key = 4;
					break;
				default:
					key = 23;
					break;
			}
			chars[i] = (char)( chars[i] ^ key );
		}
		return new String( chars );
	}

}
