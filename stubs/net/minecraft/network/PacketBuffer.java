/*
 * Stand-in for the host's PacketBuffer (Minecraft 1.12, which cannot be had here): the host's
 * packet buffer, handing its work to a netty ByteBuf, with VarInts of 7 bits a byte, low group
 * first, the high bit set on all but the last, at most 5 bytes.
 */
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

public class PacketBuffer {
    private final ByteBuf buf;

    public PacketBuffer(ByteBuf buf) {
        this.buf = buf;
    }

    public void writeInt(int value) {
        this.buf.writeInt(value);
    }

    public void writeBytes(byte[] bytes) {
        this.buf.writeBytes(bytes);
    }

    public int readInt() {
        return this.buf.readInt();
    }

    public int readableBytes() {
        return this.buf.readableBytes();
    }

    public void readBytes(byte[] destination) {
        this.buf.readBytes(destination);
    }

    public void func_150787_b(int value) {
        while ((value & ~0x7F) != 0) {
            this.buf.writeByte(value & 0x7F | 0x80);
            value >>>= 7;
        }
        this.buf.writeByte(value);
    }

    public int func_150792_a() {
        int value = 0;
        for (int shift = 0; shift < 35; shift += 7) {
            byte current = this.buf.readByte();
            value |= (current & 0x7F) << shift;
            if ((current & 0x80) == 0) {
                return value;
            }
        }
        throw new IllegalStateException("VarInt is longer than 5 bytes");
    }
}
