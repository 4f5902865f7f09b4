// Stand-in for Minecraft's BlockEvent (intermediary class_1919): pos, block, type, data.
package net.minecraft;

public record class_1919(class_2338 comp_60, class_2248 comp_61, int comp_62, int comp_63) {
}
