/*
 * Keeps objects in insertion order in a LinkedList, while a HashMap records the time each was
 * added and also serves as the duplicate check. An object already present is not added again: add
 * logs a warning naming the factory's filter class and still returns true. remove(int) and clear
 * update both structures, while isEmpty, size, get and iterator read only the list.
 */
package com.welsavel.rhapsody.filter;

import com.welsavel.rhapsody.log.LogManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Set;

class TimestampedQueue {
    private LinkedList entries;
    private HashMap timestamps; // maps each entry to the time it was added
    private final LCFilterFactory factory;        
    
    private TimestampedQueue(LCFilterFactory factory) {
        this.factory = factory;
        entries = new LinkedList();
        timestamps = new HashMap();
    }
    
    public boolean isEmpty() {
        return entries.isEmpty();
    }
    
    public boolean add(Object o) {
        boolean added = false;
        Set keys = timestamps.keySet();

        // Membership is decided by the map's equals and hashCode, so two equal objects count as
        // one entry even if they are distinct instances.
        if (!keys.contains(o)) {
            timestamps.put(o, new Long(System.currentTimeMillis()));
            added = entries.add(o);
        }
        else {
            // duplicate entry: log a warning instead of adding it again
            LogManager.getSystemLog().warn(new StringBuffer ()
				.append (decodeString (""))
				.append (LCFilterFactory.filterClassOf (this.factory).getName ())
				.append (decodeString (""))
				.toString ());
            added = true;
        }
        return added;
    }
    
    public Object remove(int i) {
        // The index refers to the list position; an out-of-range index makes the LinkedList throw
        // before the map is touched.
        Object o = entries.remove(i);
        timestamps.remove(o);        
        return o;
    }
    
    public int size() {
        return entries.size();
    }
    
    public Object get(int i) {
        return entries.get(i);
    }
    
    public void clear() {
        timestamps.clear();
        entries.clear();
    }
    
    public Iterator iterator() {
        return entries.iterator();
    }

    TimestampedQueue(LCFilterFactory factory, FilterStateAccessMarker marker) {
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
			int j = 8;
			switch (i % 5)
            {
            case 0: j = 21; break;
            case 1: j = 76; break;
            case 2: j = 88; break;
            case 3: j = 53; break;
            default: break;
            }
            cc [ i ] = (char) ( c ^ j );
			i++;
		}
		while (i < cc.length);
		return new String (cc);
	}

}
