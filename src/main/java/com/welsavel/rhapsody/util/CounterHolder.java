package com.welsavel.rhapsody.util;

/**
 * A mutable count held per thread by a CounterThreadLocal.
 */
class CounterHolder {

	int value;
}
