/*
 * Decides whether a message belongs to an OutInCommunicationStrategy's connection. A message
 * matches when the strategy has no connection ID, or when the connection node from a
 * synchronous-resend tag or from the message itself equals the strategy's ID or is no longer valid
 * in the strategy's connection holder.
 */
package com.welsavel.rhapsody.commpoint.commthread;

import com.welsavel.rhapsody.messagetracking.SynchronousResendMessageTag;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.persistence.MessageCondition;

class ConnectionMessageCondition implements MessageCondition
{
    private final OutInCommunicationStrategy strategy;
    
    ConnectionMessageCondition(final OutInCommunicationStrategy strategy)
    {
	this.strategy = strategy;
    }
    
    /**
     * Has a side effect: the SynchronousResendMessageTag is removed during the check, so a second
     * call on the same message uses the message's own connection node instead.
     */
    public synchronized boolean matches(Message msg)
    {
	if(strategy.connectionID == null)
	{
	    return true;
	}
	else if( msg.getMessageTag( SynchronousResendMessageTag.class ) != null)
	{
	    // returns the message tag and removes it from the message
	    String connID = ((SynchronousResendMessageTag)msg.removeMessageTag( SynchronousResendMessageTag.class )).getConnectionNode();
	    if(connID == null)
	    {
		// A resend tag with no connection node matches any strategy.
		return true;
	    }
	    else if (connID.equals(strategy.connectionID))
	    {
		return true;
	    }
	    else if(!OutInCommunicationStrategy.getConnectionHolder(strategy).isValidConnection(connID))
	    {
		return true;
	    }
	}
	else
	{
	    if(strategy.connectionID.equals(msg.getConnectionNode()))
	    {
		return true;
	    }
	    else if(!OutInCommunicationStrategy.getConnectionHolder(strategy).isValidConnection(msg.getConnectionNode()))
	    {
		return true;
	    }
	}
	
	// Reached only when the node is set, differs from the strategy's ID and is still a valid
	// connection.
	return false;
	
    }

    // XOR-decodes a string constant
    private static String decodeString(String s)
    {
        char[] c = s.toCharArray();
        for(int j = 0; j < c.length; j++)
        {
            int key;
            // Keys repeat every five characters, so position 6 takes the case-1 key.
            switch(j % 5)
            {
                case 0: key = 54; break;
                case 1: key = 96; break;
                case 2: key = 77; break;
                case 3: key = 1; break;
                default: key = 87; break;
            }
            c[j] = (char)(c[j] ^ key);
        }
        return new String(c);
    }
    
}
