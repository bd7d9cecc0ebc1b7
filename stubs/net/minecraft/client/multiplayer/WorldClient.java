/*
 * Stand-in for the host's WorldClient (Minecraft 1.12, which cannot be had here): the client's
 * world.
 */
package net.minecraft.client.multiplayer;

import net.minecraft.world.World;
import net.minecraft.world.biome.BiomeProvider;

public class WorldClient extends World {
    public WorldClient(BiomeProvider biomeProvider) {
        super(biomeProvider);
    }
}
