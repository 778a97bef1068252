package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.core.Process;
import com.welsavel.rhapsody.core.StateManager;
import com.welsavel.rhapsody.core.exception.FilterConfigurationException;
import com.welsavel.rhapsody.core.exception.FilterProcessingException;
import com.welsavel.rhapsody.core.exception.RhapsodyException;
import com.welsavel.rhapsody.persistence.Message;
import com.welsavel.rhapsody.util.Configuration;

/**
 * The collector in front of a filter: it gathers the messages routed to the
 * filter with the message collector of its collector type, and hands each
 * completed collection to the filter.
 */
public class Collector {

	/** The filter property that names the collector type. */
	public static final String COLLECTOR_TYPE_PROPERTY = "";

	/** The collector type property that holds the collector class. */
	public static final String COLLECTOR_CLASS_PROPERTY = "";

	/** The properties every collector type takes beside its own. */
	public static final String[] DEFAULT_COLLECTOR_PROPERTIES = { COLLECTOR_TYPE_PROPERTY };

	public static boolean guardFlag;

	public static boolean verbose;

	private final StateManager context;

	private final String filterID;

	private final String routeName;

	private String type;

	private MessageCollector collector = new NoMessageCollector();

	public Collector(StateManager context, String filterID, String routeName) {
		this.context = context;
		this.filterID = filterID;
		this.routeName = routeName;
	}

	public String getType() {
		return type;
	}

	public String getFilterID() {
		return filterID;
	}

	/**
	 * Creates the message collector of the collector type the filter
	 * configuration names, or one that collects nothing if it names none.
	 */
	public synchronized void configure(Configuration config) throws RhapsodyException {
		String collectorType = config.get(COLLECTOR_TYPE_PROPERTY);
		MessageCollector newCollector;
		if (collectorType == null || collectorType.length() == 0) {
			newCollector = new NoMessageCollector();
		} else {
			Object collectorClass = context.getCollectorTypeObjectProperty(collectorType, COLLECTOR_CLASS_PROPERTY);
			try {
				newCollector = (MessageCollector) ((Class) collectorClass).newInstance();
			} catch (Exception e) {
				throw new FilterConfigurationException(collectorType, e);
			}
		}
		newCollector.configure(config);
		collector = newCollector;
		type = collectorType;
	}

	/**
	 * Starts collecting: collections are opened as messages arrive.
	 */
	public void start() {
	}

	/**
	 * Releases the open collections.
	 */
	public synchronized void stop() {
		collector.reset();
	}

	/**
	 * Collects the message and passes each collection it completes to the filter.
	 */
	public void addMessage(Message message) throws RhapsodyException, InterruptedException {
		Message[] collected;
		synchronized (this) {
			collected = collector.addMessage(message);
		}
		if (collected != null && collected.length > 0)
			Process.getFilterToProcessMessages(filterID, routeName, collected);
	}

	/**
	 * The collector of filters that have no collector type: every message
	 * is a collection of its own.
	 */
	public static class NoMessageCollector implements MessageCollector {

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

}
