// Stand-in for Minecraft's LivingEntity (intermediary class_1309): field_6235 is hurtTime, counted down each tick.
package net.minecraft;

public class class_1309 extends class_1297 {
	public int field_6235;

	@Override
	public void method_5773() {
		if (this.field_6235 > 0) {
			this.field_6235--;
		}
	}
}
