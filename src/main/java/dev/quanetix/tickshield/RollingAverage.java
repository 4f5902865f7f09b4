/*
 * Keeps the last windowSize long samples in a circular array with a running total, so average()
 * costs constant time.
 */
package dev.quanetix.tickshield;

/**
 * Minimal ring buffer used to derive a smoothed average.
 */
final class RollingAverage {
	private final long[] samples;
	private int index;
	private int size;
	private long total;

	RollingAverage(int windowSize) {
		this.samples = new long[windowSize];
	}

	void add(long value) {
		if (this.size < this.samples.length) {
			this.samples[this.index] = value;
			this.total += value;
			this.size++;
			this.index = (this.index + 1) % this.samples.length;
			return;
		}

		// Once full, index points at the oldest sample, which is subtracted from the total before
		// being overwritten.
		this.total -= this.samples[this.index];
		this.samples[this.index] = value;
		this.total += value;
		this.index = (this.index + 1) % this.samples.length;
	}

	double average() {
		return this.size == 0 ? 0.0D : (double) this.total / this.size;
	}
}
