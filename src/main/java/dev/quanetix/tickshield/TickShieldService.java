/*
 * Budgets each server tick and decides whether entities and deferred block events should run now
 * or wait. beginServerTick resets the per-tick peak throttle mode and stamps the start time. Every
 * elapsed-time reading in the tick is measured from that stamp. World hooks bracket per-world
 * counters, and the entity and block-event hooks use the average, elapsed time and the previous
 * tick's overload flag to throttle or yield. endServerTick measures the tick, asks the budget
 * controller whether it was overloaded and feeds both into tickStats, so the next tick's decisions
 * rest on it. Per-world state is created lazily and shared by every hook that receives the same
 * world.
 */
package dev.quanetix.tickshield;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1421;
import net.minecraft.class_1429;
import net.minecraft.class_1496;
import net.minecraft.class_1542;
import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

public final class TickShieldService {
    private final TickShieldConfig config;
    private final TickBudgetController budgetController = new TickBudgetController();
    private final TickStats tickStats;
    /**
     * Keyed by the world's method_27983 value and created on first lookup. LinkedHashMap keeps
     * worlds in first-seen order when the map is exposed through worldStates().
     */
    private final Map<class_5321<class_1937>, WorldTickShieldState> worldStates = new LinkedHashMap<>();

    private MinecraftServer server;
    /**
     * Highest mode any evaluateEntityTick call returned since beginServerTick reset it.
     * endServerTick copies it into lastEntityThrottleMode, so readers between ticks see the
     * finished tick's peak.
     */
    private EntityThrottleMode strongestEntityThrottleModeThisTick = EntityThrottleMode.NONE;
    private EntityThrottleMode lastEntityThrottleMode = EntityThrottleMode.NONE;

    TickShieldService(TickShieldConfig config) {
        this.config = config;
        this.tickStats = new TickStats(config.instrumentWindowTicks());
    }

    /**
     * Resets per-world states and both throttle modes but keeps tickStats, so the rolling tick
     * average survives re-attachment.
     */
    public void attach(MinecraftServer server) {
        this.server = server;
        this.worldStates.clear();
        this.strongestEntityThrottleModeThisTick = EntityThrottleMode.NONE;
        this.lastEntityThrottleMode = EntityThrottleMode.NONE;
    }

    public void detach() {
        this.server = null;
        this.worldStates.clear();
        this.strongestEntityThrottleModeThisTick = EntityThrottleMode.NONE;
        this.lastEntityThrottleMode = EntityThrottleMode.NONE;
    }

    /**
     * Attaches lazily when no server is held, then clears the per-tick peak mode and records the
     * start time.
     */
    public void beginServerTick(MinecraftServer server) {
        if (this.server == null) {
            this.attach(server);
        }
        this.strongestEntityThrottleModeThisTick = EntityThrottleMode.NONE;
        this.tickStats.beginTick(System.nanoTime());
    }

    public void endServerTick(MinecraftServer server) {
        // Clamped at zero so a negative difference never enters the rolling average.
        long duration = Math.max(0L, System.nanoTime() - this.tickStats.currentTickStartNanos());
        // Judged against the average of earlier ticks, since finishTick below is what adds this
        // duration to the window.
        boolean overloaded = this.budgetController.isOverloaded(
                this.config,
                this.tickStats.averageMspt(),
                duration,
                this.tickStats.yieldedThisTick()
        );
        // Publishes this tick's peak throttle mode before the stats roll over.
        this.lastEntityThrottleMode = this.strongestEntityThrottleModeThisTick;
        this.tickStats.finishTick(duration, overloaded);
        if (this.config.debugLogging()) {
            TickShield.LOGGER.debug(
                    "TickShield tick end: avgMspt={}, lastMspt={}, overloaded={}",
                    String.format(Locale.ROOT, "%.2f", this.tickStats.averageMspt()),
                    String.format(Locale.ROOT, "%.2f", duration / 1_000_000.0D),
                    overloaded
            );
        }
    }

    public void beginWorldTick(class_3218 world) {
        this.getWorldState(world).beginTick();
    }

    public void endWorldTick(class_3218 world) {
        WorldTickShieldState state = this.getWorldState(world);
        state.finishTick();
        // The logged mode is evaluated at world end, not taken from the peak recorded for this
        // tick.
        if (this.config.entityDebugLogging() && state.lastSkippedEntities() > 0) {
            TickShield.LOGGER.debug(
                    "TickShield entity throttle {} mode={} skipped={} items={} passives={} orbs={}",
                    world.method_27983().method_29177(),
                    this.currentEntityThrottleMode(),
                    state.lastSkippedEntities(),
                    state.lastSkippedItems(),
                    state.lastSkippedPassives(),
                    state.lastSkippedOrbs()
            );
        }
    }

    /**
     * The first call for a world creates state sized to the instrument window. Later calls return
     * the same object, so counters accumulate across hooks.
     */
    public WorldTickShieldState getWorldState(class_3218 world) {
        return this.worldStates.computeIfAbsent(
                world.method_27983(),
                key -> new WorldTickShieldState(key, this.config.instrumentWindowTicks())
        );
    }

