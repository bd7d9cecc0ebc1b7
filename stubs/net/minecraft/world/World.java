/*
 * Stand-in for the host's World (Minecraft 1.12, which cannot be had here): a world with a biome
 * source and the host's build height.
 */
package net.minecraft.world;

import net.minecraft.world.biome.BiomeProvider;

public class World {
    private final BiomeProvider biomeProvider;

    public World(BiomeProvider biomeProvider) {
        this.biomeProvider = biomeProvider;
    }

    public BiomeProvider func_72959_q() {
        return this.biomeProvider;
    }

    public int func_72800_K() {
        return 256;
    }
}
