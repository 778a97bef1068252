package com.welsavel.rhapsody.filter;

/**
 * Marker type for the package-private constructors of FilterState and
 * TimestampedQueue.
 * 
 */

class FilterStateAccessMarker
{
	// this class does intentionally nothing!
}
