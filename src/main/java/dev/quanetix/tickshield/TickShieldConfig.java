/*
 * Reads JSON settings from the Fabric config directory, falls back to built-in defaults when the
 * file is missing, empty or unreadable, and sanitizes each numeric value into an immutable
 * instance. The sanitized values are then written back to the same file. RawConfig is the mutable
 * shape that Gson maps; its field initializers supply defaults for keys the file omits. sanitize
 * turns a RawConfig into the final instance, and RawConfig.from reverses that for writing. The two
 * budget methods convert the millisecond settings into nanoseconds.
 */
package dev.quanetix.tickshield;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

public final class TickShieldConfig {
	/**
	 * Pretty printing keeps the rewritten file readable for hand edits.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	private static final String FILE_NAME = "tickshield.json";

	private final boolean enabled;
	private final double targetMspt;
	private final double reserveMspt;
	private final int maxDeferralTicks;
	private final int maxBacklogPerWorld;
	private final int instrumentWindowTicks;
	private final boolean blockEventsEnabled;
	private final boolean entityThrottlingEnabled;
	private final double entityNearPlayerRadius;
	private final int itemThrottleMaxSkipTicks;
	private final int passiveThrottleMaxSkipTicks;
	private final double severeOverloadMspt;
	private final boolean debugLogging;
	private final boolean entityDebugLogging;

	private TickShieldConfig(
			boolean enabled,
			double targetMspt,
			double reserveMspt,
			int maxDeferralTicks,
			int maxBacklogPerWorld,
			int instrumentWindowTicks,
			boolean blockEventsEnabled,
			boolean entityThrottlingEnabled,
			double entityNearPlayerRadius,
			int itemThrottleMaxSkipTicks,
			int passiveThrottleMaxSkipTicks,
			double severeOverloadMspt,
			boolean debugLogging,
			boolean entityDebugLogging
	) {
		this.enabled = enabled;
		this.targetMspt = targetMspt;
		this.reserveMspt = reserveMspt;
		this.maxDeferralTicks = maxDeferralTicks;
		this.maxBacklogPerWorld = maxBacklogPerWorld;
		this.instrumentWindowTicks = instrumentWindowTicks;
		this.blockEventsEnabled = blockEventsEnabled;
		this.entityThrottlingEnabled = entityThrottlingEnabled;
		this.entityNearPlayerRadius = entityNearPlayerRadius;
		this.itemThrottleMaxSkipTicks = itemThrottleMaxSkipTicks;
		this.passiveThrottleMaxSkipTicks = passiveThrottleMaxSkipTicks;
		this.severeOverloadMspt = severeOverloadMspt;
		this.debugLogging = debugLogging;
		this.entityDebugLogging = entityDebugLogging;
	}

	public static TickShieldConfig load() {
		Path configPath = FabricLoader.getInstance().getConfigDir().resolve(FILE_NAME);
		RawConfig raw = new RawConfig();

		if (Files.exists(configPath)) {
			try (Reader reader = Files.newBufferedReader(configPath)) {
				RawConfig loaded = GSON.fromJson(reader, RawConfig.class);
				// Gson returns null for an empty file, so the default instance is kept in that
				// case.
				if (loaded != null) {
					raw = loaded;
				}
			} catch (Exception exception) {
				TickShield.LOGGER.warn("Failed to read {}, recreating defaults", configPath, exception);
			}
		}

		TickShieldConfig config = sanitize(raw);

		try {
			// Writing the sanitized values back fills in missing keys and replaces out-of-range
			// ones; a write failure is only logged, and the loaded config is still returned.
			Files.createDirectories(configPath.getParent());
			try (Writer writer = Files.newBufferedWriter(configPath)) {
				GSON.toJson(RawConfig.from(config), writer);
			}
		} catch (IOException exception) {
			TickShield.LOGGER.warn("Failed to write {}", configPath, exception);
		}

		return config;
	}

	private static TickShieldConfig sanitize(RawConfig raw) {
		// NaN or infinite values fall back to 50, and values below 1 also reset to 50 instead of
		// being raised to 1.
		double targetMspt = finiteOrDefault(raw.targetMspt, 50.0D);
		if (targetMspt < 1.0D) {
			targetMspt = 50.0D;
		}

		double reserveMspt = finiteOrDefault(raw.reserveMspt, 5.0D);
		if (reserveMspt < 0.0D) {
			reserveMspt = 0.0D;
		}
		// The reserve must stay below the target: target 20 with reserve 25 becomes 19, and target
		// 1 with reserve 3 becomes 0.
		if (reserveMspt >= targetMspt) {
			reserveMspt = Math.max(0.0D, targetMspt - 1.0D);
		}

		// clamp treats 0 as unset and uses the fallback, so a zero in the file means the default
		// rather than the minimum; other values are bounded, so maxDeferralTicks 100 becomes 40
		// and -3 becomes 1.
		int maxDeferralTicks = clamp(raw.maxDeferralTicks, 1, 40, 5);
		int maxBacklogPerWorld = clamp(raw.maxBacklogPerWorld, 128, 65536, 4096);
		int instrumentWindowTicks = clamp(raw.instrumentWindowTicks, 20, 1200, 100);
		double entityNearPlayerRadius = finiteOrDefault(raw.entityNearPlayerRadius, 24.0D);
		// Radii below 4 reset to the default of 24 instead of being raised to 4.
		if (entityNearPlayerRadius < 4.0D) {
			entityNearPlayerRadius = 24.0D;
		}
		int itemThrottleMaxSkipTicks = clamp(raw.itemThrottleMaxSkipTicks, 1, 4, 2);
		int passiveThrottleMaxSkipTicks = clamp(raw.passiveThrottleMaxSkipTicks, 1, 4, 2);
		// The fallback is the larger of target+15 and 65, and it applies only when the stored
		// value is not finite. A threshold that does not exceed the target becomes target+10, so
		// target 80 with severe 70 gives 90.
		double severeOverloadMspt = finiteOrDefault(raw.severeOverloadMspt, Math.max(targetMspt + 15.0D, 65.0D));
		if (severeOverloadMspt <= targetMspt) {
			severeOverloadMspt = targetMspt + 10.0D;
		}

		// Booleans pass through unchanged, since any JSON boolean is a valid setting.
		return new TickShieldConfig(
				raw.enabled,
				targetMspt,
				reserveMspt,
				maxDeferralTicks,
				maxBacklogPerWorld,
				instrumentWindowTicks,
				raw.blockEventsEnabled,
				raw.entityThrottlingEnabled,
				entityNearPlayerRadius,
				itemThrottleMaxSkipTicks,
				passiveThrottleMaxSkipTicks,
				severeOverloadMspt,
				raw.debugLogging,
				raw.entityDebugLogging
		);
	}

	private static double finiteOrDefault(double value, double fallback) {
		return Double.isFinite(value) ? value : fallback;
	}

	private static int clamp(int value, int min, int max, int fallback) {
		if (value == 0) {
			return fallback;
		}
		return Math.max(min, Math.min(max, value));
	}

	public boolean enabled() {
		return this.enabled;
	}

	public double targetMspt() {
		return this.targetMspt;
	}

	public double reserveMspt() {
		return this.reserveMspt;
	}

	public int maxDeferralTicks() {
		return this.maxDeferralTicks;
	}

	public int maxBacklogPerWorld() {
		return this.maxBacklogPerWorld;
	}

	public int instrumentWindowTicks() {
		return this.instrumentWindowTicks;
	}

	public boolean blockEventsEnabled() {
		return this.blockEventsEnabled;
	}

	public boolean entityThrottlingEnabled() {
		return this.entityThrottlingEnabled;
	}

	public double entityNearPlayerRadius() {
		return this.entityNearPlayerRadius;
	}

	public int itemThrottleMaxSkipTicks() {
		return this.itemThrottleMaxSkipTicks;
	}

	public int passiveThrottleMaxSkipTicks() {
		return this.passiveThrottleMaxSkipTicks;
	}

	public double severeOverloadMspt() {
		return this.severeOverloadMspt;
	}

	public boolean debugLogging() {
		return this.debugLogging;
	}

	public boolean entityDebugLogging() {
		return this.entityDebugLogging;
	}

	/**
	 * Gives the target in nanoseconds, so 50 ms gives 50,000,000; the cast drops any fractional
	 * nanoseconds.
	 */
	public long targetBudgetNanos() {
		return (long) (this.targetMspt * 1_000_000.0D);
	}

