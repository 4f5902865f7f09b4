// Stand-in for Minecraft's CommandManager (intermediary class_2170): owns the dispatcher and, when created, fires
// Fabric API's CommandRegistrationCallback.
package net.minecraft;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;

public class class_2170 {
	private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();

	public class_2170() {
		CommandRegistrationCallback.EVENT.invoker().register(this.dispatcher, new class_7157(), class_5364.DEDICATED);
	}

	public static LiteralArgumentBuilder<class_2168> method_9247(String literal) {
		return LiteralArgumentBuilder.literal(literal);
	}

	public CommandDispatcher<class_2168> dispatcher() {
		return this.dispatcher;
	}

	public enum class_5364 {
		DEDICATED
	}
}
