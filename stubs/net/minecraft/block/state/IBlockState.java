/*
 * Stand-in for the host's IBlockState (Minecraft 1.12, which cannot be had here): one state of a
 * block, knowing its block, its meta (0..15) and its property values.
 */
package net.minecraft.block.state;

import java.util.Map;

import net.minecraft.block.Block;

public class IBlockState {
    private final Block block;
    private final int meta;
    private final Map<String, String> properties;

    public IBlockState(Block block, int meta, Map<String, String> properties) {
        this.block = block;
        this.meta = meta;
        this.properties = properties;
    }

    public Block func_177230_c() {
        return this.block;
    }

    public int getMeta() {
        return this.meta;
    }

    /** Property name to value; empty for a block without properties. */
    public Map<String, String> getProperties() {
        return this.properties;
    }

    @Override
    public String toString() {
        return this.block.getName() + (this.properties.isEmpty() ? "" : this.properties.toString());
    }
}
