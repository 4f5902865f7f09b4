/*
 * Holds server-wide tick timing. beginTick stamps the start and clears the yield flag, markYielded
 * sets it during the tick, and finishTick adds the duration to a rolling average and stores
 * whether the tick was judged overloaded.
 */
package dev.quanetix.tickshield;

final class TickStats {
    private final RollingAverage averageTickNanos;
    private long currentTickStartNanos;
    private long lastTickDurationNanos;
    private boolean yieldedThisTick;
    /**
     * Result of the previous finished tick, read while the current one runs.
     */
    private boolean lastOverloaded;

    TickStats(int windowSize) {
        this.averageTickNanos = new RollingAverage(windowSize);
    }

    void beginTick(long startNanos) {
        this.currentTickStartNanos = startNanos;
        this.yieldedThisTick = false;
    }

    void markYielded() {
        this.yieldedThisTick = true;
    }

    void finishTick(long durationNanos, boolean overloaded) {
        this.lastTickDurationNanos = durationNanos;
        this.averageTickNanos.add(durationNanos);
        this.lastOverloaded = overloaded;
    }

    long currentTickStartNanos() {
        return this.currentTickStartNanos;
    }

    long lastTickDurationNanos() {
        return this.lastTickDurationNanos;
    }

    /**
     * Nanoseconds to milliseconds: 50,000,000 ns gives 50.0.
     */
    double averageMspt() {
        return this.averageTickNanos.average() / 1_000_000.0D;
    }

    boolean yieldedThisTick() {
        return this.yieldedThisTick;
    }

    boolean lastOverloaded() {
        return this.lastOverloaded;
    }
}
