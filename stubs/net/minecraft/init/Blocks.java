/*
 * Stand-in for the host's Blocks (Minecraft 1.12, which cannot be had here): the blocks that the
 * code, its tests and its example use.
 */
package net.minecraft.init;

import net.minecraft.block.Block;

public class Blocks {
    public static final Block field_150350_a = new Block(0, "minecraft:air", null);
    public static final Block field_150348_b = new Block(1, "minecraft:stone", null);
    public static final Block field_150325_L = new Block(35, "minecraft:wool", "color", "white", "orange", "magenta",
            "light_blue", "yellow", "lime", "pink", "gray", "silver", "cyan", "purple", "blue", "brown", "green", "red", "black");
}
