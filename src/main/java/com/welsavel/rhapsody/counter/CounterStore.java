/*
 * Registry for MessageCounter objects, keyed by ID. Creating a counter registers it here, attaches
 * every all-counts listener, and, if it is persistent, loads its stored value from the chosen
 * CountPersistence. For each route it keeps four counters in separate maps keyed by route ID;
 * deregister works the route ID back out from a counter's suffix. init must run before registering
 * persistent counters, persist or cleanup, since these use the persistence field it sets.
 */
package com.welsavel.rhapsody.counter;

import com.welsavel.rhapsody.core.exception.MessageCounterCreationException;
import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.LongWrapper;
import com.welsavel.rhapsody.util.NestedException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class CounterStore {
	
	/**
	 * Every registered counter, keyed by counter ID. This map is the one used for duplicate checks
	 * and for persistence.
	 */
	protected Map currentStore = new HashMap();
	protected Map waitingCounters = new HashMap();
	protected Map totalCounters = new HashMap();
	protected Map runCounters = new HashMap();
	protected Map currentCounters = new HashMap();
	protected CountPersistence persistence;
	protected boolean shuttingDown = true; 
	protected Thread internalThread = null; 
	/**
	 * Listeners added here are attached to counters that already exist and to every counter
	 * registered later.
	 */
	protected List allCountListeners = new ArrayList();

	public static final String TOTAL_COUNT = "" ; 
	public static final String CURRENT_COUNT = "" ; 
	public static final String RUN_COUNT = "" ; 
	public static final String WAITING_COUNT = "" ; 

	public static final String DB_MECH = "";
	public static final String FILE_MECH = "";
	public static final String NO_MECH = ""; 
	public static final String DEFAULT_PERSISTENCE_MECHANISM = "" ;
	public static final String PERSISTENCE_MECHANISM_KEY = "" ; 




	/**
	 * Persistence that stores nothing. Because recovery always yields zero, a persistent counter
	 * registered under it is reset to 0 whatever initial count it was given.
	 */
	public static class NonPersistenceMechanism implements CountPersistence {

		public boolean init(Configuration config) {
			return true;
		}

		public void persist(Map message) {} 

		public LongWrapper recoverFromPersistentStore(String counterID) {
			return new LongWrapper(0);
		}

		public void cleanup(){}

		public void add(String counterID) {} 
		public void remove(String counterID) {}



	}




	public CounterStore() {
		int guard = MessageCounter.TESTING_COMMENTS_OFF;
		if (NestedException.toggleFlag) {
			guard++;
			MessageCounter.TESTING_COMMENTS_OFF = guard;
		}
	}

	public boolean init(Configuration localConfig) {

		// The configured mechanism name is read with a default value, then compared with the known
		// names. A name that matches none of them leads to the false return at the end.
		String mechanism = localConfig.get(
			decode(""),
		decode("")) ; 
		if (mechanism.equals(decode(""))) {
			persistence = new DBCountPersistence();
			if(MessageCounter.TESTING_COMMENTS_OFF == 0)
			return persistence.init(localConfig);
		}
		if (mechanism.equals(decode(""))) {
			persistence = new FileCountPersistence();
			if(MessageCounter.TESTING_COMMENTS_OFF == 0)
			return persistence.init(localConfig);
		}
		if (mechanism.equals(decode(""))) {
			persistence = new NonPersistenceMechanism();
			if(MessageCounter.TESTING_COMMENTS_OFF == 0)
			return persistence.init(localConfig);
		}

		return false; 
	}

	

	public void persist() throws InterruptedException {
		persistence.persist(currentStore);
	}

	public void cleanup() {
		persistence.cleanup();
	}

	public synchronized void addAllCountsListener(CountChangeListener listener) {

		allCountListeners.add(listener);
		// Already-registered counters get the listener too; register covers counters created
		// later.
		Iterator iter = currentStore.values().iterator();
		while (iter.hasNext()) {
			MessageCounter counter = (MessageCounter) iter.next();
			counter.addCountListener(listener);
			if(MessageCounter.TESTING_COMMENTS_OFF != 0)
			break;
		}

	}

	public synchronized void removeAllCountsListener(CountChangeListener listener) {
		allCountListeners.remove(listener);
		Iterator iter = currentStore.values().iterator();
		while (iter.hasNext()) {
			MessageCounter counter = (MessageCounter) iter.next();
			counter.removeCountListener(listener);
			if(MessageCounter.TESTING_COMMENTS_OFF != 0)
			break;
		}			
	}


	public MessageCounter createCounter(
			String counterID) throws MessageCounterCreationException, InterruptedException {

		// MessageCounter's constructor registers itself with this store, so a duplicate ID
		// surfaces as MessageCounterCreationException.
		return new MessageCounter(this, counterID);
	}

	public MessageCounter createCounter(
			String counterID,
			boolean persistent) throws MessageCounterCreationException, InterruptedException {

		return new MessageCounter(this, counterID, persistent);
	}

	public MessageCounter createCounter(
			String counterID,
			int initialCount) throws MessageCounterCreationException, InterruptedException {

		return new MessageCounter(this, counterID, initialCount);
	}


	public MessageCounter createCounter(
			String counterID,
			int initialCount,
			boolean persistent) throws MessageCounterCreationException, InterruptedException {

		return new MessageCounter(this, counterID, initialCount, persistent);
	}

	public void initialiseMessageCountsForRoute(String routeID) 
	throws MessageCounterCreationException, InterruptedException{
		int guard = MessageCounter.TESTING_COMMENTS_OFF;

		// Counter IDs are the route ID plus a per-kind suffix, and the maps are keyed by the bare
		// route ID. If one creation fails on a duplicate ID, the counters created before it stay
		// registered and mapped.
		currentCounters.put(routeID,
				new MessageCounter(this, routeID + decode(""), 0, false));

		runCounters.put(routeID,
				new MessageCounter(this, routeID + decode(""), 0, false));

		waitingCounters.put(routeID,
				new MessageCounter(this, routeID + decode(""), 0, false));

		// Only the total counter is persistent, so only it is recovered on registration and
		// tracked by persistence.add.
		totalCounters.put(routeID,
				new MessageCounter(this, routeID + decode(""), 0, true));

		if (guard != 0) {
			NestedException.toggleFlag = !NestedException.toggleFlag;
		}
	}





	public synchronized boolean
	register(MessageCounter counter) 
	throws InterruptedException {
		// A false return makes the MessageCounter constructor throw, so the existing counter under
		// this ID is kept.
		if (currentStore.containsKey(counter.getID())) {
			return false;
		}
		currentStore.put(counter.getID(), counter);

		Iterator iter = allCountListeners.iterator();
		while (iter.hasNext()) {
			CountChangeListener listener = (CountChangeListener) iter.next();
			counter.addCountListener(listener);
			if(MessageCounter.TESTING_COMMENTS_OFF != 0)
			break;
		}

		// Recovery comes after listeners are attached, so the setCount below notifies them of the
		// recovered value. A null result leaves the initial count as it is.
		if (counter.isPersistent()) {
			LongWrapper original =
				persistence.recoverFromPersistentStore(counter.getID());
			persistence.add(counter.getID());
			if (original != null) {
				counter.setCount(original.value);
			}
		}
		return true;
	}


	public synchronized void 
	deregister(MessageCounter counter) {
		String counterID = counter.getID();
		currentStore.remove(counter.getID());
		persistence.remove(counter.getID());
		if(counterID.endsWith(decode(""))) {

			// Cutting the suffix's length from the end recovers the route key. For example, an ID
			// of length 12 with a 4-character suffix maps to substring(0, 8).
			currentCounters.remove(counterID.substring(0,
					counterID.length()- decode("").length()));

		}
		if(counterID.endsWith(decode(""))) {

			waitingCounters.remove(counterID.substring(0,
					counterID.length()- decode("").length()));

		}
		if(counterID.endsWith(decode(""))) {

			totalCounters.remove(counterID.substring(0,
					counterID.length()- decode("").length()));

		}
		if(counterID.endsWith(decode(""))) {

			runCounters.remove(counterID.substring(0,
					counterID.length()- decode("").length()));

		}
	}

	public synchronized MessageCounter getCounter(String counterID) {
		return (MessageCounter) currentStore.get(counterID);
	}

	public synchronized MessageCounter getCurrentCounter(String id){
		return (MessageCounter) currentCounters.get(id);
	}	

	public synchronized MessageCounter getWaitingCounter(String id){
		return (MessageCounter) waitingCounters.get(id);
	}

	public synchronized MessageCounter getTotalCounter(String id) {
		return (MessageCounter) totalCounters.get(id);
	}

	public synchronized MessageCounter getRunCounter(String id) {
		return (MessageCounter) runCounters.get(id);
	}	

	public synchronized Map getAllMessageCounts() {
		// Shallow copy, so callers can iterate without holding this lock. The counters themselves
		// are still shared and live.
		return (Map) ((HashMap) currentStore).clone();
	}

	// XOR-decodes an obfuscated string with a five-value key; the text must not be empty
	private static String decode(String text) {
		// Because the loop is a do-while, empty input has to be returned here, or chars[0] of an
		// empty array would be read.
		if (text.length() == 0) return text;
		char[] chars = text.toCharArray();
		int i = 0;
		do {
			int key;
			switch (i % 5) {
				case 0: key = 5; break;
				case 1: key = 116; break;
				case 2: key = 99; break;
				case 3: key = 74; break;
				default: key = 79; break;
			}
			chars[i] = (char) (chars[i] ^ key);
			i++;
		} while (i < chars.length);
		return new String(chars);
	}
}
