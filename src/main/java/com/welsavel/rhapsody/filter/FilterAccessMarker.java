package com.welsavel.rhapsody.filter;

/**
 * Marker type for the package-private constructor of
 * FilterMessageForwarder.
 * 
 */

class FilterAccessMarker
{
	// this class does intentionally nothing!
}
