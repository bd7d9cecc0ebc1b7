/*
 * Stand-in for the host's Block (Minecraft 1.12, which cannot be had here). A block has a name and
 * one state per value of its single property (meta = the value's index), or a single state with
 * meta 0. Each state is registered in field_176229_d under blockId << 4 | meta.
 */
package net.minecraft.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;
import net.minecraft.util.ObjectIntIdentityMap;

public class Block {
    public static final ObjectIntIdentityMap<IBlockState> field_176229_d = new ObjectIntIdentityMap<IBlockState>();
    private static final Map<String, Block> BY_NAME = new HashMap<String, Block>();

    static {
        // As the host's bootstrap does, loading Block registers every block of Blocks, so a
        // state-id or name lookup finds them before anything else has touched Blocks.
        Block air = Blocks.field_150350_a;
    }

    private final String name;
    private final List<IBlockState> states = new ArrayList<IBlockState>();

    public Block(int id, String name, @Nullable String property, String... values) {
        this.name = name;
        if (property == null) {
            this.states.add(new IBlockState(this, 0, Collections.<String, String>emptyMap()));
        } else {
            for (int meta = 0; meta < values.length; ++meta) {
                this.states.add(new IBlockState(this, meta, Collections.singletonMap(property, values[meta])));
            }
        }
        for (IBlockState state : this.states) {
            field_176229_d.put(state, id << 4 | state.getMeta());
        }
        BY_NAME.put(name, this);
    }

    /** The block registered under a name such as "minecraft:stone", or null. */
    @Nullable
    public static Block getBlockByName(String name) {
        return BY_NAME.get(name);
    }

    public String getName() {
        return this.name;
    }

    public List<IBlockState> getStates() {
        return this.states;
    }

    public IBlockState func_176223_P() {
        return this.states.get(0);
    }
}
