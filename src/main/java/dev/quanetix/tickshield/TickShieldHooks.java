/*
 * Static hooks that the Mixins call during server-world ticking. They time block ticks, block
 * events and entity ticks for the shared service, and ask it whether to skip an entity. They also
 * queue block events per world when the service says to yield. drainDeferredWork later replays
 * that queue within a time budget.
 */
package dev.quanetix.tickshield;

import java.util.function.BiConsumer;

import net.minecraft.class_1297;
import net.minecraft.class_1919;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2623;
import net.minecraft.class_3218;
import net.minecraft.class_6757;

/**
 * Static targets called from the Mixins.
 */
public final class TickShieldHooks {
	private TickShieldHooks() {
	}

	public static void instrumentScheduledBlockTicks(
			class_3218 world,
			class_6757<class_2248> scheduler,
			long time,
			int maxTicks,
			BiConsumer<class_2338, class_2248> ticker
	) {
		long start = System.nanoTime();
		try {
			scheduler.method_39377(time, maxTicks, ticker);
		} finally {
			// Recording in finally keeps the timing even when the scheduler throws.
			TickShield.service().recordSelectedWork(world, System.nanoTime() - start);
		}
	}

	public static void instrumentBlockEvents(class_3218 world, Runnable runner) {
		long start = System.nanoTime();
		try {
			runner.run();
		} finally {
			TickShield.service().recordSelectedWork(world, System.nanoTime() - start);
		}
	}

	public static boolean shouldSkipEntity(class_3218 world, class_1297 entity) {
		TickShieldService service = TickShield.service();
		TickShieldService.EntityThrottleDecision decision = service.evaluateEntityTick(world, entity);
		if (decision.shouldSkip()) {
			service.recordSkippedEntity(world, decision.throttleClass());
			return true;
		}

		return false;
	}

	public static void recordEntityTick(class_3218 world, long durationNanos) {
		TickShield.service().recordEntityWork(world, durationNanos);
	}

	public static boolean maybeDeferBlockEvent(class_3218 world, class_1919 event) {
		TickShieldConfig config = TickShield.config();
		TickShieldService service = TickShield.service();
		// Returning false makes the caller process the event now; deferral needs both switches on.
		if (!config.enabled() || !config.blockEventsEnabled()) {
			return false;
		}
		if (!service.shouldYieldBlockEvents(world)) {
			return false;
		}

		// Returning true after queueing tells the caller not to process the event itself.
		service.getWorldState(world).enqueueBlockEvent(event, service.currentServerTick());
		service.markYielded();
		return true;
	}

	public static void drainDeferredWork(class_3218 world) {
		TickShieldService service = TickShield.service();
		TickShieldConfig config = TickShield.config();
		if (!config.enabled()) {
			return;
		}

		long currentTick = service.currentServerTick();
		WorldTickShieldState state = service.getWorldState(world);
		if (!state.hasDeferredWorkReady(currentTick)) {
			return;
		}

		long start = System.nanoTime();
		try {
			// The backlog size is read once, so requeued tasks cannot make the loop run longer; it
			// also stops when nothing is ready or the budget is spent.
			int attempts = state.totalBacklogCount();
			for (int i = 0; i < attempts && state.hasDeferredWorkReady(currentTick) && service.drainBudgetNanos(world) > 0L; i++) {
				DeferredBlockEventTask task = state.pollFirstDeferredBlockEvent();
				if (task == null) {
					return;
				}

				// The target chunk is not loaded yet: put the task back and stop draining this tick.
				if (!world.method_41411(task.event().comp_60())) {
					task.parkForRetry(currentTick, config.maxDeferralTicks());
					state.requeueDeferredBlockEvent(task);
					return;
				}

				// Only successful events are broadcast, to players within 64 blocks in this
				// world's dimension.
				if (processBlockEvent(world, task.event())) {
					world.method_8503().method_3760().method_14605(
							null,
							task.event().comp_60().method_10263(),
							task.event().comp_60().method_10264(),
							task.event().comp_60().method_10260(),
							64.0D,
							world.method_27983(),
							new class_2623(task.event().comp_60(), task.event().comp_61(), task.event().comp_62(), task.event().comp_63())
					);
				}
			}
		} finally {
			// Early returns for an empty queue or an unloaded chunk still have their drain time
			// recorded.
			service.recordDeferredDrain(world, System.nanoTime() - start);
		}
	}

	public static boolean processBlockEvent(class_3218 world, class_1919 event) {
		// The cast throws ClassCastException unless the world implements ServerWorldAccess.
		return ((ServerWorldAccess) world).tickshield$processBlockEvent(event);
	}
}
