/*
 * Stand-in for the host's Chunk (Minecraft 1.12, which cannot be had here): one loaded chunk
 * column of a world, with its 16 sections, its heightmap and its biome ids, each column at
 * z << 4 | x. A biome id of 255 (-1 as a byte) means none is stored.
 */
package net.minecraft.world.chunk;

import java.util.Arrays;

import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

public class Chunk {
    /** The host's marker for a section that is not there. */
    public static final ExtendedBlockStorage field_186036_a = null;
    private final World world;
    private final ChunkPos pos;
    private final ExtendedBlockStorage[] sections = new ExtendedBlockStorage[16];
    private final int[] heightMap = new int[256];
    private final byte[] biomes = new byte[256];

    public Chunk(World world, int x, int z) {
        this.world = world;
        this.pos = new ChunkPos(x, z);
        Arrays.fill(this.biomes, (byte) -1);
    }

    public ChunkPos func_76632_l() {
        return this.pos;
    }

    public World func_177412_p() {
        return this.world;
    }

    public ExtendedBlockStorage[] func_76587_i() {
        return this.sections;
    }

    public int[] func_177445_q() {
        return this.heightMap;
    }

    public int func_76611_b(int x, int z) {
        return this.heightMap[z << 4 | x];
    }

    /** The chunk's own biome ids. */
    public byte[] getBiomeArray() {
        return this.biomes;
    }

    /** The biome stored for the column, or the provider's where none is stored or it is unknown. */
    public Biome func_177411_a(BlockPos pos, BiomeProvider provider) {
        int id = this.biomes[(pos.func_177952_p() & 15) << 4 | pos.func_177958_n() & 15] & 255;
        Biome fromProvider = provider.getBiome(pos);
        return id == 255 ? fromProvider : Biome.func_180276_a(id, fromProvider);
    }
}
