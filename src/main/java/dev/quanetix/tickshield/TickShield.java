/*
 * Holds the process-wide config and service, which bootstrap creates; the accessors throw a
 * NullPointerException with a message if they are called before bootstrap.
 */
package dev.quanetix.tickshield;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class TickShield {
	public static final String MOD_ID = "tickshield";
	public static final Logger LOGGER = LoggerFactory.getLogger("TickShield");

	private static TickShieldConfig config;
	private static TickShieldService service;

	private TickShield() {
	}

	public static void bootstrap() {
		// The config loads first because the service is built from it.
		config = TickShieldConfig.load();
		service = new TickShieldService(config);
	}

	public static TickShieldConfig config() {
		return Objects.requireNonNull(config, "TickShield config not initialized");
	}

	public static TickShieldService service() {
		return Objects.requireNonNull(service, "TickShield service not initialized");
	}
}
