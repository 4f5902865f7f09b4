// Stand-in for Minecraft's AmbientEntity (intermediary class_1421).
package net.minecraft;

public class class_1421 extends class_1309 {
}
