/*
 * Tracks one world's work per tick. beginTick zeroes the accumulators and skip counters, and the
 * record calls add to them during the tick. finishTick pushes the nanosecond totals into three
 * rolling averages and copies the skip counts into values readable until the next finishTick. It
 * also owns a queue of deferred block events, whose length and head age decide backlog pressure
 * and a warning logged once per pressure episode.
 */
package dev.quanetix.tickshield;

import java.util.ArrayDeque;

import net.minecraft.class_1919;
import net.minecraft.class_1937;
import net.minecraft.class_5321;

final class WorldTickShieldState {
    private final class_5321<class_1937> worldKey;
    private final RollingAverage selectedWorkAverage;
    private final RollingAverage deferredDrainAverage;
    private final RollingAverage entityWorkAverage;
    /**
     * Tasks are added at the tail and taken from the head. requeueDeferredBlockEvent puts a task
     * back at the head, so it stays ahead of newer ones.
     */
    private final ArrayDeque<DeferredBlockEventTask> blockEvents = new ArrayDeque<>();
    private long selectedWorkThisTickNanos;
    private long deferredDrainThisTickNanos;
    private long entityWorkThisTickNanos;
    private int skippedEntitiesThisTick;
    private int skippedItemsThisTick;
    private int skippedPassivesThisTick;
    private int skippedOrbsThisTick;
    /**
     * High-water mark of head age; it only grows, since nothing in the class lowers it.
     */
    private int maxObservedAgeTicks;
    private int lastSkippedEntities;
    private int lastSkippedItems;
    private int lastSkippedPassives;
    private int lastSkippedOrbs;
    private boolean pressureWarningLogged;

    WorldTickShieldState(class_5321<class_1937> worldKey, int instrumentWindowTicks) {
        this.worldKey = worldKey;
        this.selectedWorkAverage = new RollingAverage(instrumentWindowTicks);
        this.deferredDrainAverage = new RollingAverage(instrumentWindowTicks);
        this.entityWorkAverage = new RollingAverage(instrumentWindowTicks);
    }

    void beginTick() {
        this.selectedWorkThisTickNanos = 0L;
        this.deferredDrainThisTickNanos = 0L;
        this.entityWorkThisTickNanos = 0L;
        this.skippedEntitiesThisTick = 0;
        this.skippedItemsThisTick = 0;
        this.skippedPassivesThisTick = 0;
        this.skippedOrbsThisTick = 0;
    }

    void finishTick() {
        this.selectedWorkAverage.add(this.selectedWorkThisTickNanos);
        this.deferredDrainAverage.add(this.deferredDrainThisTickNanos);
        this.entityWorkAverage.add(this.entityWorkThisTickNanos);
        this.lastSkippedEntities = this.skippedEntitiesThisTick;
        this.lastSkippedItems = this.skippedItemsThisTick;
        this.lastSkippedPassives = this.skippedPassivesThisTick;
        this.lastSkippedOrbs = this.skippedOrbsThisTick;
    }

    void recordSelectedWork(long durationNanos) {
        this.selectedWorkThisTickNanos += durationNanos;
    }

    void recordDeferredDrain(long durationNanos) {
        this.deferredDrainThisTickNanos += durationNanos;
    }

    void recordEntityWork(long durationNanos) {
        this.entityWorkThisTickNanos += durationNanos;
    }

    /**
     * The total counts every call, including class NONE, which adds to no per-class counter.
     */
    void recordSkippedEntity(TickShieldService.EntityThrottleClass throttleClass) {
        this.skippedEntitiesThisTick++;
        switch (throttleClass) {
            case ITEM -> this.skippedItemsThisTick++;
            case PASSIVE -> this.skippedPassivesThisTick++;
            case EXPERIENCE_ORB -> this.skippedOrbsThisTick++;
            case NONE -> {
            }
        }
    }

    void enqueueBlockEvent(class_1919 event, long queuedAtTick) {
        this.blockEvents.addLast(new DeferredBlockEventTask(event, queuedAtTick));
    }

    int totalBacklogCount() {
        return this.blockEvents.size();
    }

    int blockEventBacklog() {
        return this.blockEvents.size();
    }

    double averageSelectedWorkMs() {
        return this.selectedWorkAverage.average() / 1_000_000.0D;
    }

    double averageDeferredDrainMs() {
        return this.deferredDrainAverage.average() / 1_000_000.0D;
    }

    double averageEntityWorkMs() {
        return this.entityWorkAverage.average() / 1_000_000.0D;
    }

    int maxObservedAgeTicks() {
        return this.maxObservedAgeTicks;
    }

    int lastSkippedEntities() {
        return this.lastSkippedEntities;
    }

    int lastSkippedItems() {
        return this.lastSkippedItems;
    }

    int lastSkippedPassives() {
        return this.lastSkippedPassives;
    }

    int lastSkippedOrbs() {
        return this.lastSkippedOrbs;
    }

    /**
     * Age comes from the head task only and is 0 when the queue is empty. The return is the
     * current age; the high-water mark is updated as a side effect.
     */
    int currentMaxAgeTicks(long currentTick) {
        int age = this.peekAge(currentTick);
        this.maxObservedAgeTicks = Math.max(this.maxObservedAgeTicks, age);
        return age;
    }

    /**
     * Pressure when the queue reaches maxBacklogPerWorld or the head has waited maxDeferralTicks.
     * With a limit of 1000, exactly 1000 queued tasks already count.
     */
    boolean isBacklogPressure(TickShieldConfig config, long currentTick) {
        int maxAge = this.currentMaxAgeTicks(currentTick);
        return this.totalBacklogCount() >= config.maxBacklogPerWorld() || maxAge >= config.maxDeferralTicks();
    }

    /**
     * Warns on the first call that sees pressure, then stays quiet until a call sees none and
     * clears the flag, so each new episode logs once.
     */
    void updatePressureWarning(TickShieldConfig config, long currentTick) {
        boolean pressure = this.isBacklogPressure(config, currentTick);
        if (pressure && !this.pressureWarningLogged) {
            TickShield.LOGGER.warn(
                    "TickShield backlog pressure in {}. backlog={}, maxAgeTicks={}. Favoring drain until backlog recovers.",
                    this.worldKey.method_29177(),
                    this.totalBacklogCount(),
                    this.currentMaxAgeTicks(currentTick)
            );
            this.pressureWarningLogged = true;
            return;
        }
        if (!pressure) {
            this.pressureWarningLogged = false;
        }
    }

    /**
     * Only the head is checked, so a ready task behind a head whose notBeforeTick is still ahead
     * is not reported.
     */
    boolean hasDeferredWorkReady(long currentTick) {
        DeferredBlockEventTask task = this.blockEvents.peekFirst();
        return task != null && task.notBeforeTick() <= currentTick;
    }

    DeferredBlockEventTask pollFirstDeferredBlockEvent() {
        return this.blockEvents.pollFirst();
    }

    void requeueDeferredBlockEvent(DeferredBlockEventTask task) {
        this.blockEvents.addFirst(task);
    }

    private int peekAge(long currentTick) {
        DeferredBlockEventTask task = this.blockEvents.peekFirst();
        if (task == null) {
            return 0;
        }
        int age = task.ageTicks(currentTick);
        this.maxObservedAgeTicks = Math.max(this.maxObservedAgeTicks, age);
        return age;
    }
}
