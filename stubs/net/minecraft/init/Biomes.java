/*
 * Stand-in for the host's Biomes (Minecraft 1.12, which cannot be had here): the biomes that the
 * code, its tests and its example use.
 */
package net.minecraft.init;

import net.minecraft.world.biome.Biome;

public class Biomes {
    public static final Biome field_76771_b = new Biome(0, "ocean");
    public static final Biome field_76772_c = new Biome(1, "plains");
    public static final Biome field_76769_d = new Biome(2, "desert");
}
