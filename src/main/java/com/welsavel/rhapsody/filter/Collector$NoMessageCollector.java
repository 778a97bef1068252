package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.exception.FilterConfigurationException;
import com.welsavel.rhapsody.core.exception.FilterProcessingException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.util.Configuration;

public class Collector$NoMessageCollector implements MessageCollector {

	public String[] getPropertyList() {
		return new String[0];
	}

	public void configure(Configuration config) throws FilterConfigurationException {
	}

	public Message[] addMessage(Message m) throws FilterProcessingException {
		return new Message[] { m };
	}

	public Message[] getCollectionContaining(Message m) {
		return new Message[0];
	}

	public void reset() {
	}

}
