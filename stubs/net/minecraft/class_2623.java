// Stand-in for Minecraft's BlockEventS2CPacket (intermediary class_2623).
package net.minecraft;

public record class_2623(class_2338 pos, class_2248 block, int type, int data) implements class_2596<Object> {
	@Override
	public String toString() {
		return "block event packet at " + this.pos;
	}
}
