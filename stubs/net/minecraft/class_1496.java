// Stand-in for Minecraft's AbstractHorseEntity (intermediary class_1496).
package net.minecraft;

public class class_1496 extends class_1429 {
}
