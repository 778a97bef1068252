/*
 * Collects min, max and average over elapsed-time samples. The expected sample count is set at
 * construction, and each rejected sample lowers it by one.
 */
package com.welsavel.rhapsody.persistence;

public class ElapsedTimeStatsProcessor {

	private long totalTime;
	private int sampleCount;
	private long maxTime;
	private long minTime;

	/**
	 * A max of -1 and a min of Long.MAX_VALUE mean that no sample has been accepted yet.
	 */
	public ElapsedTimeStatsProcessor(int sampleCount) {
		totalTime = 0L;
		maxTime = -1L;
		minTime = 0x7fffffffffffffffL;
		this.sampleCount = sampleCount;
	}

	public long getAverage() {
		if (totalTime <= 0L || sampleCount < 1)
			return -1L;
		else
			return (long)((double)totalTime / (double)sampleCount);
	}

	public long getMax() {
		return maxTime;
	}

	public long getMin() {
		return minTime != 0x7fffffffffffffffL ? minTime : -1L;
	}

	/**
	 * Values that are not positive or exceed 600000 are dropped. Example: count 3, samples 100, 0
	 * and 300 give count 2, total 400, average 200, min 100, max 300.
	 */
	public void process(long diff) {
		if (diff <= 0L || diff > 600000L) {
			sampleCount--;
		} else {
			maxTime = Math.max(maxTime, diff);
			minTime = Math.min(minTime, diff);
			totalTime += diff;
		}
	}
}
