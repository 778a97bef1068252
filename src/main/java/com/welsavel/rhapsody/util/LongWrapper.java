/*
 * Holds one long in a public, mutable field that callers can share and update, and equality
 * compares only that value.
 */
package com.welsavel.rhapsody.util;

public class LongWrapper {

	public long value = 0L;
	
	public LongWrapper( ) {
		
	}
	
	public LongWrapper( long newVal ) {
		value = newVal;
	}
	
	public String toString( ) {
		return "" + value;
	}
	
	public boolean equals( Object obj ) {
		return ( ( obj instanceof LongWrapper ) && ( ( (LongWrapper)obj ).value == value ) );
	}
}
