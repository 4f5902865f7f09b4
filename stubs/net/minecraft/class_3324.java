// Stand-in for Minecraft's PlayerManager (intermediary class_3324): sends packets to the players around a point.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public class class_3324 {
	private final MinecraftServer server;

	public class_3324(MinecraftServer server) {
		this.server = server;
	}

	public void method_14605(class_1657 except, double x, double y, double z, double distance,
			class_5321<class_1937> worldKey, class_2596<?> packet) {
		for (class_3218 world : this.server.worlds()) {
			if (!world.method_27983().equals(worldKey)) {
				continue;
			}
			for (class_3222 player : world.method_18456()) {
				if (player != except && player.squaredDistanceTo(x, y, z) < distance * distance) {
					player.receive(packet, this.server.method_3780());
				}
			}
		}
	}
}
