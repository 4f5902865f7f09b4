// Stand-in for Minecraft's ServerWorld (intermediary class_3218). method_18765 makes the calls that TickShield's mixin
// hooks, in vanilla's order: block ticks, synced block events, then entities; field_13953 is written exactly twice.
package net.minecraft;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.minecraft.server.MinecraftServer;

public class class_3218 extends class_1937 {
	private final MinecraftServer server;
	private final class_5321<class_1937> key;
	private final class_6757<class_2248> blockTicks = new class_6757<>();
	private final ArrayDeque<class_1919> syncedBlockEvents = new ArrayDeque<>();
	private final List<class_3222> players = new ArrayList<>();
	private final List<class_1297> entities = new ArrayList<>();
	private boolean field_13953;

	public class_3218(MinecraftServer server, String path) {
		this.server = server;
		this.key = new class_5321<>(new class_2960("minecraft", path));
	}

	/**
	 * Ticking covers only block ticks, synced block events and entities here, while Minecraft's
	 * world tick also handles fluid ticks, weather, time, chunks and more.
	 */
	public void method_18765(BooleanSupplier shouldKeepTicking) {
		this.field_13953 = true;
		this.blockTicks.method_39377(this.server.method_3780(), 65536, (pos, block) -> {
		});
		this.method_14192();
		this.field_13953 = false;
		for (class_1297 entity : new ArrayList<>(this.entities)) {
			this.method_18762(entity);
		}
	}

	public void method_18762(class_1297 entity) {
		entity.field_6012++;
		entity.method_5773();
	}

	private void method_14192() {
		List<class_1919> notTicking = new ArrayList<>();
		while (!this.syncedBlockEvents.isEmpty()) {
			class_1919 event = this.syncedBlockEvents.removeFirst();
			if (!this.method_41411(event.comp_60())) {
				notTicking.add(event);
			} else if (this.method_14174(event)) {
				this.server.method_3760().method_14605(null, event.comp_60().method_10263(), event.comp_60().method_10264(),
						event.comp_60().method_10260(), 64.0D, this.method_27983(),
						new class_2623(event.comp_60(), event.comp_61(), event.comp_62(), event.comp_63()));
			}
		}
		this.syncedBlockEvents.addAll(notTicking);
	}

	private boolean method_14174(class_1919 event) {
		// Always true here, while Minecraft asks the block state at the position to handle the
		// event and sends it only when that succeeds.
		return true;
	}

	/** Whether a player of this world stands within 8 chunks of the position. */
	public boolean method_41411(class_2338 pos) {
		for (class_3222 player : this.players) {
			if (Math.abs(((int) Math.floor(player.x) >> 4) - (pos.method_10263() >> 4)) <= 8
					&& Math.abs(((int) Math.floor(player.z) >> 4) - (pos.method_10260() >> 4)) <= 8) {
				return true;
			}
		}
		return false;
	}

	public void method_8427(class_2338 pos, class_2248 block, int type, int data) {
		this.syncedBlockEvents.add(new class_1919(pos, block, type, data));
	}

	public MinecraftServer method_8503() {
		return this.server;
	}

	public class_5321<class_1937> method_27983() {
		return this.key;
	}

	public List<class_3222> method_18456() {
		return this.players;
	}

	public void addEntity(class_1297 entity) {
		if (entity instanceof class_3222 player) {
			this.players.add(player);
		} else {
			this.entities.add(entity);
		}
	}

	public class_6757<class_2248> blockTicks() {
		return this.blockTicks;
	}
}
