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
import org.junit.jupiter.api.function.Executable;

/** Runs under the Mixin agent: the mod is loaded through fabric.mod.json and joined to the stand-in server. */
class TickShieldTest {
	/** A 5 ms budget (target 10, reserve 5) that the 20 ms lag of {@link #lag} overruns. */
	private static final String SMALL_BUDGET = "{\"targetMspt\": 10, \"reserveMspt\": 5, \"maxDeferralTicks\": 3";
	/**
	 * Resolved once when the class loads; start and the settings test overwrite it, and the
	 * loading test deletes it to see defaults written back.
	 */
	private static final Path CONFIG = FabricLoader.getInstance().getConfigDir().resolve("tickshield.json");

	/**
	 * JUnit makes a new instance per test method by default, so these start unset in every test
	 * until start fills them.
	 */
	private MinecraftServer server;
	private class_3218 overworld;
	private class_3222 steve;

	private void start(String json) throws IOException {
		Files.createDirectories(CONFIG.getParent());
		// The file is written before the entrypoints run so initialization reads this JSON; the
		// server is built afterwards, so its command manager fires command registration to
		// listeners added during initialization.
		Files.writeString(CONFIG, json);
		FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		this.server = new MinecraftServer();
		this.server.start();
		this.overworld = this.server.overworld();
		// Steve stands at the origin with age 0, within reach of block events at x = 2.
		this.steve = this.spawn(new class_3222("Steve"), 0, 0);
	}

	private void lag(long millis) {
		// Only the overworld's scheduler spins for this long on each tick, so the nether stays
		// cheap; status lines can then tell the worlds apart.
		this.overworld.blockTicks().costMillis = millis;
	}

	private void tick(int count) {
		for (int i = 0; i < count; i++) {
			// Each call bumps the server tick counter by one and ticks the overworld, then the
			// nether.
			this.server.method_3748(() -> true);
		}
	}

	private <T extends class_1297> T spawn(T entity, double x, int age) {
		entity.setPos(x, 64, 0);
		// The age is set before the world takes the entity; tests later compare it with the start
		// value to count how many ticks actually ran.
		entity.field_6012 = age;
		this.overworld.addEntity(entity);
		return entity;
	}

	private void blockEvent(int x) {
		// Queues a block event at (x, 64, 0) with type and data 0; it becomes either a packet in
		// nearby players' lists or an entry in the world's backlog.
		this.overworld.method_8427(new class_2338(x, 64, 0), new class_2248(), 0, 0);
	}

	private List<String> status() throws CommandSyntaxException {
		List<String> lines = new ArrayList<>();
		// Feedback lines arrive in order: index 0 is the global line, then one line per world,
		// overworld before nether.
		this.server.commandManager().dispatcher().execute("tickshield status", new class_2168(lines::add));
		return lines;
	}

	/** What the steps write to System.err, where slf4j-simple logs. */
	private String stderr(Executable steps) throws Throwable {
		PrintStream err = System.err;
		ByteArrayOutputStream log = new ByteArrayOutputStream();
		// Autoflush is on, so each log line reaches the buffer as soon as it is printed.
		System.setErr(new PrintStream(log, true));
		try {
			steps.execute();
		} finally {
			// Restored in finally so a failing step cannot leave later tests writing into a dead
			// buffer.
			System.setErr(err);
		}
		return log.toString();
	}

	private double number(String line, String key) {
		// The key is used as a regex, and only digits and dots are captured; for example
		// "avgMspt=12.5 overloaded=true" with key avgMspt gives 12.5.
		Matcher matcher = Pattern.compile(key + "=([0-9.]+)").matcher(line);
		// A missing key fails the test with the whole line as the message.
		assertTrue(matcher.find(), line);
		return Double.parseDouble(matcher.group(1));
	}

	@Test
	void loadsThroughFabricModJsonAndAppliesBothMixins() throws Exception {
		Files.deleteIfExists(CONFIG);
		FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
		// With no file present, initialization alone must create one holding the default 50.0 ms
		// target.
		assertTrue(Files.readString(CONFIG).contains("\"targetMspt\": 50.0"));
		this.start("{}");
		this.lag(2);
		this.tick(1);
		List<String> status = this.status();
		// Defaults plus 2 ms of spin on one tick should give an average of at least 2 ms.
		assertTrue(this.number(status.get(0), "avgMspt") >= 2.0, status.get(0));
		assertTrue(status.get(1).startsWith("minecraft:overworld ") && status.get(2).startsWith("minecraft:the_nether "), status.toString());
	}

