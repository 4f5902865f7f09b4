// Stand-in for Minecraft's WorldTickScheduler (intermediary class_6757). It has no scheduled ticks: a tick of it is
// busy for costMillis, which stands for a heavy tick of scheduled block updates (the server's lag knob).
package net.minecraft;

import java.util.function.BiConsumer;

public class class_6757<T> {
	public long costMillis;

	public void method_39377(long time, int maxTicks, BiConsumer<class_2338, T> ticker) {
		long end = System.nanoTime() + this.costMillis * 1_000_000L;
		while (System.nanoTime() < end) {
			Thread.onSpinWait();
		}
	}
}
