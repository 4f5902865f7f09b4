// Stand-in for Minecraft's ExperienceOrbEntity (intermediary class_1303).
package net.minecraft;

public class class_1303 extends class_1297 {
}