	@Test
	void settingsAreSanitizedWrittenBackAndUnreadableFileGivesDefaults() throws Exception {
		Files.createDirectories(CONFIG.getParent());
		// Every value here is out of range: a zero target, a reserve above the target, too many
		// deferral ticks, a zero backlog, a tiny radius, a negative skip count and a severe mark
		// below the target.
		Files.writeString(CONFIG, "{\"targetMspt\": 0, \"reserveMspt\": 80, \"maxDeferralTicks\": 99, \"maxBacklogPerWorld\": 0,"
				+ " \"entityNearPlayerRadius\": 1, \"itemThrottleMaxSkipTicks\": -3, \"severeOverloadMspt\": 20}");
		TickShieldConfig config = TickShieldConfig.load();
		assertEquals(50.0, config.targetMspt());
		// The reserve is expected to end one below the 50 ms target, 49.
		assertEquals(49.0, config.reserveMspt());
		assertEquals(40, config.maxDeferralTicks());
		assertEquals(4096, config.maxBacklogPerWorld());
		assertEquals(24.0, config.entityNearPlayerRadius());
		assertEquals(1, config.itemThrottleMaxSkipTicks());
		assertEquals(60.0, config.severeOverloadMspt());
		assertTrue(Files.readString(CONFIG).contains("\"maxDeferralTicks\": 40"));

		// A file that isn't JSON must load as defaults (5 deferral ticks) and be rewritten.
		Files.writeString(CONFIG, "{ not json");
		assertEquals(5, TickShieldConfig.load().maxDeferralTicks());
		assertTrue(Files.readString(CONFIG).contains("\"maxDeferralTicks\": 5"));
	}

	@Test
	void laggedTicksMarkTheServerOverloaded() throws Exception {
		this.start(SMALL_BUDGET + "}");
		this.lag(20);
		this.tick(3);
		String global = this.status().get(0);
		assertTrue(global.contains("overloaded=true"), global);
		// Three 20 ms ticks against a 10 ms target must push the average past the target.
		assertTrue(this.number(global, "avgMspt") > 10.0, global);
	}

	@Test
	void lagCountsAsSelectedWorkOfItsWorldOnly() throws Exception {
		this.start("{}");
		this.lag(20);
		this.tick(2);
		List<String> status = this.status();
		assertTrue(this.number(status.get(1), "selectedAvg") >= 20.0, status.get(1));
		assertTrue(this.number(status.get(2), "selectedAvg") < 5.0, status.get(2));
	}

	@Test
	void overBudgetBlockEventIsDeferredToTheBacklog() throws Exception {
		this.start(SMALL_BUDGET + "}");
		this.lag(20);
		this.blockEvent(2);
		this.tick(1);
		// After one lagged tick the event sent at x = 2 still hasn't reached Steve.
		assertTrue(this.steve.packets.isEmpty());
		// The spaces around the count keep backlog=10 or similar from matching.
		assertTrue(this.status().get(1).contains(" backlog=1 "));
	}

	@Test
	void deferredEventIsReplayedToNearPlayersAndParkedWhileItsChunkDoesNotTick() throws Exception {
		this.start(SMALL_BUDGET + "}");
		class_3222 far = this.spawn(new class_3222("Alex"), 100, 0);
		this.lag(20);
		this.blockEvent(2);
		// Alex at x = 100 is out of range, so only Steve gets the replayed event.
		this.tick(5);
		assertEquals(1, this.steve.packets.size());
		assertTrue(far.packets.isEmpty());

		this.blockEvent(2);
		this.tick(1);
		// With both players far away, the second event must stay in the backlog rather than be
		// sent.
		this.steve.setPos(1000, 64, 0);
		far.setPos(1000, 64, 0);
		this.tick(6);
		assertTrue(this.status().get(1).contains(" backlog=1 "));
		// Parked means present but not ready at the current tick.
		assertFalse(TickShield.service().getWorldState(this.overworld).hasDeferredWorkReady(this.server.method_3780()));
		this.steve.setPos(0, 64, 0);
		this.tick(2);
		assertEquals(2, this.steve.packets.size());
	}

	@Test
	void backlogPressureDrainsInFullAndStopsNewDeferral() throws Throwable {
		this.start(SMALL_BUDGET + "}");
		this.lag(20);
		String log = this.stderr(() -> {
			this.blockEvent(2);
			this.blockEvent(3);
			this.tick(3);
			this.blockEvent(4);
			this.tick(1);
		});
		assertEquals(3, this.steve.packets.size());
		List<String> status = this.status();
		assertTrue(status.get(0).contains("overloaded=true") && status.get(1).contains(" backlog=0 "), status.toString());
		// Splitting with limit -1 keeps trailing empty parts, so parts minus one is the exact
		// count of warnings, which must be one.
		assertEquals(1, log.split("backlog pressure in minecraft:overworld", -1).length - 1, log);
	}

