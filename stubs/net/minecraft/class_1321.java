// Stand-in for Minecraft's TameableEntity (intermediary class_1321).
package net.minecraft;

public class class_1321 extends class_1429 {
}
