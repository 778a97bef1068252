package com.welsavel.rhapsody.util;

/**
 * The per-thread read counts of a SynchronizedDirectory: each thread starts
 * with its own CounterHolder at zero.
 */
class CounterThreadLocal extends ThreadLocal {

	CounterThreadLocal(SynchronizedDirectory directory) {
	}

	protected Object initialValue() {
		return new CounterHolder();
	}
}
