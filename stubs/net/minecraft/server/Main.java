// Stand-in for Minecraft's dedicated server start: loads the mods' main entrypoints, starts the server, ticks it every
// 50 ms and runs console lines from standard input between ticks (see the README for the console's lines).
package net.minecraft.server;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1309;
import net.minecraft.class_1321;
import net.minecraft.class_1421;
import net.minecraft.class_1429;
import net.minecraft.class_1496;
import net.minecraft.class_1542;
import net.minecraft.class_2168;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class Main {
	private Main() {
	}

	public static void main(String[] args) throws InterruptedException {
		FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		MinecraftServer server = new MinecraftServer();
		server.start();
		class_2168 console = new class_2168(System.out::println);
		BlockingQueue<String> lines = new LinkedBlockingQueue<>();
		Thread reader = new Thread(() -> {
			try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in))) {
				for (String line = in.readLine(); line != null; line = in.readLine()) {
					lines.add(line.trim());
				}
			} catch (IOException ignored) {
				// End of input.
			}
			lines.add("stop");
		});
		reader.setDaemon(true);
		reader.start();
		System.out.println("Server started; type `stop` to end.");
		while (true) {
			long start = System.nanoTime();
			// Console lines run after the whole tick here, while Minecraft's dedicated server runs
			// queued console commands inside its tick, after the worlds.
			server.method_3748(() -> true);
			for (String line = lines.poll(); line != null; line = lines.poll()) {
				if (line.equals("stop")) {
					server.stop();
					return;
				}
				if (!line.isEmpty()) {
					run(server, console, line);
				}
			}
			// Each tick waits only for what is left of its own 50 ms, so a 120 ms tick sleeps
			// max(0, -70) = 0 ms and the lost time is never made up, while Minecraft schedules
			// ticks against a running clock and runs late ones back to back.
			Thread.sleep(Math.max(0L, 50L - (System.nanoTime() - start) / 1_000_000L));
		}
	}

	private static void run(MinecraftServer server, class_2168 console, String line) {
		String[] words = line.split("\\s+");
		class_3218 overworld = server.overworld();
		try {
			switch (words[0]) {
				case "summon" -> {
					class_1297 entity = switch (words[1]) {
						case "minecraft:item" -> new class_1542();
						case "minecraft:experience_orb" -> new class_1303();
						case "minecraft:cow" -> new class_1429();
						case "minecraft:bat" -> new class_1421();
						case "minecraft:wolf" -> new class_1321();
						case "minecraft:horse" -> new class_1496();
						case "minecraft:zombie" -> new class_1309();
						default -> throw new IllegalArgumentException("Unknown entity type " + words[1]);
					};
					entity.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
					overworld.addEntity(entity);
					System.out.println("Summoned " + words[1] + " #" + entity.method_5628());
				}
				case "player" -> {
					class_3222 player = overworld.method_18456().stream().filter(p -> p.name.equals(words[1])).findFirst().orElse(null);
					if (player == null) {
						player = new class_3222(words[1]);
						overworld.addEntity(player);
					}
					player.setPos(Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]));
					System.out.println(words[1] + " is at " + words[2] + " " + words[3] + " " + words[4]);
				}
				case "blockevent" -> {
					class_2338 pos = new class_2338(Integer.parseInt(words[1]), Integer.parseInt(words[2]), Integer.parseInt(words[3]));
					overworld.method_8427(pos, new class_2248(), 0, 0);
					System.out.println("Queued block event at " + pos + " on tick " + server.method_3780());
				}
				case "lag" -> {
					overworld.blockTicks().costMillis = Long.parseLong(words[1]);
					System.out.println("Block ticks of the overworld now take " + words[1] + " ms");
				}
				default -> server.commandManager().dispatcher().execute(line, console);
			}
		} catch (CommandSyntaxException | RuntimeException exception) {
			System.out.println("Error: " + exception.getMessage());
		}
	}
}
