/*
 * Holds per-filter bookkeeping tied to an LCFilterFactory: a TimestampedQueue, the configuration
 * and its context, a capacity, four counters, the creation time and a closed flag. The fields are
 * package-visible and carry no locking of their own, so code in the package reads and updates them
 * directly. Instances are made only through the constructor that takes a FilterStateAccessMarker,
 * whose argument is ignored. toString reports the queue size and the four counters.
 */
package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.util.Configuration;
import com.welsavel.rhapsody.util.ConfigurationContext;

class FilterState {
    TimestampedQueue queue;
    Configuration configuration;
    ConfigurationContext context;
    int capacity;
    int processedCount;
    int failedCount;
    int retryCount;
    int droppedCount;
    long createdTime;
    boolean closed;
    private final LCFilterFactory factory;    
    
    private FilterState(LCFilterFactory factory) {
        this.factory = factory;
        // The queue is built through its marker constructor with a null marker, which that
        // constructor never reads.
        queue = new TimestampedQueue(factory, null);
        configuration = null;
        context = null;
        capacity = 8;
        processedCount = 0;
        failedCount = 0;
        droppedCount = 0;
        retryCount = 0;
        createdTime = System.currentTimeMillis();
        closed = false;        
    }
    
    public String toString() {
        StringBuffer buffer = new StringBuffer ();

        // Label strings and values alternate: queue size, then the processed, failed, retry and
        // dropped counts.
        buffer.append (decodeString (""));
		buffer.append (queue.size ());
        buffer.append (decodeString (""));
		buffer.append (processedCount);
        buffer.append (decodeString (""));
		buffer.append (failedCount);
        buffer.append (decodeString (""));
		buffer.append (retryCount);
        buffer.append (decodeString (""));
		buffer.append (droppedCount);
		buffer.append ("");

        return buffer.toString ();
    }

    FilterState(LCFilterFactory factory, FilterStateAccessMarker marker) {
        this(factory);
    }

	/**
	 * Decodes an obfuscated String by XOR-ing each character with a
	 * five-character key.
	 * @param s the encoded String
	 * @return the decoded String
	 */
	private static String decodeString (String s)
	{
		final char [ ] cc = s.toCharArray ();
		int i = 0;

		if (cc.length == 0)
			return s;
		do
		{
			final char c = cc [ i ];
			int j = 109;
			switch (i % 5)
            {
            case 0: j = 97; break;
            case 1: j = 50; break;
            case 2: j = 103; break;
            case 3: j = 66; break;
            default: break;
            }
            cc [ i ] = (char) ( c ^ j );
			i++;
		}
		while (i < cc.length);
		return new String (cc);
	}

}
