// Stand-in for Minecraft's Entity (intermediary class_1297): id, age, position, riding, custom name.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_1297 {
	private static int nextId;

	private final int id = ++nextId;
	public int field_6012;
	public double x;
	public double y;
	public double z;
	public class_1297 vehicle;
	public final List<class_1297> passengers = new ArrayList<>();
	public String customName;
	public boolean removed;

	public void setPos(double x, double y, double z) {
		this.x = x;
		this.y = y;
		this.z = z;
	}

	public int method_5628() {
		return this.id;
	}

	public double method_5858(class_1297 other) {
		return this.squaredDistanceTo(other.x, other.y, other.z);
	}

	public double squaredDistanceTo(double x, double y, double z) {
		return (this.x - x) * (this.x - x) + (this.y - y) * (this.y - y) + (this.z - z) * (this.z - z);
	}

	public boolean method_5765() {
		return this.vehicle != null;
	}

	public boolean method_5782() {
		return !this.passengers.isEmpty();
	}

	public boolean method_5817() {
		return this.passengers.stream().anyMatch(passenger -> passenger instanceof class_1657);
	}

	public boolean method_16914() {
		return this.customName != null;
	}

	public boolean method_5805() {
		return !this.removed;
	}

	public boolean method_7325() {
		return false;
	}

	/**
	 * Ticking does nothing here, while Minecraft's entity tick runs the base tick, with its fire,
	 * portal and water checks.
	 */
	public void method_5773() {
	}
}
