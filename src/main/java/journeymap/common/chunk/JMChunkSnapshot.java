/*
 * Captures one chunk column into a holder that can be read without the live world: its block
 * states, per-section block light, a 16x16 heightmap and 16x16 biome ids. A snapshot comes from a
 * loaded Chunk, from a ChunkMD's cached snapshot, or from chunk NBT. It can be written in two
 * ways: a disk format (writeBinary/readBinary, formats 3 and 4) that stores palettes as names and
 * raw short indexes, or a network format (encode/decode around
 * writeNetworkBinary/readNetworkBinary, format 6) that uses registry ids, VarInts and bit-packed
 * longs. Each reader must consume exactly what its writer produced, in the same order: header,
 * sections, biomes, heightmap, block light. Lookups map world Y through minSectionY into the
 * sections array and fall back to a default block state or minBuildHeight when data is missing.
 */
package journeymap.common.chunk;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Set;

import javax.annotation.Nullable;

import journeymap.client.model.chunk.ChunkMD;
import journeymap.client.model.map.MapType;
import journeymap.common.Journeymap;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.client.multiplayer.WorldClient;
import net.minecraft.init.Biomes;
import net.minecraft.init.Blocks;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.nbt.NBTTagList;
import net.minecraft.nbt.NBTUtil;
import net.minecraft.network.PacketBuffer;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.ChunkPos;
import net.minecraft.util.math.MathHelper;
import net.minecraft.world.World;
import net.minecraft.world.biome.Biome;
import net.minecraft.world.biome.BiomeProvider;
import net.minecraft.world.chunk.Chunk;
import net.minecraft.world.chunk.NibbleArray;
import net.minecraft.world.chunk.storage.ExtendedBlockStorage;

import org.apache.logging.log4j.Logger;

/**
 * Instances are built only through the private constructor, from the static factories and readers.
 * The fields are final, but the arrays are not copied: getSections hands out the snapshot's own
 * array.
 */
public class JMChunkSnapshot {
    /**
     * First int of both binary formats; readers reject any stream that does not start with it.
     */
    private static final int BINARY_MAGIC = 1246577491;
    /**
     * Disk format version. writeBinary writes this, and readBinary accepts
     * MIN_BINARY_FORMAT_VERSION through this. Format 3 differs only in storing each biome as
     * one unsigned byte.
     */
    private static final byte BINARY_FORMAT_VERSION = 4;
    private static final byte MIN_BINARY_FORMAT_VERSION = 3;
    /**
     * Network format version; writeNetworkBinary writes it and readNetworkBinary rejects any
     * other value.
     */
    private static final byte NETWORK_FORMAT_VERSION = 6;
    /**
     * Tag type ids passed to func_150297_b and func_150295_c in the NBT reading code.
     */
    private static final int NBT_BYTE_ARRAY = 7;
    private static final int NBT_COMPOUND = 10;
    private static final int NBT_INT_ARRAY = 11;
    private static final int SECTION_COUNT = 16;
    private static final int WORLD_MIN_SECTION = 0;
    private static final int WORLD_MIN_HEIGHT = 0;
    private static final int WORLD_MAX_HEIGHT = 256;
    // Logger shared by every parse and serialization failure message in this class.
    private static final Logger LOGGER = Journeymap.getLogger();
    private final ChunkPos chunkPos;
    /**
     * Indexed by sectionY - minSectionY. A null slot means no block data for that section, and
     * getBlockState reports the default state there.
     */
    private final ExtendedBlockStorage[] sections;
    private final int minSectionY;
    /**
     * minBuildHeight is inclusive and maxBuildHeight exclusive: the underground height scan treats
     * maxBuildHeight - 1 as the top block. Their difference shifted right by 4 sets the section
     * count.
     */
    private final int minBuildHeight;
    private final int maxBuildHeight;
    @Nullable
    private final int[] heightmap;
    @Nullable
    private final int[] biomes;
    @Nullable
    private final NibbleArray[] blockLights;

    private JMChunkSnapshot(ChunkPos chunkPos, ExtendedBlockStorage[] sections, int minSectionY, int minBuildHeight, int maxBuildHeight, @Nullable int[] heightmap, @Nullable int[] biomes, @Nullable NibbleArray[] blockLights) {
        this.chunkPos = chunkPos;
        this.sections = sections;
        this.minSectionY = minSectionY;
        this.minBuildHeight = minBuildHeight;
        this.maxBuildHeight = maxBuildHeight;
        this.heightmap = heightmap;
        this.biomes = biomes;
        this.blockLights = blockLights;
    }

    /**
     * Builds a snapshot from a loaded chunk. It stores the chunk's own ExtendedBlockStorage
     * objects by reference, so later changes to them show through here. Sections are placed by
     * their own Y rather than their position in the chunk's array, and any that fall outside the
     * world bounds are dropped.
     */
    public static JMChunkSnapshot fromLevelChunk(Chunk chunk) {
        ChunkPos chunkPos = chunk.func_76632_l();
        World world = chunk.func_177412_p();
        int minBuildHeight = WorldHeightHelper.minY(world);
        int maxBuildHeight = WorldHeightHelper.maxY(world);
        int minSectionY = minBuildHeight >> 4;
        int sectionCount = sectionCountFromBounds(minBuildHeight, maxBuildHeight);
        ExtendedBlockStorage[] srcSections = chunk.func_76587_i();
        ExtendedBlockStorage[] sections = new ExtendedBlockStorage[sectionCount];
        NibbleArray[] blockLights = new NibbleArray[sectionCount];
        for (ExtendedBlockStorage section : srcSections) {
            // Null entries and entries identical to Chunk.field_186036_a are skipped and leave
            // their slot null.
            if (section != null && section != Chunk.field_186036_a) {
                // The value from func_76662_d is shifted right by 4 to get the section Y: with
                // minSectionY 0, a value of 64 gives section 4 and index 4.
                int index = sectionArrayIndex(section.func_76662_d() >> 4, minSectionY);
                if (index >= 0 && index < sections.length) {
                    sections[index] = section;
                    blockLights[index] = section.func_76661_k();
                }
            }
        }
        int[] biomes = captureBiomes(chunk);
        int[] heightmap = new int[256];
        int[] chunkHeightMap = chunk.func_177445_q();
        // Uses the chunk's own height array when it has at least 256 entries; otherwise asks
        // func_76611_b for each column, filling in the same x + z * 16 order.
        if (chunkHeightMap != null && chunkHeightMap.length >= 256) {
            System.arraycopy(chunkHeightMap, 0, heightmap, 0, 256);
        } else {
            for (int z = 0; z < 16; ++z) {
                for (int x = 0; x < 16; ++x) {
                    heightmap[x + z * 16] = chunk.func_76611_b(x, z);
                }
            }
        }
        return new JMChunkSnapshot(chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmap, biomes, blockLights);
    }