    public long elapsedCurrentTickNanos() {
        return Math.max(0L, System.nanoTime() - this.tickStats.currentTickStartNanos());
    }

    /**
     * Returns 0 while detached, which leaves method_5628 alone as the entity stagger phase.
     */
    public long currentServerTick() {
        return this.server == null ? 0L : this.server.method_3780();
    }

    /**
     * Checks run most severe first. SEVERE when the average reaches severeOverloadMspt or this
     * tick has already used the effective budget. MODERATE when the previous tick was overloaded
     * or the average exceeds targetMspt. Otherwise NONE. With target 50 and severe 80, an average
     * of 60 after a non-overloaded tick gives MODERATE.
     */
    public EntityThrottleMode currentEntityThrottleMode() {
        if (!this.config.enabled() || !this.config.entityThrottlingEnabled()) {
            return EntityThrottleMode.NONE;
        }
        long elapsed = this.elapsedCurrentTickNanos();
        double averageMspt = this.tickStats.averageMspt();
        if (averageMspt >= this.config.severeOverloadMspt() || elapsed >= this.config.effectiveBudgetNanos()) {
            return EntityThrottleMode.SEVERE;
        }
        if (this.tickStats.lastOverloaded() || averageMspt > this.config.targetMspt()) {
            return EntityThrottleMode.MODERATE;
        }
        return EntityThrottleMode.NONE;
    }

    public EntityThrottleMode lastEntityThrottleMode() {
        return this.lastEntityThrottleMode;
    }

    public EntityThrottleDecision evaluateEntityTick(class_3218 world, class_1297 entity) {
        EntityThrottleMode mode = this.currentEntityThrottleMode();
        // Relies on declaration order NONE, MODERATE, SEVERE; reordering the enum would change
        // which mode counts as strongest.
        if (mode.ordinal() > this.strongestEntityThrottleModeThisTick.ordinal()) {
            this.strongestEntityThrottleModeThisTick = mode;
        }
        if (mode == EntityThrottleMode.NONE) {
            return EntityThrottleDecision.tick(EntityThrottleClass.NONE, mode);
        }
        EntityThrottleClass throttleClass = this.classifyEntity(world, entity);
        if (throttleClass == EntityThrottleClass.NONE) {
            return EntityThrottleDecision.tick(EntityThrottleClass.NONE, mode);
        }
        int maxSkipTicks = this.maxSkipTicks(throttleClass, mode);
        if (maxSkipTicks <= 0) {
            return EntityThrottleDecision.tick(throttleClass, mode);
        }
        // The entity runs only when server tick plus its method_5628 value is a multiple of
        // period. With maxSkipTicks 3 the period is 4: at tick 100 a value of 7 gives 107 mod 4 =
        // 3 and skips, while tick 101 gives 0 and ticks. Different values spread entities across
        // phases, and floorMod keeps the remainder non-negative.
        int period = maxSkipTicks + 1;
        boolean shouldTickNow = Math.floorMod((int) (this.currentServerTick() + entity.method_5628()), period) == 0;
        return shouldTickNow ? EntityThrottleDecision.tick(throttleClass, mode) : EntityThrottleDecision.skip(throttleClass, mode);
    }

    /**
     * Refreshes the backlog warning first. The budget controller then decides from the average,
     * elapsed time and whether this world's queue is under pressure.
     */
    public boolean shouldYieldBlockEvents(class_3218 world) {
        if (!this.config.enabled() || !this.config.blockEventsEnabled()) {
            return false;
        }
        long currentTick = this.currentServerTick();
        WorldTickShieldState state = this.getWorldState(world);
        state.updatePressureWarning(this.config, currentTick);
        return this.budgetController.shouldYieldNow(
                this.config,
                this.tickStats.averageMspt(),
                this.elapsedCurrentTickNanos(),
                state.isBacklogPressure(this.config, currentTick)
        );
    }

    public long remainingBudgetNanos() {
        return this.budgetController.remainingBudgetNanos(this.config, this.elapsedCurrentTickNanos());
    }

    /**
     * Returns how many nanoseconds may go to draining deferred block events. It is unlimited when
     * disabled or under backlog pressure, and the controller's remaining budget after an
     * overloaded tick. Otherwise it is the target budget minus elapsed, floored at zero: a 40 ms
     * target with 30 ms elapsed leaves 10 ms.
     */
    public long drainBudgetNanos(class_3218 world) {
        if (!this.config.enabled()) {
            return Long.MAX_VALUE;
        }
        long currentTick = this.currentServerTick();
        WorldTickShieldState state = this.getWorldState(world);
        state.updatePressureWarning(this.config, currentTick);
        if (state.isBacklogPressure(this.config, currentTick)) {
            return Long.MAX_VALUE;
        }
        if (this.tickStats.lastOverloaded()) {
            return this.remainingBudgetNanos();
        }
        return Math.max(0L, this.config.targetBudgetNanos() - this.elapsedCurrentTickNanos());
    }

