/*
 * Stand-in for the host's BiomeProvider (Minecraft 1.12, which cannot be had here): the world's
 * biome source, kept plain as one biome for the whole world.
 */
package net.minecraft.world.biome;

import net.minecraft.util.math.BlockPos;

public class BiomeProvider {
    private final Biome biome;

    public BiomeProvider(Biome biome) {
        this.biome = biome;
    }

    public Biome getBiome(BlockPos pos) {
        return this.biome;
    }
}
