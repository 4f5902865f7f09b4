package dev.quanetix.tickshield;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1303;
import net.minecraft.class_1321;
import net.minecraft.class_1421;
import net.minecraft.class_1429;
import net.minecraft.class_1496;
import net.minecraft.class_1542;
import net.minecraft.class_1919;
import net.minecraft.class_2168;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

/** Runs under the Mixin agent: the mod is loaded through fabric.mod.json and joined to the stand-in server. */
class TickShieldTest {
	/** A 5 ms budget (target 10, reserve 5) that the 20 ms lag of {@link #lag} overruns. */
	private static final String SMALL_BUDGET = "{\"targetMspt\": 10, \"reserveMspt\": 5, \"maxDeferralTicks\": 3";
	private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("tickshield.json");

	private MinecraftServer server;
	private class_3218 overworld;
	private class_3222 steve;

	private void start(String json) throws IOException {
		Files.createDirectories(CONFIG.getParent());
		Files.writeString(CONFIG, json);
		FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		this.server = new MinecraftServer();
		this.server.start();
		this.overworld = this.server.overworld();
		this.steve = this.spawn(new class_3222("Steve"), 0, 0);
	}

	private void lag(long millis) {
		this.overworld.blockTicks().costMillis = millis;
	}

	private void tick(int count) {
		for (int i = 0; i < count; i++) {
			this.server.method_3748(() -> true);
		}
	}

	private <T extends class_1297> T spawn(T entity, double x, int age) {
		entity.setPos(x, 64, 0);
		entity.field_6012 = age;
		this.overworld.addEntity(entity);
		return entity;
	}

	private List<String> status() throws CommandSyntaxException {
		List<String> lines = new ArrayList<>();
		this.server.commandManager().dispatcher().execute("tickshield status", new class_2168(lines::add));
		return lines;
	}

	private double number(String line, String key) {
		Matcher matcher = Pattern.compile(key + "=([0-9.]+)").matcher(line);
		assertTrue(matcher.find(), line);
		return Double.parseDouble(matcher.group(1));
	}

	@Test
	void loadsThroughFabricModJsonAndAppliesBothMixins() throws Exception {
		Files.deleteIfExists(CONFIG);
		FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		assertTrue(Files.readString(CONFIG).contains("\"targetMspt\": 50.0"));
		this.start("{}");
		this.lag(2);
		this.tick(1);
		List<String> status = this.status();
		assertTrue(this.number(status.get(0), "avgMspt") >= 2.0, status.get(0));
		assertTrue(status.get(1).startsWith("minecraft:overworld ") && status.get(2).startsWith("minecraft:the_nether "), status.toString());
	}
}