	/**
	 * Gives the budget left after the reserve, floored at 1 ms, so target 50 and reserve 5 give
	 * 45,000,000 ns. Sanitizing keeps the reserve below the target, so the floor only matters for
	 * gaps under 1 ms, such as target 1.5 with reserve 1.
	 */
	public long effectiveBudgetNanos() {
		return (long) (Math.max(1.0D, this.targetMspt - this.reserveMspt) * 1_000_000.0D);
	}

	/**
	 * Mutable mirror of the JSON file; its field initializers are the defaults for any keys the
	 * file omits.
	 */
	private static final class RawConfig {
		boolean enabled = true;
		double targetMspt = 50.0D;
		double reserveMspt = 5.0D;
		int maxDeferralTicks = 5;
		int maxBacklogPerWorld = 4096;
		int instrumentWindowTicks = 100;
		boolean blockEventsEnabled = true;
		boolean entityThrottlingEnabled = true;
		double entityNearPlayerRadius = 24.0D;
		int itemThrottleMaxSkipTicks = 2;
		int passiveThrottleMaxSkipTicks = 2;
		double severeOverloadMspt = 65.0D;
		boolean debugLogging = false;
		boolean entityDebugLogging = false;

		/**
		 * Copies every sanitized field so that load can write the effective values back to the
		 * file.
		 */
		static RawConfig from(TickShieldConfig config) {
			RawConfig raw = new RawConfig();
			raw.enabled = config.enabled;
			raw.targetMspt = config.targetMspt;
			raw.reserveMspt = config.reserveMspt;
			raw.maxDeferralTicks = config.maxDeferralTicks;
			raw.maxBacklogPerWorld = config.maxBacklogPerWorld;
			raw.instrumentWindowTicks = config.instrumentWindowTicks;
			raw.blockEventsEnabled = config.blockEventsEnabled;
			raw.entityThrottlingEnabled = config.entityThrottlingEnabled;
			raw.entityNearPlayerRadius = config.entityNearPlayerRadius;
			raw.itemThrottleMaxSkipTicks = config.itemThrottleMaxSkipTicks;
			raw.passiveThrottleMaxSkipTicks = config.passiveThrottleMaxSkipTicks;
			raw.severeOverloadMspt = config.severeOverloadMspt;
			raw.debugLogging = config.debugLogging;
			raw.entityDebugLogging = config.entityDebugLogging;
			return raw;
		}
	}
}
