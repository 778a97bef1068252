/*
 * Holds one connection-node string and writes it to an ObjectOutput or reads it back from an
 * ObjectInput. The text says what the tag is for.
 */
package com.welsavel.rhapsody.messagetracking;

import com.welsavel.rhapsody.persistence.tag.PersistentMessageTag;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class SynchronousResendMessageTag implements PersistentMessageTag
{
	private String connectionNode;
	
	public SynchronousResendMessageTag() {}
	
	public SynchronousResendMessageTag(final String connectionNode)
	{
		this.connectionNode = connectionNode;		
	}
	
	public String getConnectionNode()
	{
		return connectionNode;
	}
	
	@Override
	public void readExternal(ObjectInput in) throws IOException,
			ClassNotFoundException
	{
		// This must read exactly what writeExternal writes, which is one UTF string. Any field
		// added here has to be read and written in the same order in both methods.
		connectionNode = in.readUTF();
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeUTF(connectionNode);	
	}	
}