    public void markYielded() {
        this.tickStats.markYielded();
    }

    public void recordSelectedWork(class_3218 world, long durationNanos) {
        this.getWorldState(world).recordSelectedWork(durationNanos);
    }

    public void recordDeferredDrain(class_3218 world, long durationNanos) {
        this.getWorldState(world).recordDeferredDrain(durationNanos);
    }

    public void recordEntityWork(class_3218 world, long durationNanos) {
        this.getWorldState(world).recordEntityWork(durationNanos);
    }

    public void recordSkippedEntity(class_3218 world, EntityThrottleClass throttleClass) {
        this.getWorldState(world).recordSkippedEntity(throttleClass);
    }

    public TickStats tickStats() {
        return this.tickStats;
    }

    public Map<class_5321<class_1937>, WorldTickShieldState> worldStates() {
        return this.worldStates;
    }

    /**
     * Exclusions run before the type tests, so an entity caught by any of them is never throttled,
     * whatever its type. They are the three method checks, method_16914, field_6012 below 20, a
     * class_1309 with positive field_6235, and a nearby player.
     */
    private EntityThrottleClass classifyEntity(class_3218 world, class_1297 entity) {
        if (entity.method_5765() || entity.method_5782() || entity.method_5817()) {
            return EntityThrottleClass.NONE;
        }
        if (entity.method_16914()) {
            return EntityThrottleClass.NONE;
        }
        if (entity.field_6012 < 20) {
            return EntityThrottleClass.NONE;
        }
        if (entity instanceof class_1309 livingEntity && livingEntity.field_6235 > 0) {
            return EntityThrottleClass.NONE;
        }
        if (this.isNearPlayer(world, entity)) {
            return EntityThrottleClass.NONE;
        }
        if (entity instanceof class_1542) {
            return EntityThrottleClass.ITEM;
        }
        if (entity instanceof class_1303) {
            return EntityThrottleClass.EXPERIENCE_ORB;
        }
        // Must stay ahead of the PASSIVE test so an entity that is also a class_1429 or class_1421
        // stays unthrottled.
        if (entity instanceof class_1321 || entity instanceof class_1496) {
            return EntityThrottleClass.NONE;
        }
        if (entity instanceof class_1429 || entity instanceof class_1421) {
            return EntityThrottleClass.PASSIVE;
        }
        return EntityThrottleClass.NONE;
    }

    private boolean isNearPlayer(class_3218 world, class_1297 entity) {
        // Squared once outside the loop because each player is compared against method_5858's
        // result; a radius of 32 gives 1024. Players failing method_5805 or passing method_7325 do
        // not count.
        double radiusSquared = this.config.entityNearPlayerRadius() * this.config.entityNearPlayerRadius();
        for (class_3222 player : world.method_18456()) {
            if (!player.method_5805() || player.method_7325()) {
                continue;
            }
            if (entity.method_5858(player) <= radiusSquared) {
                return true;
            }
        }
        return false;
    }

    /**
     * MODERATE caps skipping at one tick, while SEVERE uses the configured value. With
     * itemThrottleMaxSkipTicks 5, an item ticks every second tick under MODERATE (period 2) and
     * every sixth under SEVERE (period 6). A configured 0 gives 0 in both, so evaluateEntityTick
     * always ticks it.
     */
    private int maxSkipTicks(EntityThrottleClass throttleClass, EntityThrottleMode mode) {
        if (mode == EntityThrottleMode.NONE) {
            return 0;
        }
        return switch (throttleClass) {
            case NONE -> 0;
            case ITEM, EXPERIENCE_ORB -> mode == EntityThrottleMode.SEVERE ? this.config.itemThrottleMaxSkipTicks() : Math.min(1, this.config.itemThrottleMaxSkipTicks());
            case PASSIVE -> mode == EntityThrottleMode.SEVERE ? this.config.passiveThrottleMaxSkipTicks() : Math.min(1, this.config.passiveThrottleMaxSkipTicks());
        };
    }

    enum EntityThrottleMode {
        NONE,
        MODERATE,
        SEVERE
    }

    enum EntityThrottleClass {
        NONE,
        ITEM,
        PASSIVE,
        EXPERIENCE_ORB
    }

    /**
     * Carries class and mode with the skip flag, so a caller can pass the class to
     * recordSkippedEntity without classifying again.
     */
    record EntityThrottleDecision(EntityThrottleClass throttleClass, EntityThrottleMode mode, boolean shouldSkip) {
        static EntityThrottleDecision tick(EntityThrottleClass throttleClass, EntityThrottleMode mode) {
            return new EntityThrottleDecision(throttleClass, mode, false);
        }

        static EntityThrottleDecision skip(EntityThrottleClass throttleClass, EntityThrottleMode mode) {
            return new EntityThrottleDecision(throttleClass, mode, true);
        }
    }
}
