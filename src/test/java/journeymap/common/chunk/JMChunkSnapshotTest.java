/*
 * Checks JMChunkSnapshot's five ways in: a live chunk, a ChunkMD, a saved-chunk NBT tag, the disk
 * stream of readBinary and the network buffer of decode. The sample from sampleChunk goes through
 * writeBinary/readBinary and encode/decode, and assertSameContent then compares the result cell by
 * cell with the original. Other tests write disk streams by hand with header and Body lambdas, or
 * corrupt a copy of real output at fixed offsets with withInt and withByte, and expect null when a
 * reader refuses it. All tests share WORLD and POS and build their own data, so they do not depend
 * on order.
 */
package journeymap.common.chunk;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Arrays;

import io.netty.buffer.Unpooled;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;

import net.minecraft.block.state.IBlockState;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.init.Biomes;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.NibbleArray;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

import org.junit.jupiter.api.Test;

class JMChunkSnapshotTest {
    /**
     * The tests expect this provider's plains for any column whose biome is not stored.
     */
    private static final WorldClient WORLD = new WorldClient(new BiomeProvider(Biomes.field_76772_c));
    private static final ChunkPos POS = new ChunkPos(3, -2);
    private static final IBlockState AIR = Blocks.field_150350_a.func_176223_P();
    private static final IBlockState STONE = Blocks.field_150348_b.func_176223_P();
    /**
     * Meta 14 of wool is red, so this state's id is 35 << 4 | 14, the value the NBT palette test
     * writes for it.
     */
    private static final IBlockState RED_WOOL = wool(14);
    /**
     * Id 129 does not fit a signed byte; the tests expect a biome byte of -127 to resolve to this
     * very instance, so the readers must take biome bytes as unsigned.
     */
    private static final Biome BIOME_129 = new Biome(129, "biome 129");

    /**
     * Lets a lambda that throws IOException write a hand-made stream for bytes().
     */
    private interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    /**
     * A wool state's index in getStates equals its meta, because Block adds one state per colour,
     * in order.
     */
    private static IBlockState wool(int color) {
        return Blocks.field_150325_L.getStates().get(color);
    }

    /**
     * Stone at y 0..3, red wool with light 11 at (5, 4, 6), a stone layer at 16..31 held at the
     * chunk's array position 5, a section at y 256 outside the world, heights 40 + x, desert
     * stored for column x 3 z 2 only.
     */
    private static Chunk sampleChunk() {
        Chunk chunk = new Chunk(WORLD, POS.field_77276_a, POS.field_77275_b);
        ExtendedBlockStorage bottom = new ExtendedBlockStorage(0, true);
        // Built with base y 16 but stored at array index 5 below; fromLevelChunk is expected to
        // place it by that base, at index 1, and to leave index 5 empty.
        ExtendedBlockStorage layer = new ExtendedBlockStorage(16, true);
        // For i in 0..4095, x = i & 15, z = i >> 4 & 15 and y = i >> 8, so each cell is visited
        // once; the bottom section gets stone only for y 0..3.
        for (int i = 0; i < 4096; ++i) {
            if (i >> 8 < 4) {
                bottom.func_177484_a(i & 15, i >> 8, i >> 4 & 15, STONE);
            }
            layer.func_177484_a(i & 15, i >> 8, i >> 4 & 15, STONE);
        }
        // Wool sits one block above the stone at (5, 4, 6), with block light 11 in the same cell,
        // so the underground test finds 4 in this column and 3 elsewhere.
        bottom.func_177484_a(5, 4, 6, RED_WOOL);
        bottom.func_76661_k().func_76581_a(5, 4, 6, 11);
        chunk.func_76587_i()[0] = bottom;
        chunk.func_76587_i()[5] = layer;
        // Base y 256 lies past the 16 sections the snapshot keeps, so lookups at y 256 must still
        // give air.
        chunk.func_76587_i()[6] = new ExtendedBlockStorage(256, true);
        for (int i = 0; i < 256; ++i) {
            // Column index i is z << 4 | x, so i & 15 is x and column (5, 6) has height 45.
            chunk.func_177445_q()[i] = 40 + (i & 15);
        }
        // Index 2 << 4 | 3 is column x 3, z 2; the tests expect every other column to read as
        // plains.
        chunk.getBiomeArray()[2 << 4 | 3] = (byte) Biome.func_185362_a(Biomes.field_76769_d);
        return chunk;
    }

