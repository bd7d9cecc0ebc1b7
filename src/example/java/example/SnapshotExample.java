/*
 * Does the host's part: makes a world and a chunk from the host's stand-ins, then calls each job of
 * JMChunkSnapshot on them and prints what comes back.
 */
package example;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import io.netty.buffer.Unpooled;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.init.Biomes;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.NibbleArray;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

/**
 * Runs each entry point of JMChunkSnapshot on one hand-built chunk and prints the same probes for
 * each result, so the outputs can be compared line by line. Step 6 instead reads a saved-chunk tag
 * and prints its raw values beside what the snapshot made of them.
 */
public class SnapshotExample {
    /**
     * An underground map on vertical slice 2, which at 16 blocks a slice spans y 32..47 and so
     * reaches into the stone ceiling that starts at y 40.
     */
    private static final MapType UNDERGROUND = new MapType(true, 2);

    public static void main(String[] args) throws IOException {
        // The tests expect columns whose biome the chunk does not store to come back as this
        // provider's plains; the probe at x 12 shows it.
        WorldClient world = new WorldClient(new BiomeProvider(Biomes.field_76772_c));

        // 1. A chunk of three sections: orange wool at 16..19, a stone ceiling from 40 to 63 with
        // block light under it, heights of 64, desert stored for x < 8 and the provider's plains
        // elsewhere.
        Chunk chunk = new Chunk(world, 2, -3);
        IBlockState stone = Blocks.field_150348_b.func_176223_P();
        // State index 1 of wool is orange, because a block's states follow its property values in
        // order.
        IBlockState orangeWool = Blocks.field_150325_L.getStates().get(1);
        // Section n starts at y n * 16, so local 0..3 of section 1 is y 16..19; local 8..15 of
        // section 2 plus all of section 3 makes the ceiling at 40..63.
        fill(chunk, 1, 0, 3, orangeWool);
        fill(chunk, 2, 8, 15, stone);
        fill(chunk, 3, 0, 15, stone);
        // Block light 12 at local (5, 7, 5) of section 2, which is world y 32 + 7 = 39; this must
        // follow the fill that creates section 2.
        chunk.func_76587_i()[2].func_76661_k().func_76581_a(5, 7, 5, 12);
        // Every column gets height 64, one above the top stone at 63.
        Arrays.fill(chunk.func_177445_q(), 64);
        for (int i = 0; i < 256; ++i) {
            // The column index is z << 4 | x, so i & 15 is x, and columns x 0..7 get desert's id.
            if ((i & 15) < 8) {
                chunk.getBiomeArray()[i] = (byte) Biome.func_185362_a(Biomes.field_76769_d);
            }
        }
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(chunk);
        print("fromLevelChunk", snapshot);

        // 2. The same chunk through a ChunkMD without a cached snapshot.
        print("fromChunkMD", JMChunkSnapshot.fromChunkMD(new ChunkMD(chunk, null)));

        // 4. Disk format.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // readBinary needs the world and the chunk's position besides the bytes.
        snapshot.writeBinary(new DataOutputStream(bytes));
        System.out.println("writeBinary wrote " + bytes.size() + " bytes");
        print("readBinary", JMChunkSnapshot.readBinary(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), world, chunk.func_76632_l()));

        // 5. Network format.
        PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
        snapshot.encode(buf);
        // readableBytes is taken before decode consumes the buffer; afterwards it would count only
        // what is left.
        System.out.println("encode wrote " + buf.readableBytes() + " bytes");
        print("decode", JMChunkSnapshot.decode(buf, world));