    /**
     * Prefers the snapshot cached on the ChunkMD; otherwise builds one from its level chunk. Any
     * Throwable during the build, errors included, yields null, so callers must treat null as no
     * data rather than as a failure to report.
     */
    @Nullable
    public static JMChunkSnapshot fromChunkMD(ChunkMD chunkMd) {
        if (chunkMd == null) {
            return null;
        }
        JMChunkSnapshot snapshot = chunkMd.getSnapshot();
        if (snapshot != null) {
            return snapshot;
        }
        if (!chunkMd.hasLevelChunk()) {
            return null;
        }
        try {
            return fromLevelChunk(chunkMd.getChunk());
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Parses a saved chunk tag into a snapshot using the level's height bounds. Returns null when
     * there is no Level compound, when TerrainPopulated is present and false, or when an exception
     * escapes. A tag without TerrainPopulated is still read. A single bad section is logged and
     * left out instead of failing the chunk.
     */
    @Nullable
    public static JMChunkSnapshot fromMinecraftNbt(WorldClient level, ChunkPos chunkPos, NBTTagCompound chunkTag) {
        try {
            if (!chunkTag.func_150297_b("Level", NBT_COMPOUND)) {
                return null;
            }
            NBTTagCompound levelTag = chunkTag.func_74775_l("Level");
            if (levelTag.func_74764_b("TerrainPopulated") && !levelTag.func_74767_n("TerrainPopulated")) {
                return null;
            }
            int minBuildHeight = WorldHeightHelper.minY(level);
            int maxBuildHeight = WorldHeightHelper.maxY(level);
            int minSectionY = minBuildHeight >> 4;
            ExtendedBlockStorage[] sections = new ExtendedBlockStorage[sectionCountFromBounds(minBuildHeight, maxBuildHeight)];
            NibbleArray[] blockLights = null;
            int[] biomes = readMinecraftBiomes(levelTag);
            NBTTagList sectionsList = levelTag.func_150295_c("Sections", NBT_COMPOUND);
            for (int i = 0; i < sectionsList.func_74745_c(); ++i) {
                NBTTagCompound sectionTag = sectionsList.func_150305_b(i);
                // Y is read as a signed byte. Sections outside the world bounds are skipped before
                // any parsing, which also leaves their BlockLight unread.
                int sectionY = sectionTag.func_74771_c("Y");
                int sectionIndex = sectionY - minSectionY;
                if (sectionIndex < 0 || sectionIndex >= sections.length) {
                    continue;
                }
                try {
                    // Two encodings are handled: Blocks plus an int Palette goes through
                    // readPalettedSection, and Blocks alone, with Data and an optional Add nibble
                    // array, goes to func_186019_a. A tag with neither still stores an empty
                    // section built at base Y sectionY << 4.
                    ExtendedBlockStorage section = new ExtendedBlockStorage(sectionY << 4, false);
                    if (sectionTag.func_150297_b("Blocks", NBT_BYTE_ARRAY) && sectionTag.func_150297_b("Palette", NBT_INT_ARRAY)) {
                        readPalettedSection(section, sectionTag);
                    } else if (sectionTag.func_150297_b("Blocks", NBT_BYTE_ARRAY)) {
                        byte[] blocks = sectionTag.func_74770_j("Blocks");
                        NibbleArray data = new NibbleArray(sectionTag.func_74770_j("Data"));
                        NibbleArray add = sectionTag.func_150297_b("Add", NBT_BYTE_ARRAY) ? new NibbleArray(sectionTag.func_74770_j("Add")) : null;
                        section.func_186049_g().func_186019_a(blocks, data, add);
                        section.func_76672_e();
                    }
                    sections[sectionIndex] = section;
                } catch (Exception e) {
                    // A section that fails to parse is logged and its slot stays null, yet its
                    // BlockLight is still read below.
                    LOGGER.warn("JMChunkSnapshot: error parsing section {} for chunk {}: {}", sectionY, chunkPos, e.getMessage());
                }
                if (!sectionTag.func_150297_b("BlockLight", NBT_BYTE_ARRAY)) continue;
                // The light array is created only when the first section with BlockLight appears,
                // so chunks with none keep blockLights null.
                if (blockLights == null) {
                    blockLights = new NibbleArray[sections.length];
                }
                blockLights[sectionIndex] = new NibbleArray(sectionTag.func_74770_j("BlockLight"));
            }
            // Runs after the section loop because the scan fallback needs the parsed sections.
            int[] heightmap = readMinecraftHeightmap(levelTag, sections, minSectionY, minBuildHeight);
            return new JMChunkSnapshot(chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmap, biomes, blockLights);
        } catch (Exception e) {
            LOGGER.error("JMChunkSnapshot: error reading Minecraft chunk NBT for {}: {}", chunkPos, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Rebuilds a section from a custom palette. Each of the 4096 cells combines its Blocks byte
     * (high 8 bits) with its Data nibble (low 4 bits) into a palette index, so up to 4096 entries
     * can be addressed. Cells are in Y-Z-X order: index 0x123 gives x = 3, z = 2, y = 1. A Blocks
     * byte 0x05 with nibble 3 gives palette index 0x53 = 83. Indexes past the palette, and ids for
     * which Block.field_176229_d.func_148745_a returns null, become the air state.
     */
    private static void readPalettedSection(ExtendedBlockStorage section, NBTTagCompound sectionTag) {
        int[] palette = sectionTag.func_74759_k("Palette");
        byte[] blocks = sectionTag.func_74770_j("Blocks");
        NibbleArray data = new NibbleArray(sectionTag.func_74770_j("Data"));
        IBlockState air = Blocks.field_150350_a.func_176223_P();
        for (int index = 0; index < 4096; ++index) {
            int x = index & 0xF;
            int y = index >> 8 & 0xF;
            int z = index >> 4 & 0xF;
            int paletteIndex = (blocks[index] & 0xFF) << 4 | data.func_76582_a(x, y, z);
            IBlockState state = paletteIndex < palette.length ? Block.field_176229_d.func_148745_a(palette[paletteIndex]) : null;
            section.func_177484_a(x, y, z, state == null ? air : state);
        }
        section.func_76672_e();
    }

    /**
     * Subtraction binds tighter than the shift, so this is (max - min) >> 4: bounds 0..256 give 16
     * and -64..320 give 24. A negative range gives a negative count, which the binary readers
     * reject.
     */
    static int sectionCountFromBounds(int minBuildHeight, int maxBuildHeight) {
        return maxBuildHeight - minBuildHeight >> 4;
    }

    /**
     * Maps a section Y to its slot: with minSectionY -4, section Y 0 lands at index 4. Callers
     * check the result against the array length.
     */
    static int sectionArrayIndex(int sectionY, int minSectionY) {
        return sectionY - minSectionY;
    }

    /**
     * Keeps the stored HeightMap only if it has at least 256 ints, trimming any extras; otherwise
     * derives heights from the parsed sections.
     */
    private static int[] readMinecraftHeightmap(NBTTagCompound levelTag, ExtendedBlockStorage[] sections, int minSectionY, int minBuildHeight) {
        if (levelTag.func_150297_b("HeightMap", NBT_INT_ARRAY)) {
            int[] stored = levelTag.func_74759_k("HeightMap");
            if (stored.length >= 256) {
                return Arrays.copyOf(stored, 256);
            }
        }
        return scanHeightmap(sections, minSectionY, minBuildHeight);
    }

    /**
     * For each column, walks the sections from the top down, skipping null slots and those for
     * which func_76663_a is true, and within a section from local Y 15 to 0. The first block isAir
     * rejects gives a height one above it: in section index 4 with minSectionY 0, a block at local
     * Y 3 yields 64 + 3 + 1 = 68. A column with no such block reports minBuildHeight.
     */
    private static int[] scanHeightmap(ExtendedBlockStorage[] sections, int minSectionY, int minBuildHeight) {
        int[] heights = new int[256];
        for (int z = 0; z < 16; ++z) {
            for (int x = 0; x < 16; ++x) {
                int result = minBuildHeight;
                sectionLoop: for (int si = sections.length - 1; si >= 0; --si) {
                    ExtendedBlockStorage sec = sections[si];
                    if (sec == null || sec.func_76663_a()) continue;
                    // Parsed as (si + minSectionY) << 4, the lowest world Y of the section.
                    int baseY = si + minSectionY << 4;
                    for (int by = 15; by >= 0; --by) {
                        if (isAir(sec.func_177485_a(x, by, z))) continue;
                        result = baseY + by + 1;
                        // The labeled break leaves both the local-Y and section loops as soon as
                        // the column's top block is found.
                        break sectionLoop;
                    }
                }
                heights[x + z * 16] = result;
            }
        }
        return heights;
    }

    /**
     * Samples one biome per column at y = 0 through func_177411_a with the world's provider and
     * stores its id at (z << 4) | x. For example, x = 3 and z = 2 lands at 35, the same slot the
     * heightmap uses.
     */
    private static int[] captureBiomes(Chunk chunk) {
        int[] biomes = new int[256];
        BiomeProvider provider = chunk.func_177412_p().func_72959_q();
        int baseX = chunk.func_76632_l().func_180334_c();
        int baseZ = chunk.func_76632_l().func_180333_d();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int z = 0; z < 16; ++z) {
            for (int x = 0; x < 16; ++x) {
                pos.func_181079_c(baseX + x, 0, baseZ + z);
                biomes[z << 4 | x] = Biome.func_185362_a(chunk.func_177411_a(pos, provider));
            }
        }
        return biomes;
    }

    /**
     * Prefers an int Biomes array, then a byte array whose values are widened as unsigned, so a
     * stored -127 becomes 129. Arrays shorter than 256 fall through to the default fill, and
     * entries past 256 are dropped.
     */
    private static int[] readMinecraftBiomes(NBTTagCompound levelTag) {
        if (levelTag.func_150297_b("Biomes", NBT_INT_ARRAY)) {
            int[] stored = levelTag.func_74759_k("Biomes");
            if (stored.length >= 256) {
                return Arrays.copyOf(stored, 256);
            }
        }
        if (levelTag.func_150297_b("Biomes", NBT_BYTE_ARRAY)) {
            byte[] stored = levelTag.func_74770_j("Biomes");
            if (stored.length >= 256) {
                int[] widened = new int[256];
                for (int i = 0; i < 256; ++i) {
                    widened[i] = stored[i] & 0xFF;
                }
                return widened;
            }
        }
        return defaultBiomes();
    }

    /**
     * Always writes a length and that many ints. A null array is replaced by the default fill, so
     * readers never meet a missing biome block.
     */
    private static void writeBiomeData(DataOutput out, @Nullable int[] biomes) throws IOException {
        int[] biomeData = biomes != null ? biomes : defaultBiomes();
        out.writeInt(biomeData.length);
        for (int id : biomeData) {
            out.writeInt(id);
        }
    }

    /**
     * Reads every entry the length announces, even past 256, so the stream stays aligned for the
     * heightmap flag that follows, but keeps only the first 256. With length 100, slots 0..99 are
     * filled and the other 156 keep the default id; with 300, the last 44 ints are read and
     * discarded. A length of zero or less returns the default fill and reads nothing more.
     */
    private static int[] readBiomeInts(DataInput in) throws IOException {
        int length = in.readInt();
        if (length <= 0) {
            return defaultBiomes();
        }
        int[] normalized = defaultBiomes();
        int copy = Math.min(length, 256);
        for (int i = 0; i < length; ++i) {
            int id = in.readInt();
            if (i >= copy) continue;
            normalized[i] = id;
        }
        return normalized;
    }

    /**
     * Format 3 counterpart of readBiomeInts with the same length and trimming rules, but each
     * entry is a single byte read as unsigned, so ids stay within 0..255.
     */
    private static int[] readBiomeBytesLegacy(DataInput in) throws IOException {
        int length = in.readInt();
        if (length <= 0) {
            return defaultBiomes();
        }
        int[] normalized = defaultBiomes();
        int copy = Math.min(length, 256);
        for (int i = 0; i < length; ++i) {
            int id = in.readByte() & 0xFF;
            if (i >= copy) continue;
            normalized[i] = id;
        }
        return normalized;
    }

    /**
     * Returns a new array on every call, filled with the id of Biomes.field_76772_c, so callers
     * may write into it.
     */
    private static int[] defaultBiomes() {
        int[] biomeData = new int[256];
        Arrays.fill(biomeData, Biome.func_185362_a(Biomes.field_76772_c));
        return biomeData;
    }

    /**
     * Writes chunk X and Z as plain ints, then the format-6 body as a length-prefixed blob. The
     * body is first built in a separate byte stream so its length is known before any of it
     * reaches the packet buffer; decode reads the prefix back with func_150792_a. Exceptions are
     * logged here, not thrown to the caller.
     */
    public void encode(PacketBuffer buf) {
        try {
            buf.writeInt(this.chunkPos.field_77276_a);
            buf.writeInt(this.chunkPos.field_77275_b);
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            try (DataOutputStream dataOut = new DataOutputStream(byteStream)) {
                this.writeNetworkBinary(dataOut);
            }
            byte[] payload = byteStream.toByteArray();
            buf.func_150787_b(payload.length);
            buf.writeBytes(payload);
        } catch (Exception e) {
            LOGGER.error("JMChunkSnapshot.encode: error serializing {}: {}", this.chunkPos, e.getMessage(), e);
        }
    }

    @Nullable
    public static JMChunkSnapshot decode(PacketBuffer buf, World level) {
        // Declared outside the try so the error log can name the chunk; it stays null if reading
        // the coordinates fails.
        ChunkPos chunkPos = null;
        try {
            chunkPos = new ChunkPos(buf.readInt(), buf.readInt());
            int payloadLength = buf.func_150792_a();
            // Rejects a negative length, or one larger than what remains in the buffer, before
            // allocating the payload array.
            if (payloadLength < 0 || buf.readableBytes() < payloadLength) {
                LOGGER.warn("JMChunkSnapshot.decode: invalid payload length {} for {}", payloadLength, chunkPos);
                return null;
            }
            byte[] payload = new byte[payloadLength];
            buf.readBytes(payload);
            try (DataInputStream dataIn = new DataInputStream(new ByteArrayInputStream(payload))) {
                return readNetworkBinary(dataIn, level, chunkPos);
            }
        } catch (Exception e) {
            LOGGER.error("JMChunkSnapshot.decode: error deserializing {}: {}", chunkPos, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Network layout, in order: magic, format byte 6, minSectionY, min and max build height, then
     * a section count byte followed by an index byte and packed palette body per stored section.
     * After that come the biome block, a heightmap flag with packed heights, and a light count
     * byte followed by an index byte and raw nibble bytes per layer. readNetworkBinary consumes
     * the same fields in this order.
     */
    private void writeNetworkBinary(DataOutput out) throws IOException {
        out.writeInt(BINARY_MAGIC);
        out.writeByte(NETWORK_FORMAT_VERSION);
        out.writeInt(this.minSectionY);
        out.writeInt(this.minBuildHeight);
        out.writeInt(this.maxBuildHeight);
        int worldHeight = this.maxBuildHeight - this.minBuildHeight;
        // heightBits is not written. readNetworkBinary recomputes it from the same two bounds, so
        // the packed heights only unpack correctly because both sides derive it the same way.
        int heightBits = Math.max(0, MathHelper.func_151241_e(worldHeight + 1));
        // Counted with the same null/func_76663_a filter as the write loop below, so the count
        // always equals the number of sections written. It goes out as one byte, which the reader
        // masks to 0..255.
        int nonEmpty = 0;
        for (ExtendedBlockStorage section : this.sections) {
            if (section == null || section.func_76663_a()) continue;
            ++nonEmpty;
        }
        out.writeByte(nonEmpty);
        for (int i = 0; i < this.sections.length; ++i) {
            ExtendedBlockStorage section = this.sections[i];
            if (section == null || section.func_76663_a()) continue;
            out.writeByte(i);
            writeSectionBlockStatesToNetwork(out, section);
        }
        writeBiomeData(out, this.biomes);
        if (this.heightmap != null) {
            out.writeByte(1);
            // Heights are written as offsets above minBuildHeight so they are non-negative and fit
            // in heightBits bits.
            writePackedOffsets(out, this.heightmap, this.minBuildHeight, heightBits);
        } else {
            out.writeByte(0);
        }
        int lightCount = 0;
        if (this.blockLights != null) {
            for (NibbleArray layer : this.blockLights) {
                if (layer == null) continue;
                ++lightCount;
            }
        }
        out.writeByte(lightCount);
        if (lightCount > 0 && this.blockLights != null) {
            for (int i = 0; i < this.blockLights.length; ++i) {
                NibbleArray layer = this.blockLights[i];
                if (layer == null) continue;
                out.writeByte(i);
                // Written raw; the reader always takes exactly 2048 bytes per layer.
                out.write(layer.func_177481_a());
            }
        }
    }

    /**
     * Mirrors writeNetworkBinary field by field. Returns null with a log line on a wrong magic, a
     * format other than 6, a negative height range, more than 256 sections, or any exception. The
     * level parameter is not consulted.
     */
    @Nullable
    private static JMChunkSnapshot readNetworkBinary(DataInput in, World level, ChunkPos chunkPos) {
        try {
            int magic = in.readInt();
            if (magic != BINARY_MAGIC) {
                LOGGER.warn("JMChunkSnapshot.readNetworkBinary: bad magic 0x{} for {}", Integer.toHexString(magic), chunkPos);
                return null;
            }
            byte format = in.readByte();
            if (format != NETWORK_FORMAT_VERSION) {
                LOGGER.warn("JMChunkSnapshot.readNetworkBinary: unsupported format {} for {}", format, chunkPos);
                return null;
            }
            int minSectionY = in.readInt();
            int minBuildHeight = in.readInt();
            int maxBuildHeight = in.readInt();
            int worldHeight = maxBuildHeight - minBuildHeight;
            int heightBits = Math.max(0, MathHelper.func_151241_e(worldHeight + 1));
            int sectionCount = sectionCountFromBounds(minBuildHeight, maxBuildHeight);
            // Checked before the sections array is allocated, so a malformed header cannot produce
            // a negative or oversized array.
            if (worldHeight < 0 || sectionCount < 0 || sectionCount > 256) {
                LOGGER.warn("JMChunkSnapshot.readNetworkBinary: invalid height bounds {}..{} for {}", minBuildHeight, maxBuildHeight, chunkPos);
                return null;
            }
            ExtendedBlockStorage[] sections = new ExtendedBlockStorage[sectionCount];
            int nonEmpty = in.readByte() & 0xFF;
            for (int s = 0; s < nonEmpty; ++s) {
                int sectionIndex = in.readByte() & 0xFF;
                // A section index past the array is consumed through
                // skipSectionBlockStatesFromNetwork rather than dropped, keeping the following
                // fields in step.
                if (sectionIndex >= sectionCount) {
                    skipSectionBlockStatesFromNetwork(in);
                    continue;
                }
                // An exception inside one section is logged and leaves that slot null; the loop
                // then moves on to the next index byte.
                try {
                    sections[sectionIndex] = readSectionBlockStatesFromNetwork(in, minSectionY + sectionIndex);
                } catch (Exception e) {
                    LOGGER.warn("JMChunkSnapshot.readNetworkBinary: error reading section {} for {}: {}", sectionIndex, chunkPos, e.getMessage());
                }
            }
            int[] biomes = readBiomeInts(in);
            int[] heightmap = null;
            int hasHeightmap = in.readByte() & 0xFF;
            if (hasHeightmap != 0) {
                // Unpacks 256 offsets with the recomputed heightBits and adds minBuildHeight back.
                heightmap = readPackedOffsets(in, 256, minBuildHeight, heightBits);
            }
            NibbleArray[] blockLights = null;
            int lightCount = in.readByte() & 0xFF;
            if (lightCount > 0) {
                blockLights = new NibbleArray[sectionCount];
            }
            for (int i = 0; i < lightCount; ++i) {
                int sectionIndex = in.readByte() & 0xFF;
                // All 2048 bytes are read even when the slot is out of range and the layer is
                // discarded, so later data stays aligned.
                byte[] lightBytes = new byte[2048];
                in.readFully(lightBytes);
                if (blockLights == null || sectionIndex >= sectionCount) continue;
                blockLights[sectionIndex] = new NibbleArray(lightBytes);
            }
            return new JMChunkSnapshot(chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmap, biomes, blockLights);
        } catch (Exception e) {
            LOGGER.error("JMChunkSnapshot.readNetworkBinary: error deserializing {}: {}", chunkPos, e.getMessage(), e);
            return null;
        }
    }

    /**
     * Disk counterpart of writeNetworkBinary, written with format byte 4. Sections carry block
     * names and property strings instead of registry ids, indexes are 4096 raw shorts, and heights
     * are 256 absolute shorts instead of packed offsets. The section, biome, heightmap and light
     * fields come in the same order, and readBinary reads them in that order.
     */
    public void writeBinary(DataOutput out) throws IOException {
        out.writeInt(BINARY_MAGIC);
        out.writeByte(BINARY_FORMAT_VERSION);
        out.writeInt(this.minSectionY);
        out.writeInt(this.minBuildHeight);
        out.writeInt(this.maxBuildHeight);
        int nonEmpty = 0;
        for (ExtendedBlockStorage section : this.sections) {
            if (section == null || section.func_76663_a()) continue;
            ++nonEmpty;
        }
        out.writeByte(nonEmpty);
        for (int i = 0; i < this.sections.length; ++i) {
            ExtendedBlockStorage section = this.sections[i];
            if (section == null || section.func_76663_a()) continue;
            out.writeByte(i);
            writeSectionBlockStates(out, section);
        }
        writeBiomeData(out, this.biomes);
        if (this.heightmap != null) {
            out.writeByte(1);
            for (int h : this.heightmap) {
                // writeShort keeps the low 16 bits; readShort in readBinary sign-extends them, so
                // negative heights such as -64 round-trip.
                out.writeShort(h);
            }
        } else {
            out.writeByte(0);
        }
        int lightCount = 0;
        if (this.blockLights != null) {
            for (NibbleArray layer : this.blockLights) {
                if (layer == null) continue;
                ++lightCount;
            }
        }
        out.writeByte(lightCount);
        if (lightCount > 0 && this.blockLights != null) {
            for (int i = 0; i < this.blockLights.length; ++i) {
                NibbleArray layer = this.blockLights[i];
                if (layer == null) continue;
                out.writeByte(i);
                out.write(layer.func_177481_a());
            }
        }
    }

    /**
     * Accepts formats 3 and 4, which differ only in the biome block: format 3 stores biomes as
     * bytes, widened here through readBiomeBytesLegacy. Returns null with a log line on a bad
     * magic, an unknown format, an out-of-range section count or any exception. The level
     * parameter is not used.
     */
    @Nullable
    public static JMChunkSnapshot readBinary(DataInput in, World level, ChunkPos chunkPos) {
        try {
            int magic = in.readInt();
            if (magic != BINARY_MAGIC) {
                LOGGER.warn("JMChunkSnapshot.readBinary: bad magic 0x{} for {}", Integer.toHexString(magic), chunkPos);
                return null;
            }
            byte format = in.readByte();
            if (format < MIN_BINARY_FORMAT_VERSION || format > BINARY_FORMAT_VERSION) {
                LOGGER.warn("JMChunkSnapshot.readBinary: unsupported format {} for {}", format, chunkPos);
                return null;
            }
            int minSectionY = in.readInt();
            int minBuildHeight = in.readInt();
            int maxBuildHeight = in.readInt();
            int sectionCount = sectionCountFromBounds(minBuildHeight, maxBuildHeight);
            if (sectionCount < 0 || sectionCount > 256) {
                LOGGER.warn("JMChunkSnapshot.readBinary: invalid height bounds {}..{} for {}", minBuildHeight, maxBuildHeight, chunkPos);
                return null;
            }
            ExtendedBlockStorage[] sections = new ExtendedBlockStorage[sectionCount];
            int nonEmpty = in.readByte() & 0xFF;
            for (int s = 0; s < nonEmpty; ++s) {
                int sectionIndex = in.readByte() & 0xFF;
                // Out-of-range section indexes are walked over with skipSectionBlockStates so the
                // stream stays aligned.
                if (sectionIndex >= sectionCount) {
                    skipSectionBlockStates(in);
                    continue;
                }
                try {
                    // Passes the section's world Y, minSectionY + sectionIndex: with minSectionY
                    // -4, index 2 becomes section Y -2, built at base Y -32.
                    sections[sectionIndex] = readSectionBlockStates(in, chunkPos, minSectionY + sectionIndex);
                } catch (Exception e) {
                    LOGGER.warn("JMChunkSnapshot.readBinary: error reading section {} for {}: {}", sectionIndex, chunkPos, e.getMessage());
                }
            }
            int[] biomes = format >= BINARY_FORMAT_VERSION ? readBiomeInts(in) : readBiomeBytesLegacy(in);
            int[] heightmap = null;
            int hasHeightmap = in.readByte() & 0xFF;
            if (hasHeightmap != 0) {
                heightmap = new int[256];
                for (int j = 0; j < 256; ++j) {
                    heightmap[j] = in.readShort();
                }
            }
            NibbleArray[] blockLights = null;
            int lightCount = in.readByte() & 0xFF;
            // The light array exists only if at least one layer follows. Each layer is still read
            // in full when its index is out of range.
            if (lightCount > 0) {
                blockLights = new NibbleArray[sectionCount];
            }
            for (int i = 0; i < lightCount; ++i) {
                int sectionIndex = in.readByte() & 0xFF;
                byte[] lightBytes = new byte[2048];
                in.readFully(lightBytes);
                if (blockLights == null || sectionIndex >= sectionCount) continue;
                blockLights[sectionIndex] = new NibbleArray(lightBytes);
            }
            return new JMChunkSnapshot(chunkPos, sections, minSectionY, minBuildHeight, maxBuildHeight, heightmap, biomes, blockLights);
        } catch (Exception e) {
            LOGGER.error("JMChunkSnapshot.readBinary: error deserializing {}: {}", chunkPos, e.getMessage(), e);
            return null;
        }
    }

    public ChunkPos getChunkPos() {
        return this.chunkPos;
    }

    public int getMinBuildHeight() {
        return this.minBuildHeight;
    }

    public int getMaxBuildHeight() {
        return this.maxBuildHeight;
    }

    public int getMinSectionY() {
        return this.minSectionY;
    }

    public int getSectionCount() {
        return this.sections.length;
    }

    public ExtendedBlockStorage[] getSections() {
        return this.sections;
    }

    /**
     * Finds the section by (y >> 4) - minSectionY and the cell by y & 0xF. With minSectionY -4 and
     * y = -1, -1 >> 4 is -1, giving index 3 and local Y 15. Out-of-bounds Y and null sections
     * return the default state of Blocks.field_150350_a. localX and localZ are passed on unchecked
     * and must be in 0..15.
     */
    public IBlockState getBlockState(int localX, int y, int localZ) {
        int sectionIndex = (y >> 4) - this.minSectionY;
        if (sectionIndex >= 0 && sectionIndex < this.sections.length && this.sections[sectionIndex] != null) {
            return this.sections[sectionIndex].func_177485_a(localX, y & 0xF, localZ);
        }
        return Blocks.field_150350_a.func_176223_P();
    }

    public IBlockState getBlockState(BlockPos pos) {
        // Masks X and Z to 0..15 so world coordinates can be passed directly; Y is used as given.
        return this.getBlockState(pos.func_177958_n() & 0xF, pos.func_177956_o(), pos.func_177952_p() & 0xF);
    }

    /**
     * Looks up the column's stored id and ignores y, because biomes are kept per column. The id is
     * passed to Biome.func_180276_a with Biomes.field_76772_c as the second argument. Coordinates
     * are masked, so any int is accepted.
     */
    @Nullable
    public Biome getBiomeHolder(int localX, int y, int localZ) {
        if (this.biomes == null) {
            return null;
        }
        int biomeId = this.biomes[(localZ & 0xF) << 4 | localX & 0xF];
        return Biome.func_180276_a(biomeId, Biomes.field_76772_c);
    }

    @Nullable
    public Biome getBiomeHolder(BlockPos pos) {
        return this.getBiomeHolder(pos.func_177958_n() & 0xF, pos.func_177956_o(), pos.func_177952_p() & 0xF);
    }

    /**
     * Returns the stored column height, or minBuildHeight when no heightmap was loaded. Indexes
     * are not masked, so localX and localZ must be in 0..15.
     */
    public int getHeight(int localX, int localZ) {
        if (this.heightmap == null) {
            return this.minBuildHeight;
        }
        return this.heightmap[localX + localZ * 16];
    }

    public int getHeight(BlockPos pos) {
        return this.getHeight(pos.func_177958_n() & 0xF, pos.func_177952_p() & 0xF);
    }

    /**
     * For an underground map type with a vSlice, this scans the snapshot's blocks instead of the
     * heightmap. The scan starts at ((vSlice + 1) << 4) - 1, clamped into
     * minBuildHeight..maxBuildHeight - 1, so vSlice 3 starts at 63. Moving down, it returns the
     * first non-air Y whose block above is air, or the world top. This yields a floor beneath
     * solid ceiling, and the block's own Y, whereas scanHeightmap stores one above. If nothing
     * qualifies, sliceMaxY is returned.
     */
    public int getHeight(BlockPos pos, @Nullable MapType mapType) {
        int localX = pos.func_177958_n() & 0xF;
        int localZ = pos.func_177952_p() & 0xF;
        if (mapType != null && mapType.isUnderground() && mapType.vSlice != null) {
            int sliceMaxY = MathHelper.func_76125_a((mapType.vSlice + 1 << 4) - 1, this.minBuildHeight, this.maxBuildHeight - 1);
            for (int y = sliceMaxY; y >= this.minBuildHeight; --y) {
                IBlockState state = this.getBlockState(localX, y, localZ);
                if (isAir(state) || y < this.maxBuildHeight - 1 && !isAir(this.getBlockState(localX, y + 1, localZ))) continue;
                return y;
            }
            return sliceMaxY;
        }
        return this.getHeight(pos);
    }

    public boolean hasHeight() {
        return this.heightmap != null;
    }

    /**
     * Returns true only when at least one layer exists; an allocated array whose slots are all
     * null counts as no light.
     */
    public boolean hasBlockLight() {
        if (this.blockLights == null) {
            return false;
        }
        for (NibbleArray layer : this.blockLights) {
            if (layer == null) continue;
            return true;
        }
        return false;
    }

    /**
     * Takes an index into the sections array, not a world section Y, so convert with
     * sectionArrayIndex first. Out-of-range indexes and absent layers give null.
     */
    @Nullable
    public NibbleArray getBlockLight(int sectionIndex) {
        if (this.blockLights == null || sectionIndex < 0 || sectionIndex >= this.blockLights.length) {
            return null;
        }
        return this.blockLights[sectionIndex];
    }

    /**
     * Also treats null as air, and compares only the block, so every state of
     * Blocks.field_150350_a counts.
     */
    private static boolean isAir(@Nullable IBlockState state) {
        return state == null || state.func_177230_c() == Blocks.field_150350_a;
    }

    /**
     * Builds a palette in first-seen order, keyed by state identity, and records each cell's
     * palette index in Y-Z-X order (y * 256 + z * 16 + x). Each entry is written as the Name
     * string from the tag func_190009_a fills, then a property count byte and key/value string
     * pairs. All 4096 indexes follow as shorts; a section holds at most 4096 distinct states, so
     * they fit.
     */
    private static void writeSectionBlockStates(DataOutput out, ExtendedBlockStorage section) throws IOException {
        ArrayList<IBlockState> palette = new ArrayList<IBlockState>();
        IdentityHashMap<IBlockState, Integer> paletteIndex = new IdentityHashMap<IBlockState, Integer>();
        short[] indices = new short[4096];
        for (int y = 0; y < 16; ++y) {
            for (int z = 0; z < 16; ++z) {
                for (int x = 0; x < 16; ++x) {
                    IBlockState bs = section.func_177485_a(x, y, z);
                    Integer idx = paletteIndex.get(bs);
                    if (idx == null) {
                        idx = palette.size();
                        palette.add(bs);
                        paletteIndex.put(bs, idx);
                    }
                    indices[y * 256 + z * 16 + x] = idx.shortValue();
                }
            }
        }
        out.writeInt(palette.size());
        for (IBlockState bs : palette) {
            NBTTagCompound stateTag = NBTUtil.func_190009_a(new NBTTagCompound(), bs);
            out.writeUTF(stateTag.func_74779_i("Name"));
            if (stateTag.func_150297_b("Properties", NBT_COMPOUND)) {
                NBTTagCompound props = stateTag.func_74775_l("Properties");
                Set<String> keys = props.func_150296_c();
                out.writeByte(keys.size());
                for (String key : keys) {
                    out.writeUTF(key);
                    out.writeUTF(props.func_74779_i(key));
                }
                // Entries with properties skip the zero count written below for entries without
                // them.
                continue;
            }
            out.writeByte(0);
        }
        for (short idx : indices) {
            out.writeShort(idx);
        }
    }

    /**
     * Uses the same palette and cell order as writeSectionBlockStates. Each entry is written as
     * its id from Block.field_176229_d.func_148747_b, clamped to at least 0, as a VarInt, and the
     * indexes are bit-packed at bitsPerEntry bits. A single-entry palette uses 0 bits, so no index
     * longs are written and the reader fills every cell with entry 0.
     */
    private static void writeSectionBlockStatesToNetwork(DataOutput out, ExtendedBlockStorage section) throws IOException {
        ArrayList<IBlockState> palette = new ArrayList<IBlockState>();
        IdentityHashMap<IBlockState, Integer> paletteIndex = new IdentityHashMap<IBlockState, Integer>();
        int[] indices = new int[4096];
        int dataIndex = 0;
        for (int y = 0; y < 16; ++y) {
            for (int z = 0; z < 16; ++z) {
                for (int x = 0; x < 16; ++x) {
                    IBlockState blockState = section.func_177485_a(x, y, z);
                    Integer paletteEntry = paletteIndex.get(blockState);
                    if (paletteEntry == null) {
                        paletteEntry = palette.size();
                        palette.add(blockState);
                        paletteIndex.put(blockState, paletteEntry);
                    }
                    indices[dataIndex++] = paletteEntry;
                }
            }
        }
        writeVarInt(out, palette.size());
        for (IBlockState blockState : palette) {
            int stateId = Block.field_176229_d.func_148747_b(blockState);
            writeVarInt(out, Math.max(0, stateId));
        }
        int bitsPerEntry = palette.size() <= 1 ? 0 : MathHelper.func_151241_e(palette.size());
        out.writeByte(bitsPerEntry);
        writePackedValues(out, indices, bitsPerEntry);
    }

    /**
     * Reads a palette of name-plus-properties entries and rebuilds each state from a tag. An entry
     * that throws is logged and replaced by the air state, so later indexes still line up. The
     * initial capacity is clamped to 1..4096 so a corrupt size cannot force a large allocation up
     * front. Indexes are read as unsigned shorts in the written Y-Z-X order, and any index past
     * the palette maps to the air state.
     */
    private static ExtendedBlockStorage readSectionBlockStates(DataInput in, ChunkPos pos, int sectionY) throws Exception {
        int paletteSize = in.readInt();
        ArrayList<IBlockState> palette = new ArrayList<IBlockState>(Math.max(1, Math.min(paletteSize, 4096)));
        for (int pi = 0; pi < paletteSize; ++pi) {
            NBTTagCompound stateTag = new NBTTagCompound();
            stateTag.func_74778_a("Name", in.readUTF());
            int numProps = in.readByte() & 0xFF;
            if (numProps > 0) {
                NBTTagCompound props = new NBTTagCompound();
                for (int j = 0; j < numProps; ++j) {
                    props.func_74778_a(in.readUTF(), in.readUTF());
                }
                stateTag.func_74782_a("Properties", props);
            }
            try {
                palette.add(NBTUtil.func_190008_d(stateTag));
            } catch (Exception e) {
                LOGGER.warn("JMChunkSnapshot.readBinary: unknown block state in palette at {}: {}", pos, e.getMessage());
                palette.add(Blocks.field_150350_a.func_176223_P());
            }
        }
        // Built at base Y sectionY << 4; for section -2 that is -32.
        ExtendedBlockStorage section = new ExtendedBlockStorage(sectionY << 4, false);
        for (int y = 0; y < 16; ++y) {
            for (int z = 0; z < 16; ++z) {
                for (int x = 0; x < 16; ++x) {
                    int idx = in.readShort() & 0xFFFF;
                    IBlockState bs = idx < palette.size() ? palette.get(idx) : Blocks.field_150350_a.func_176223_P();
                    section.func_177484_a(x, y, z, bs);
                }
            }
        }
        section.func_76672_e();
        return section;
    }

    /**
     * Reads VarInt registry ids. An id with no registry entry becomes the air state instead of
     * being dropped, so palette positions stay aligned with the packed indexes. The 4096 indexes
     * are unpacked at the stored bit width, and any index past the palette also maps to the air
     * state.
     */
    private static ExtendedBlockStorage readSectionBlockStatesFromNetwork(DataInput in, int sectionY) throws IOException {
        int paletteSize = readVarInt(in);
        ArrayList<IBlockState> palette = new ArrayList<IBlockState>(Math.max(1, Math.min(paletteSize, 4096)));
        for (int pi = 0; pi < paletteSize; ++pi) {
            int stateId = readVarInt(in);
            IBlockState blockState = Block.field_176229_d.func_148745_a(stateId);
            palette.add(blockState != null ? blockState : Blocks.field_150350_a.func_176223_P());
        }
        int bitsPerEntry = in.readByte() & 0xFF;
        int[] indices = readPackedValues(in, 4096, bitsPerEntry);
        ExtendedBlockStorage section = new ExtendedBlockStorage(sectionY << 4, false);
        int dataIndex = 0;
        for (int y = 0; y < 16; ++y) {
            for (int z = 0; z < 16; ++z) {
                for (int x = 0; x < 16; ++x) {
                    int paletteEntry = indices[dataIndex++];
                    IBlockState blockState = paletteEntry < palette.size() ? palette.get(paletteEntry) : Blocks.field_150350_a.func_176223_P();
                    section.func_177484_a(x, y, z, blockState);
                }
            }
        }
        section.func_76672_e();
        return section;
    }

    /**
     * Consumes exactly what writeSectionBlockStates produces for one section, without building
     * states: the palette strings, then 4096 shorts.
     */
    private static void skipSectionBlockStates(DataInput in) throws IOException {
        int paletteSize = in.readInt();
        for (int i = 0; i < paletteSize; ++i) {
            in.readUTF();
            int numProps = in.readByte() & 0xFF;
            for (int j = 0; j < numProps; ++j) {
                in.readUTF();
                in.readUTF();
            }
        }
        for (int i = 0; i < 4096; ++i) {
            in.readShort();
        }
    }

    /**
     * Consumes one network section: the VarInt palette, the width byte, and as many longs as
     * getPackedLongCount gives for 4096 entries at that width.
     */
    private static void skipSectionBlockStatesFromNetwork(DataInput in) throws IOException {
        int paletteSize = readVarInt(in);
        for (int pi = 0; pi < paletteSize; ++pi) {
            readVarInt(in);
        }
        int bitsPerEntry = in.readByte() & 0xFF;
        skipPackedValues(in, 4096, bitsPerEntry);
    }

    /**
     * Writes 7 bits per byte, lowest group first, with the high bit set on every byte but the
     * last, so 300 becomes 0xAC then 0x02. The unsigned shift makes a negative value finish after
     * five bytes instead of looping.
     */
    private static void writeVarInt(DataOutput out, int value) throws IOException {
        while ((value & 0xFFFFFF80) != 0) {
            out.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        out.writeByte(value);
    }

    /**
     * Reverses writeVarInt: 0xAC, 0x02 gives 44 | (2 << 7) = 300. The loop allows shifts 0, 7, 14,
     * 21 and 28, five bytes in all; if the fifth byte still has its high bit set, an IOException
     * is thrown.
     */
    private static int readVarInt(DataInput in) throws IOException {
        int value = 0;
        for (int position = 0; position < 32; position += 7) {
            byte currentByte = in.readByte();
            value |= (currentByte & 0x7F) << position;
            if ((currentByte & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("VarInt is too big");
    }

    /**
     * Writes every long packValues returns. Their count is fixed by getPackedLongCount, which is
     * how readers know how many longs to take.
     */
    private static void writePackedValues(DataOutput out, int[] values, int bitsPerEntry) throws IOException {
        long[] packed = packValues(values, bitsPerEntry);
        for (long value : packed) {
            out.writeLong(value);
        }
    }

    /**
     * Widths above 32 are refused because values come back as ints. Entry i starts at bit i *
     * bitsPerEntry: at 5 bits, entry 12 starts at bit 60, so its low 4 bits come from long 0
     * shifted right by 60 and its top bit from long 1 shifted left by 4. A width of 0 reads
     * nothing and returns all zeros.
     */
    private static int[] readPackedValues(DataInput in, int size, int bitsPerEntry) throws IOException {
        if (bitsPerEntry > 32) {
            throw new IOException("Invalid bits per entry: " + bitsPerEntry);
        }
        int[] values = new int[size];
        int packedLongCount = getPackedLongCount(size, bitsPerEntry);
        if (packedLongCount == 0) {
            return values;
        }
        long[] packed = new long[packedLongCount];
        for (int i = 0; i < packed.length; ++i) {
            packed[i] = in.readLong();
        }
        long mask = (1L << bitsPerEntry) - 1L;
        for (int i = 0; i < size; ++i) {
            int startBit = i * bitsPerEntry;
            int longIndex = startBit >>> 6;
            int bitOffset = startBit & 0x3F;
            long value = packed[longIndex] >>> bitOffset;
            if (bitOffset + bitsPerEntry > 64) {
                value |= packed[longIndex + 1] << 64 - bitOffset;
            }
            values[i] = (int)(value & mask);
        }
        return values;
    }

    /**
     * Reads and discards the same number of longs readPackedValues would consume.
     */
    private static void skipPackedValues(DataInput in, int size, int bitsPerEntry) throws IOException {
        for (int i = 0; i < getPackedLongCount(size, bitsPerEntry); ++i) {
            in.readLong();
        }
    }

    /**
     * Subtracts baseValue first so values below zero are not lost to the mask: with base -64, a
     * height of 70 is stored as 134.
     */
    private static void writePackedOffsets(DataOutput out, int[] values, int baseValue, int bitsPerEntry) throws IOException {
        int[] offsets = new int[values.length];
        for (int i = 0; i < values.length; ++i) {
            offsets[i] = values[i] - baseValue;
        }
        writePackedValues(out, offsets, bitsPerEntry);
    }

    /**
     * Inverse of writePackedOffsets: adds baseValue back, so 134 returns to 70.
     */
    private static int[] readPackedOffsets(DataInput in, int size, int baseValue, int bitsPerEntry) throws IOException {
        int[] offsets = readPackedValues(in, size, bitsPerEntry);
        for (int i = 0; i < offsets.length; ++i) {
            offsets[i] += baseValue;
        }
        return offsets;
    }

    /**
     * ORs each value, masked to bitsPerEntry bits, into a zeroed long array at bit i *
     * bitsPerEntry; any higher bits of the value are lost. An entry crossing a 64-bit boundary is
     * split in the way readPackedValues reassembles it. Width 0 returns an empty array.
     */
    private static long[] packValues(int[] values, int bitsPerEntry) {
        int packedLongCount = getPackedLongCount(values.length, bitsPerEntry);
        long[] packed = new long[packedLongCount];
        if (packedLongCount == 0) {
            return packed;
        }
        long mask = (1L << bitsPerEntry) - 1L;
        for (int i = 0; i < values.length; ++i) {
            long value = (long)values[i] & mask;
            int startBit = i * bitsPerEntry;
            int longIndex = startBit >>> 6;
            int bitOffset = startBit & 0x3F;
            packed[longIndex] |= value << bitOffset;
            if (bitOffset + bitsPerEntry <= 64) continue;
            // entry straddles two longs: spill the high bits into the next one
            packed[longIndex + 1] |= value >>> 64 - bitOffset;
        }
        return packed;
    }

    /**
     * Rounds size * bitsPerEntry up to whole longs: 4096 entries at 4 bits need 256 longs, and 256
     * heights at 9 bits need (2304 + 63) / 64 = 36. Zero or negative widths need none.
     */
    private static int getPackedLongCount(int size, int bitsPerEntry) {
        if (bitsPerEntry <= 0) {
            return 0;
        }
        return (size * bitsPerEntry + 64 - 1) / 64;
    }
}
