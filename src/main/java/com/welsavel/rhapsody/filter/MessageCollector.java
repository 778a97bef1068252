package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.exception.FilterConfigurationException;
import com.welsavel.rhapsody.core.exception.FilterProcessingException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.util.Configuration;

/**
 * Purpose:
 * Implementations of this interface collect messages into one or
 * more message collections.
 */
public interface MessageCollector {

    /**
     * Purpose:
     * Retrieves a list of the implementation-specific properties
     * supported by this collector.
     * Requires:
     * None.
     * Modifies:
     * Nothing.
     * Effects:
     * The list of property names is returned.
     */
    public String[] getPropertyList();

    /**
     * Purpose: 
     * Configures the collector according to the specified
     * configuration.
     * Requires: 
     * <code>config</code>(IN) - the collector configuration
     * Modifies: 
     * Nothing.
     * Effects: 
     * The collector is configured.
     * Throws:
     * FilterConfigurationException - if a configuration error occurs
     */
    public void configure(Configuration config)
        throws FilterConfigurationException;

    /**
     * Purpose:
     * Inserts the specified message to one or more collections
     * maintained by this collector.
     * Requires:
     * <code>message</code>(IN) - the message being collected
     * Modifies:
     * One or more collections.
     * Effects:
     * The message is collected.
     * Throws:
     * FilterProcessingException - if a processing error occurs
     */
    public Message[] addMessage(Message message)
        throws FilterProcessingException;

    /**
     * Purpose:
     * Releases all current message collections for this collector.
     * Requires:
     * None.
     * Modifies:
     * One or more collections.
     * Effects:
     * All message collections are released.
     */
    public void reset();

    /**
     * Purpose:
     * Retrieves the collection containing the given message without
     * collecting it again.
     * Requires:
     * <code>trigger</code>(IN) - the message already collected
     * Modifies:
     * Nothing.
     * Effects:
     * The collection referencing the message is returned.
     */
    public Message[] getCollectionContaining(Message trigger);
}
