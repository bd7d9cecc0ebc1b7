/*
 * Stand-in for the host's NibbleArray (Minecraft 1.12, which cannot be had here): 4096 4-bit
 * values in 2048 bytes. Cell (x, y, z) has index y << 8 | z << 4 | x; an even index is the low
 * nibble of byte index >> 1, an odd one its high nibble.
 */
package net.minecraft.world.chunk;

public class NibbleArray {
    private final byte[] data;

    public NibbleArray() {
        this(new byte[2048]);
    }

    public NibbleArray(byte[] data) {
        if (data.length != 2048) {
            throw new IllegalArgumentException("NibbleArray needs 2048 bytes, got " + data.length);
        }
        this.data = data;
    }

    public int func_76582_a(int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return this.data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void func_76581_a(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x;
        int shift = (index & 1) << 2;
        this.data[index >> 1] = (byte) (this.data[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }

    public byte[] func_177481_a() {
        return this.data;
    }
}
