/*
 * Stand-in for the host's ChunkPos (Minecraft 1.12, which cannot be had here): a chunk's x and z.
 */
package net.minecraft.util.math;

public class ChunkPos {
    public final int field_77276_a;
    public final int field_77275_b;

    public ChunkPos(int x, int z) {
        this.field_77276_a = x;
        this.field_77275_b = z;
    }

    /** The first block x of the chunk. */
    public int func_180334_c() {
        return this.field_77276_a << 4;
    }

    /** The first block z of the chunk. */
    public int func_180333_d() {
        return this.field_77275_b << 4;
    }

    @Override
    public String toString() {
        return "[" + this.field_77276_a + ", " + this.field_77275_b + "]";
    }
}
