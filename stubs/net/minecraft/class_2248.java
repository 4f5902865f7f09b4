// Stand-in for Minecraft's Block (intermediary class_2248): only a type here, with no block states.
package net.minecraft;

public class class_2248 {
}
