/*
 * Bootstraps the config and service when the mod initializes, attaches the service to the server
 * as it starts, detaches it once the server has stopped, and registers the status command.
 */
package dev.quanetix.tickshield;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;

public final class TickShieldMod implements ModInitializer {
	@Override
	public void onInitialize() {
		// This must run before the lifecycle callbacks fire, because they call
		// TickShield.service().
		TickShield.bootstrap();

		ServerLifecycleEvents.SERVER_STARTING.register(server -> TickShield.service().attach(server));
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> TickShield.service().detach());
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> TickShieldCommand.register(dispatcher));
	}
}
