// Stand-in for Minecraft's Identifier (intermediary class_2960), printed namespace:path.
package net.minecraft;

public record class_2960(String namespace, String path) {
	@Override
	public String toString() {
		return this.namespace + ":" + this.path;
	}
}
