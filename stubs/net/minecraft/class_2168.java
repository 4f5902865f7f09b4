// Stand-in for Minecraft's ServerCommandSource (intermediary class_2168): feedback goes to its output.
package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

public class class_2168 {
	private final Consumer<String> output;

	public class_2168(Consumer<String> output) {
		this.output = output;
	}

	public void method_9226(Supplier<class_2561> feedback, boolean broadcastToOps) {
		this.output.accept(feedback.get().toString());
	}
}
