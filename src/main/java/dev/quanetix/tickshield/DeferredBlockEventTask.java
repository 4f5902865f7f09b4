/*
 * Holds one deferred event along with the tick it was queued on and the earliest tick it may next
 * run, and pushes that tick back after each failed attempt.
 */
package dev.quanetix.tickshield;

import net.minecraft.class_1919;

/**
 * A block event deferred for replay on a later tick, with backoff between failed attempts.
 */
final class DeferredBlockEventTask {
	private final class_1919 event;
	private final long queuedAtTick;
	private long notBeforeTick;
	private int failedAttemptCount;

	DeferredBlockEventTask(class_1919 event, long queuedAtTick) {
		this.event = event;
		this.queuedAtTick = queuedAtTick;
		// The first eligible tick is the one after queueing, so the task is not eligible on its
		// own queueing tick.
		this.notBeforeTick = queuedAtTick + 1L;
	}

	class_1919 event() {
		return this.event;
	}

	long queuedAtTick() {
		return this.queuedAtTick;
	}

	long notBeforeTick() {
		return this.notBeforeTick;
	}

	/**
	 * Clamped at zero, so a current tick earlier than the queue tick gives an age of 0 rather than
	 * a negative one.
	 */
	int ageTicks(long currentTick) {
		return (int) Math.max(0L, currentTick - this.queuedAtTick);
	}

	void parkForRetry(long currentTick, int maxDeferralTicks) {
		long delay;

		if (ageTicks(currentTick) >= maxDeferralTicks) {
			delay = 1L;
		} else {
			// The delay goes 1, 2, 4 over the first three failures and then stays at 4; once the
			// age reaches maxDeferralTicks, the delay drops to 1 so an old task is retried on the
			// next tick.
			delay = Math.min(4L, 1L << Math.min(this.failedAttemptCount, 2));
		}

		this.failedAttemptCount++;
		this.notBeforeTick = currentTick + delay;
	}
}
