// Stand-in for Minecraft's MinecraftServer: the overworld and the nether, a tick counter, the player and command
// managers, and the lifecycle events that Fabric API fires at start and stop.
package net.minecraft.server;

import java.util.List;
import java.util.function.BooleanSupplier;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.minecraft.class_2170;
import net.minecraft.class_3218;
import net.minecraft.class_3324;

public class MinecraftServer {
	private final List<class_3218> worlds = List.of(new class_3218(this, "overworld"), new class_3218(this, "the_nether"));
	private final class_3324 playerManager = new class_3324(this);
	private final class_2170 commandManager = new class_2170();
	private int ticks;

	public void start() {
		ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
	}

	public void stop() {
		ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
	}

	public void method_3748(BooleanSupplier shouldKeepTicking) {
		this.ticks++;
		for (class_3218 world : this.worlds) {
			world.method_18765(shouldKeepTicking);
		}
	}

	public int method_3780() {
		return this.ticks;
	}

	public class_3324 method_3760() {
		return this.playerManager;
	}

	public List<class_3218> worlds() {
		return this.worlds;
	}

	public class_3218 overworld() {
		return this.worlds.get(0);
	}

	public class_2170 commandManager() {
		return this.commandManager;
	}
}