    private static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        body.write(new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    /**
     * Writes the 17-byte disk header: a check int at offset 0, the format byte at 4, the lowest
     * section at 5 (minBuildHeight >> 4, e.g. -64 -> -4), then the min at 9 and the max at 13. The
     * bad-header test overwrites the format at 4 and the max at 13.
     */
    private static void header(DataOutputStream out, int format, int minBuildHeight, int maxBuildHeight) throws IOException {
        out.writeInt(1246577491);
        out.writeByte(format);
        out.writeInt(minBuildHeight >> 4);
        out.writeInt(minBuildHeight);
        out.writeInt(maxBuildHeight);
    }

    private static JMChunkSnapshot readDisk(byte[] bytes) {
        return JMChunkSnapshot.readBinary(new DataInputStream(new ByteArrayInputStream(bytes)), WORLD, POS);
    }

    /**
     * Copies the readable bytes out, so a test can corrupt a copy and wrap it afresh.
     */
    private static byte[] encode(JMChunkSnapshot snapshot) {
        PacketBuffer buf = new PacketBuffer(Unpooled.buffer());
        snapshot.encode(buf);
        byte[] bytes = new byte[buf.readableBytes()];
        buf.readBytes(bytes);
        return bytes;
    }

    private static JMChunkSnapshot decode(byte[] bytes) {
        return JMChunkSnapshot.decode(new PacketBuffer(Unpooled.wrappedBuffer(bytes)), WORLD);
    }

    /** Where the format-6 body starts, after the chunk x, z and the VarInt length. */
    private static int payloadOffset(byte[] encoded) {
        // Skips the two ints, then reads the VarInt length. Because the body runs to the end of
        // the buffer, its start is the total length minus that value: 8 + 2 + L bytes with a
        // two-byte VarInt gives offset 10.
        PacketBuffer buf = new PacketBuffer(Unpooled.wrappedBuffer(encoded));
        buf.readInt();
        buf.readInt();
        return encoded.length - buf.func_150792_a();
    }

    /**
     * ByteBuffer writes big-endian, as DataOutputStream does, so putInt replaces exactly one int
     * the writer wrote; the input array is left unchanged.
     */
    private static byte[] withInt(byte[] bytes, int offset, int value) {
        byte[] copy = bytes.clone();
        ByteBuffer.wrap(copy).putInt(offset, value);
        return copy;
    }

    private static byte[] withByte(byte[] bytes, int offset, int value) {
        byte[] copy = bytes.clone();
        copy[offset] = (byte) value;
        return copy;
    }

    /**
     * Compares the bounds, then per column the biome instance, the height and every block state
     * from min to max build height. func_76662_d is compared only where the expected snapshot has
     * a section; light arrays must match byte for byte or both be null.
     */
    private static void assertSameContent(JMChunkSnapshot expected, JMChunkSnapshot actual) {
        assertEquals(expected.getMinBuildHeight(), actual.getMinBuildHeight());
        assertEquals(expected.getMaxBuildHeight(), actual.getMaxBuildHeight());
        for (int z = 0; z < 16; ++z) {
            for (int x = 0; x < 16; ++x) {
                assertSame(expected.getBiomeHolder(x, 0, z), actual.getBiomeHolder(x, 0, z));
                assertEquals(expected.getHeight(x, z), actual.getHeight(x, z));
                for (int y = expected.getMinBuildHeight(); y < expected.getMaxBuildHeight(); ++y) {
                    assertSame(expected.getBlockState(x, y, z), actual.getBlockState(x, y, z));
                }
            }
        }
        for (int i = 0; i < expected.getSectionCount(); ++i) {
            if (expected.getSections()[i] != null) {
                assertEquals(expected.getSections()[i].func_76662_d(), actual.getSections()[i].func_76662_d());
            }
            NibbleArray light = expected.getBlockLight(i);
            assertArrayEquals(light == null ? null : light.func_177481_a(), actual.getBlockLight(i) == null ? null : actual.getBlockLight(i).func_177481_a());
        }
    }

    /**
     * Puts the sections in the Level compound's "Sections" list; callers add Biomes, HeightMap or
     * TerrainPopulated to it.
     */
    private static NBTTagCompound levelTag(NBTTagCompound... sections) {
        NBTTagList list = new NBTTagList();
        for (NBTTagCompound section : sections) {
            list.func_74742_a(section);
        }
        NBTTagCompound level = new NBTTagCompound();
        level.func_74782_a("Sections", list);
        return level;
    }

    /**
     * fromMinecraftNbt reads the whole chunk tag, so the level is nested under "Level" first.
     */
    private static JMChunkSnapshot readNbt(NBTTagCompound level) {
        NBTTagCompound chunkTag = new NBTTagCompound();
        chunkTag.func_74782_a("Level", level);
        return JMChunkSnapshot.fromMinecraftNbt(WORLD, POS, chunkTag);
    }

    /** A pre-palette section at Y 1: stone on local y 0, red wool at (5, 2, 6) with light 7. */
    private static NBTTagCompound legacySection() {
        byte[] blocks = new byte[4096];
        // Bytes 0..255 are local y 0 (index y << 8 | z << 4 | x), all set to stone's id 1.
        Arrays.fill(blocks, 0, 256, (byte) 1);
        NibbleArray data = new NibbleArray();
        NibbleArray light = new NibbleArray();
        // Cell (5, 2, 6) gets id 35 with data 14, the legacy pair for red wool.
        blocks[2 << 8 | 6 << 4 | 5] = 35;
        data.func_76581_a(5, 2, 6, 14);
        light.func_76581_a(5, 2, 6, 7);
        NBTTagCompound section = new NBTTagCompound();
        section.func_74774_a("Y", (byte) 1);
        section.func_74773_a("Blocks", blocks);
        section.func_74773_a("Data", data.func_177481_a());
        section.func_74773_a("BlockLight", light.func_177481_a());
        return section;
    }

    @Test
    void fromLevelChunkPlacesSectionsByTheirOwnYAndTakesLightHeightsAndBiomes() {
        Chunk chunk = sampleChunk();
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(chunk);
        assertEquals(16, snapshot.getSectionCount());
        assertSame(chunk.func_76587_i()[5], snapshot.getSections()[1]);
        assertNull(snapshot.getSections()[5]);
        assertSame(RED_WOOL, snapshot.getBlockState(5, 4, 6));
        assertSame(STONE, snapshot.getBlockState(0, 20, 0));
        assertEquals(11, snapshot.getBlockLight(0).func_76582_a(5, 4, 6));
        // The stored height is 40 + x, here 45 for x 5.
        assertEquals(45, snapshot.getHeight(5, 6));
        assertSame(Biomes.field_76769_d, snapshot.getBiomeHolder(3, 0, 2));
        assertSame(Biomes.field_76772_c, snapshot.getBiomeHolder(2, 0, 3));
    }

    @Test
    void fromChunkMdPrefersTheCachedSnapshotElseSnapshotsTheChunk() {
        Chunk chunk = sampleChunk();
        JMChunkSnapshot cached = JMChunkSnapshot.fromLevelChunk(new Chunk(WORLD, 0, 0));
        assertSame(cached, JMChunkSnapshot.fromChunkMD(new ChunkMD(chunk, cached)));
        // A ChunkMD with neither a chunk nor a snapshot gives null rather than failing.
        assertNull(JMChunkSnapshot.fromChunkMD(new ChunkMD(null, null)));
        assertSame(RED_WOOL, JMChunkSnapshot.fromChunkMD(new ChunkMD(chunk, null)).getBlockState(5, 4, 6));
        // A chunk that fails to snapshot, here one without a world, gives null.
        assertNull(JMChunkSnapshot.fromChunkMD(new ChunkMD(new Chunk(null, 0, 0), null)));
    }

    @Test
    void fromMinecraftNbtReadsSectionsBiomesHeightsAndLight() {
        // Section Y 1 puts local y 0 at y 16, so the wool at local y 2 is at y 18, and y 17 above
        // the stone is air.
        NBTTagCompound level = levelTag(legacySection());
        int[] biomes = new int[256];
        Arrays.fill(biomes, 1);
        biomes[2 << 4 | 3] = 2;
        // Int-array biomes: 1 (plains) in every column except x 3, z 2, which gets 2 (desert).
        level.func_74783_a("Biomes", biomes);
        int[] heights = new int[256];
        Arrays.fill(heights, 60);
        // A full 256-entry HeightMap is used as stored, unlike the short one in the palette test.
        level.func_74783_a("HeightMap", heights);
        JMChunkSnapshot snapshot = readNbt(level);
        assertSame(RED_WOOL, snapshot.getBlockState(5, 18, 6));
        assertSame(STONE, snapshot.getBlockState(0, 16, 0));
        assertSame(AIR, snapshot.getBlockState(0, 17, 0));
        assertSame(Biomes.field_76769_d, snapshot.getBiomeHolder(3, 0, 2));
        assertSame(Biomes.field_76772_c, snapshot.getBiomeHolder(2, 0, 3));
        assertEquals(60, snapshot.getHeight(5, 6));
        assertEquals(7, snapshot.getBlockLight(1).func_76582_a(5, 2, 6));
    }

    @Test
    void writeBinaryThenReadBinaryKeepsTheChunk() throws IOException {
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(sampleChunk());
        assertSameContent(snapshot, readDisk(bytes(snapshot::writeBinary)));
    }

    @Test
    void encodeThenDecodeKeepsTheChunk() {
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(sampleChunk());
        assertSameContent(snapshot, decode(encode(snapshot)));
    }

    @Test
    void lookupsOutsideTheDataGiveDefaults() throws IOException {
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(sampleChunk());
        // y 256 and y -1 lie outside the bounds, and y 40 is in a section the sample leaves empty;
        // all three give air.
        assertSame(AIR, snapshot.getBlockState(0, 256, 0));
        assertSame(AIR, snapshot.getBlockState(0, -1, 0));
        assertSame(AIR, snapshot.getBlockState(0, 40, 0));
        // A BlockPos is in world coordinates: the chunk origin plus (3, 2) is the desert column,
        // and y 99 still finds it.
        assertSame(Biomes.field_76769_d, snapshot.getBiomeHolder(new BlockPos(POS.func_180334_c() + 3, 99, POS.func_180333_d() + 2)));
        assertTrue(snapshot.hasBlockLight());
        assertFalse(JMChunkSnapshot.fromLevelChunk(new Chunk(WORLD, 0, 0)).hasBlockLight());
        JMChunkSnapshot noHeights = readDisk(bytes(out -> {
            // A format-4 stream with bounds -64..320 and no data: zero sections, a biome count of
            // 0, a heights flag of 0 and zero light sections.
            header(out, 4, -64, 320);
            out.writeByte(0);
            out.writeInt(0);
            out.writeByte(0);
            out.writeByte(0);
        }));
        assertFalse(noHeights.hasHeight());
        // Without heights, getHeight gives the minimum build height, -64 here.
        assertEquals(-64, noHeights.getHeight(0, 0));
    }

    @Test
    void undergroundHeightIsTheFloorUnderTheCeiling() {
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(sampleChunk());
        BlockPos pos = new BlockPos(POS.func_180334_c() + 5, 0, POS.func_180333_d() + 6);
        // Slice 0 spans y 0..15, under the stone layer at 16. The expected floor is the top block
        // there: wool at y 4 in column (5, 6) and stone at y 3 in column (0, 0).
        assertEquals(4, snapshot.getHeight(pos, new MapType(true, 0)));
        assertEquals(3, snapshot.getHeight(new BlockPos(0, 0, 0), new MapType(true, 0)));
        // A map that is not underground, or has no slice, gets the stored height 45 instead.
        assertEquals(45, snapshot.getHeight(pos, new MapType(false, null)));
        assertEquals(45, snapshot.getHeight(pos, new MapType(true, null)));
    }

    @Test
    void readersRejectBadHeadersAndPayloadLengths() throws IOException {
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(sampleChunk());
        byte[] disk = bytes(snapshot::writeBinary);
        // Offsets follow header: 0 holds the check int, 4 the format (2 and 5 are refused) and 13
        // the max build height, refused when below the min (-16) or too large (8192).
        assertNull(readDisk(withInt(disk, 0, 0x12345678)));
        assertNull(readDisk(withByte(disk, 4, 2)));
        assertNull(readDisk(withByte(disk, 4, 5)));
        assertNull(readDisk(withInt(disk, 13, -16)));
        assertNull(readDisk(withInt(disk, 13, 8192)));
        byte[] net = encode(snapshot);
        int payload = payloadOffset(net);
        // The network body has the same layout, starting at payloadOffset, but refuses format 4; a
        // buffer one byte short must also give null.
        assertNull(decode(withInt(net, payload, 0x12345678)));
        assertNull(decode(withByte(net, payload + 4, 4)));
        assertNull(decode(withInt(net, payload + 13, -16)));
        assertNull(decode(withInt(net, payload + 13, 8192)));
        assertNull(decode(Arrays.copyOf(net, net.length - 1)));
    }

    @Test
    void sectionIndexPastTheCountIsSkippedAndTheRestStillReads() throws IOException {
        JMChunkSnapshot snapshot = JMChunkSnapshot.fromLevelChunk(sampleChunk());
        byte[] disk = bytes(snapshot::writeBinary);
        byte[] net = encode(snapshot);
        // The first section's index byte follows the 17-byte header and the section count.
        for (JMChunkSnapshot read : new JMChunkSnapshot[] {readDisk(withByte(disk, 18, 200)), decode(withByte(net, payloadOffset(net) + 18, 200))}) {
            // Index 200 is past the 16 sections, so the first section written, the bottom one, is
            // dropped and its wool reads as air. Section 1, the biomes, the heights and the light
            // still parse, so the skipped section's bytes must still be consumed.
            assertSame(AIR, read.getBlockState(5, 4, 6));
            assertSame(STONE, read.getBlockState(0, 20, 0));
            assertSame(Biomes.field_76769_d, read.getBiomeHolder(3, 0, 2));
            assertEquals(45, read.getHeight(5, 6));
            assertEquals(11, read.getBlockLight(0).func_76582_a(5, 4, 6));
        }
    }

    @Test
    void biomeBlocksOfAnyLengthKeepTheStreamAligned() throws IOException {
        // The biome block is an int count followed by that many ints. Entries past 256 must be
        // read and dropped, and missing ones left as plains, so the heights and light after them
        // stay aligned. With 100 entries, column index 3 is desert and index 255 stays plains;
        // only 300 reaches 255.
        for (int length : new int[] {0, 100, 300}) {
            JMChunkSnapshot snapshot = readDisk(bytes(out -> {
                header(out, 4, 0, 256);
                out.writeByte(0);
                out.writeInt(length);
                for (int i = 0; i < length; ++i) {
                    out.writeInt(2);
                }
                // Heights flag 1 and 256 shorts, then one light section: count 1, index 3 and a
                // nibble array's bytes.
                out.writeByte(1);
                for (int i = 0; i < 256; ++i) {
                    out.writeShort(70);
                }
                out.writeByte(1);
                out.writeByte(3);
                out.write(new NibbleArray().func_177481_a());
            }));
            assertSame(length > 0 ? Biomes.field_76769_d : Biomes.field_76772_c, snapshot.getBiomeHolder(3, 0, 0));
            assertSame(length > 255 ? Biomes.field_76769_d : Biomes.field_76772_c, snapshot.getBiomeHolder(15, 0, 15));
            assertEquals(70, snapshot.getHeight(15, 15));
            assertNotNull(snapshot.getBlockLight(3));
        }
    }

    @Test
    void readBinaryReadsFormat3BiomesAsUnsignedBytes() throws IOException {
        // Format 3 stores one biome byte per column. The value 129 is written as a byte and must
        // read back as id 129, not -127, while index 35 (x 3, z 2) holds desert's 2.
        JMChunkSnapshot snapshot = readDisk(bytes(out -> {
            header(out, 3, 0, 256);
            out.writeByte(0);
            out.writeInt(256);
            for (int i = 0; i < 256; ++i) {
                out.writeByte(i == 35 ? 2 : 129);
            }
            out.writeByte(1);
            for (int i = 0; i < 256; ++i) {
                out.writeShort(70);
            }
            out.writeByte(0);
        }));
        assertSame(Biomes.field_76769_d, snapshot.getBiomeHolder(3, 0, 2));
        assertSame(BIOME_129, snapshot.getBiomeHolder(0, 0, 0));
        assertEquals(70, snapshot.getHeight(3, 2));
    }

    @Test
    void fromMinecraftNbtRulesForLevelPopulationPaletteBiomesAndHeights() {
        // A tag without Level gives null, and so does a level whose TerrainPopulated is false.
        assertNull(JMChunkSnapshot.fromMinecraftNbt(WORLD, POS, new NBTTagCompound()));
        NBTTagCompound unpopulated = levelTag(legacySection());
        unpopulated.func_74757_a("TerrainPopulated", false);
        assertNull(readNbt(unpopulated));

        // Palette index = Blocks byte << 4 | Data nibble; 0x10 is past the three-entry palette.
        NBTTagCompound paletted = legacySection();
        byte[] blocks = new byte[4096];
        // In local y 0: (0, 0) gets index 0 << 4 | 1 = 1, which holds stone's 1 << 4; (1, 0) gets
        // index 2, red wool; (2, 0) gets index 1 << 4 | 0.
        blocks[2] = 1;
        NibbleArray data = new NibbleArray();
        data.func_76581_a(0, 0, 0, 1);
        data.func_76581_a(1, 0, 0, 2);
        paletted.func_74773_a("Blocks", blocks);
        paletted.func_74773_a("Data", data.func_177481_a());
        paletted.func_74783_a("Palette", new int[] {0, 1 << 4, 35 << 4 | 14});
        NBTTagCompound level = levelTag(paletted);
        byte[] biomes = new byte[256];
        // The byte -127 is biome 129 once it is read unsigned.
        Arrays.fill(biomes, (byte) -127);
        level.func_74773_a("Biomes", biomes);
        // Ten entries are too few, so the heights come from the sections instead.
        level.func_74783_a("HeightMap", new int[10]);
        JMChunkSnapshot snapshot = readNbt(level);
        assertSame(STONE, snapshot.getBlockState(0, 16, 0));
        assertSame(RED_WOOL, snapshot.getBlockState(1, 16, 0));
        assertSame(AIR, snapshot.getBlockState(2, 16, 0));
        assertSame(BIOME_129, snapshot.getBiomeHolder(7, 0, 7));
        // A HeightMap shorter than 256 is scanned from the sections: one above the top block.
        assertEquals(17, snapshot.getHeight(1, 0));
        // Column (5, 5) holds only palette entry 0, which is air, so its height is the bottom, 0.
        assertEquals(0, snapshot.getHeight(5, 5));
    }

    @Test
    void boundsBelowZeroSurviveDiskAndNetworkWithEntriesAcrossLongs() throws IOException {
        String[] colors = {"white", "orange", "magenta", "light_blue", "yellow"};
        JMChunkSnapshot snapshot = readDisk(bytes(out -> {
            header(out, 4, -64, 320);
            out.writeByte(1);
            // Bounds -64..320 give 384 / 16 = 24 sections, and index 2 starts at -64 + 2 * 16 =
            // -32, so this section spans y -32..-17.
            out.writeByte(2);
            out.writeInt(colors.length);
            for (String color : colors) {
                out.writeUTF("minecraft:wool");
                out.writeByte(1);
                out.writeUTF("color");
                out.writeUTF(color);
            }
            for (int i = 0; i < 4096; ++i) {
                // Each cell's palette index is (x + z) % 5: (1, 3) gives 4, yellow, and (15, 3)
                // gives 18 % 5 = 3, light blue.
                out.writeShort(((i & 15) + (i >> 4 & 15)) % colors.length);
            }
            out.writeInt(0);
            out.writeByte(1);
            for (int i = 0; i < 256; ++i) {
                // Column i gets height i - 64, so column 0 is -64 and column 255, (15, 15), is
                // 191; heights below zero must survive both forms.
                out.writeShort(i - 64);
            }
            out.writeByte(0);
        }));
        assertEquals(24, snapshot.getSectionCount());
        assertSame(wool(4), snapshot.getBlockState(1, -32, 3));
        assertSame(wool(3), snapshot.getBlockState(15, -17, 3));
        assertEquals(-64, snapshot.getHeight(0, 0));
        assertEquals(191, snapshot.getHeight(15, 15));
        // Five palette entries pack at 3 bits and heights at 9, so some entries span two longs.
        assertSameContent(snapshot, decode(encode(snapshot)));
    }
}