	@Test
	void farItemsOrbsAnimalsAndBatsSkipTicksWhileProtectedOnesTickAlways() throws Exception {
		this.start(SMALL_BUDGET + "}");
		List<class_1297> throttled = List.of(this.spawn(new class_1542(), 100, 20), this.spawn(new class_1303(), 100, 20),
				this.spawn(new class_1429(), 100, 20), this.spawn(new class_1421(), 100, 20));
		class_1542 named = this.spawn(new class_1542(), 100, 20);
		named.customName = "Keep";
		List<class_1297> protectedOnes = List.of(this.spawn(new class_1542(), 5, 20), named,
				this.spawn(new class_1321(), 100, 20), this.spawn(new class_1496(), 100, 20), this.spawn(new class_1542(), 100, 0));
		this.lag(20);
		this.tick(6);
		for (class_1297 entity : throttled) {
			assertTrue(entity.field_6012 < 26, entity.getClass().getSimpleName());
		}
		for (class_1297 entity : protectedOnes) {
			// An entity ticked every time ends at start age plus 6: 26, or 6 for the age 0 item.
			assertTrue(entity.field_6012 == 26 || entity.field_6012 == 6, entity.getClass().getSimpleName());
		}
		assertTrue(this.number(this.status().get(1), "skipped") > 0);
	}

	@Test
	void statusBeforeAnyTickSaysNoWorldState() throws Exception {
		this.start("{}");
		assertEquals("No world state has been recorded yet.", this.status().get(1));
	}

	@Test
	void debugSettingsLogTheTickAndSkipLines() throws Throwable {
		String quiet = this.stderr(() -> {
			this.start("{}");
			this.tick(1);
		});
		// Without the debug settings nothing of the tick line may appear.
		assertFalse(quiet.contains("TickShield tick end"), quiet);
		String log = this.stderr(() -> {
			this.start(SMALL_BUDGET + ", \"debugLogging\": true, \"entityDebugLogging\": true}");
			this.spawn(new class_1542(), 100, 20);
			this.lag(20);
			this.tick(3);
		});
		assertTrue(log.contains("TickShield tick end: avgMspt="), log);
		assertTrue(log.contains("TickShield entity throttle minecraft:overworld mode=SEVERE"), log);
	}

	@Test
	void stopDetachesAndClearsWorldStates() throws Exception {
		this.start("{}");
		this.tick(1);
		this.server.stop();
		// After stop, status still prints the global line, and then the single no-world-state
		// line.
		assertEquals(2, this.status().size());
	}

	@Test
	void switchesTurnOffDeferralAndThrottling() throws Exception {
		for (String json : List.of("{\"enabled\": false}", "{\"blockEventsEnabled\": false}", "{\"entityThrottlingEnabled\": false}")) {
			// Each pass rebuilds the config and server, so steve and the item belong to that pass.
			this.start(SMALL_BUDGET + ", " + json.substring(1));
			class_1542 item = this.spawn(new class_1542(), 100, 20);
			this.lag(20);
			this.blockEvent(2);
			this.tick(1);
			// The event goes out on the first tick unless entity throttling alone is off, in which
			// case deferral still holds it.
			assertEquals(!json.contains("entityThrottling"), this.steve.packets.size() == 1, json);
			this.tick(2);
			// After three ticks from age 20, the item has skipped a tick only when entity
			// throttling alone stays on.
			assertEquals(json.contains("blockEvents"), item.field_6012 < 23, json);
			assertEquals(json.contains("\"enabled\""), this.status().get(0).contains("overloaded=false"), json);
		}
	}

	@Test
	void parkedEventBacksOffOneTwoFourTicksThenOneOncePastMaxDeferral() {
		DeferredBlockEventTask task = new DeferredBlockEventTask(new class_1919(new class_2338(0, 0, 0), new class_2248(), 0, 0), 10);
		// Created at tick 10 with a limit of 5: parking at 11, 12 and 14 waits 1, 2 and 4 ticks;
		// at 18, eight ticks after creation, the wait drops back to 1.
		long[][] parkAtThenNotBefore = {{11, 12}, {12, 14}, {14, 18}, {18, 19}};
		for (long[] step : parkAtThenNotBefore) {
			task.parkForRetry(step[0], 5);
			assertEquals(step[1], task.notBeforeTick());
		}
	}
}
