// Stand-in for Minecraft's ServerPlayerEntity (intermediary class_3222): a named player that keeps what it receives.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_3222 extends class_1657 {
	public final String name;
	public final List<class_2596<?>> packets = new ArrayList<>();
	public boolean spectator;

	public class_3222(String name) {
		this.name = name;
	}

	@Override
	public boolean method_7325() {
		return this.spectator;
	}

	public void receive(class_2596<?> packet, int tick) {
		this.packets.add(packet);
		System.out.println(this.name + " received " + packet + " on tick " + tick);
	}
}
