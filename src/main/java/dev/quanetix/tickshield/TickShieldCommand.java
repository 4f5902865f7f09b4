/*
 * Registers a tickshield status command that prints the config switches and the service tick
 * statistics, then one line per recorded world with its backlog, ages, timing averages and skipped
 * counts. It reads both TickShield accessors, so bootstrap must already have run.
 */
package dev.quanetix.tickshield;

import com.mojang.brigadier.CommandDispatcher;

import java.util.Locale;
import java.util.Map;

import net.minecraft.class_1937;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2561;
import net.minecraft.class_5321;

public final class TickShieldCommand {
	private TickShieldCommand() {
	}

	public static void register(CommandDispatcher<class_2168> dispatcher) {
		dispatcher.register(class_2170.method_9247("tickshield")
				.then(class_2170.method_9247("status").executes(context -> executeStatus(context.getSource()))));
	}

	private static int executeStatus(class_2168 source) {
		TickShieldService service = TickShield.service();
		TickShieldConfig config = TickShield.config();
		// lastTickDurationNanos is divided by 1,000,000 to print milliseconds, and Locale.ROOT
		// keeps the decimal separator a dot whatever the server's locale is.
		source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT,
				"TickShield enabled=%s entityThrottle=%s entityMode=%s avgMspt=%.2f lastMspt=%.2f overloaded=%s",
				config.enabled(), config.entityThrottlingEnabled(),
				service.lastEntityThrottleMode().name().toLowerCase(Locale.ROOT),
				service.tickStats().averageMspt(), service.tickStats().lastTickDurationNanos() / 1_000_000.0D,
				service.tickStats().lastOverloaded())), false);

		// With no world states, an extra line says so and the command still returns 1.
		if (service.worldStates().isEmpty()) {
			source.method_9226(() -> class_2561.method_43470("No world state has been recorded yet."), false);
			return 1;
		}

		for (Map.Entry<class_5321<class_1937>, WorldTickShieldState> entry : service.worldStates().entrySet()) {
			WorldTickShieldState state = entry.getValue();
			// maxAge is computed from the service's current tick when the command runs, while
			// observedMaxAge is read as the state holds it.
			int currentAge = state.currentMaxAgeTicks(service.currentServerTick());
			source.method_9226(() -> class_2561.method_43470(String.format(Locale.ROOT,
					"%s backlog=%d blockEvents=%d maxAge=%d observedMaxAge=%d selectedAvg=%.2fms drainAvg=%.2fms entityAvg=%.2fms skipped=%d items=%d passives=%d orbs=%d",
					entry.getKey().method_29177(), state.totalBacklogCount(), state.blockEventBacklog(), currentAge,
					state.maxObservedAgeTicks(), state.averageSelectedWorkMs(), state.averageDeferredDrainMs(),
					state.averageEntityWorkMs(), state.lastSkippedEntities(), state.lastSkippedItems(),
					state.lastSkippedPassives(), state.lastSkippedOrbs())), false);
		}

		return 1;
	}
}
