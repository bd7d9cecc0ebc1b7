/*
 * Stand-in for the host's ExtendedBlockStorage (Minecraft 1.12, which cannot be had here): one
 * 16-high section of a chunk at world Y yBase, its block states and block light, and a count of
 * its non-air cells.
 */
package net.minecraft.world.chunk.storage;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.world.chunk.BlockStateContainer;
import net.minecraft.world.chunk.NibbleArray;

public class ExtendedBlockStorage {
    private final int yBase;
    private final BlockStateContainer data = new BlockStateContainer();
    private final NibbleArray blockLight = new NibbleArray();
    private int blockCount;

    /** skylight is taken as the host takes it; sky light is not kept here, as nothing reads it. */
    public ExtendedBlockStorage(int yBase, boolean skylight) {
        this.yBase = yBase;
    }

    private static boolean isAir(IBlockState state) {
        return state.func_177230_c() == Blocks.field_150350_a;
    }

    public IBlockState func_177485_a(int x, int y, int z) {
        return this.data.get(x, y, z);
    }

    public void func_177484_a(int x, int y, int z, IBlockState state) {
        if (!isAir(this.data.get(x, y, z))) {
            --this.blockCount;
        }
        if (!isAir(state)) {
            ++this.blockCount;
        }
        this.data.set(x, y, z, state);
    }

    public boolean func_76663_a() {
        return this.blockCount == 0;
    }

    /** Counts the non-air cells again. */
    public void func_76672_e() {
        this.blockCount = 0;
        for (int y = 0; y < 16; ++y) {
            for (int z = 0; z < 16; ++z) {
                for (int x = 0; x < 16; ++x) {
                    if (!isAir(this.data.get(x, y, z))) {
                        ++this.blockCount;
                    }
                }
            }
        }
    }

    public int func_76662_d() {
        return this.yBase;
    }

    public NibbleArray func_76661_k() {
        return this.blockLight;
    }

    public BlockStateContainer func_186049_g() {
        return this.data;
    }
}