        // 6. A saved chunk: section Y 1 with red wool (id 35, data 14) on its bottom layer and
        // light 9 in one cell, desert biomes, no HeightMap.
        NBTTagCompound section = new NBTTagCompound();
        // Section Y 1 covers y 16..31, so the bottom layer lands at y 16 and the light at local y
        // 1 lands at y 17.
        section.func_74774_a("Y", (byte) 1);
        byte[] blocks = new byte[4096];
        NibbleArray data = new NibbleArray();
        NibbleArray light = new NibbleArray();
        // Index i < 256 is the bottom layer, with x = i & 15 and z = i >> 4; each cell gets id 35
        // with data 14, red wool.
        for (int i = 0; i < 256; ++i) {
            blocks[i] = 35;
            data.func_76581_a(i & 15, 0, i >> 4, 14);
        }
        light.func_76581_a(5, 1, 5, 9);
        section.func_74773_a("Blocks", blocks);
        section.func_74773_a("Data", data.func_177481_a());
        section.func_74773_a("BlockLight", light.func_177481_a());
        NBTTagList sections = new NBTTagList();
        sections.func_74742_a(section);
        NBTTagCompound level = new NBTTagCompound();
        level.func_74782_a("Sections", sections);
        byte[] biomes = new byte[256];
        Arrays.fill(biomes, (byte) Biome.func_185362_a(Biomes.field_76769_d));
        level.func_74773_a("Biomes", biomes);
        NBTTagCompound chunkTag = new NBTTagCompound();
        chunkTag.func_74782_a("Level", level);
        // With no HeightMap, the test expects heights to come from the sections as one above the
        // top block, giving 17 for column (5, 5).
        JMChunkSnapshot fromNbt = JMChunkSnapshot.fromMinecraftNbt(world, chunk.func_76632_l(), chunkTag);
        System.out.println("NBT tag: block id " + blocks[0] + " data " + data.func_76582_a(5, 0, 5) + " at y 16, biome id "
                + biomes[0] + ", light " + light.func_76582_a(5, 1, 5) + " at y 17");
        System.out.println("fromMinecraftNbt: block at y 16 " + fromNbt.getBlockState(5, 16, 5) + ", biome "
                + fromNbt.getBiomeHolder(5, 16, 5) + ", height " + fromNbt.getHeight(5, 5) + ", light at y 17 "
                + fromNbt.getBlockLight(1).func_76582_a(5, 1, 5));
    }

    /**
     * Sets each cell of local y fromLocalY..toLocalY, both inclusive. If the chunk has no section
     * there, it first creates one with base y sectionY << 4 (2 -> 32); an existing section keeps
     * its other cells.
     */
    private static void fill(Chunk chunk, int sectionY, int fromLocalY, int toLocalY, IBlockState state) {
        ExtendedBlockStorage[] sections = chunk.func_76587_i();
        if (sections[sectionY] == null) {
            sections[sectionY] = new ExtendedBlockStorage(sectionY << 4, true);
        }
        for (int y = fromLocalY; y <= toLocalY; ++y) {
            for (int z = 0; z < 16; ++z) {
                for (int x = 0; x < 16; ++x) {
                    sections[sectionY].func_177484_a(x, y, z, state);
                }
            }
        }
    }

    /**
     * BlockPos probes take world coordinates and int probes take coordinates within the chunk.
     * Chunk (2, -3) starts at x 32, z -48, so (37, 17, -43) is local column (5, 5), the column the
     * other probes use. The data built in main should give orange wool at y 17, air at y 30,
     * desert at x 3, plains at x 12 and height 64.
     */
    private static void print(String job, JMChunkSnapshot snapshot) {
        BlockPos pos = new BlockPos(37, 17, -43);
        System.out.println(job + ": block at y 17 " + snapshot.getBlockState(pos) + ", block at y 30 "
                + snapshot.getBlockState(5, 30, 5) + ", biomes " + snapshot.getBiomeHolder(3, 0, 3) + " and "
                + snapshot.getBiomeHolder(12, 0, 3) + ", height " + snapshot.getHeight(pos)
                + ", underground floor (vSlice " + UNDERGROUND.vSlice + ") " + snapshot.getHeight(pos, UNDERGROUND)
                + ", light at y 39 " + snapshot.getBlockLight(2).func_76582_a(5, 7, 5));
    }
}
