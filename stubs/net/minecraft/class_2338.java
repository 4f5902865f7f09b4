// Stand-in for Minecraft's BlockPos (intermediary class_2338): method_10263/10264/10260 are x, y, z.
package net.minecraft;

public record class_2338(int method_10263, int method_10264, int method_10260) {
	@Override
	public String toString() {
		return this.method_10263 + " " + this.method_10264 + " " + this.method_10260;
	}
}
