/*
 * Stand-in for the host's BlockStateContainer (Minecraft 1.12, which cannot be had here): the
 * 4096 block states of one section, all air at first, cell (x, y, z) at y << 8 | z << 4 | x.
 */
package net.minecraft.world.chunk;

import java.util.Arrays;

import javax.annotation.Nullable;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;

public class BlockStateContainer {
    private final IBlockState[] states = new IBlockState[4096];

    public BlockStateContainer() {
        Arrays.fill(this.states, Blocks.field_150350_a.func_176223_P());
    }

    public IBlockState get(int x, int y, int z) {
        return this.states[y << 8 | z << 4 | x];
    }

    public void set(int x, int y, int z, IBlockState state) {
        this.states[y << 8 | z << 4 | x] = state;
    }

    /**
     * Fills the section from the pre-palette save layout: cell i's block id is its Add nibble
     * (0 without an Add array) above its Blocks byte, and its state the one registered under
     * blockId << 4 | its Data nibble; an id with no state gives air.
     */
    public void func_186019_a(byte[] blocks, NibbleArray data, @Nullable NibbleArray add) {
        for (int i = 0; i < 4096; ++i) {
            int x = i & 15;
            int y = i >> 8 & 15;
            int z = i >> 4 & 15;
            int blockId = (add == null ? 0 : add.func_76582_a(x, y, z)) << 8 | blocks[i] & 255;
            IBlockState state = Block.field_176229_d.func_148745_a(blockId << 4 | data.func_76582_a(x, y, z));
            this.set(x, y, z, state == null ? Blocks.field_150350_a.func_176223_P() : state);
        }
    }
}
