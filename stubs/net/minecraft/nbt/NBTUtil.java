/*
 * Stand-in for the host's NBTUtil (Minecraft 1.12, which cannot be had here): a block state to and
 * from a tag of its block's Name and its Properties.
 */
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.block.Block;
import net.minecraft.block.state.IBlockState;
import net.minecraft.init.Blocks;

public class NBTUtil {
    public static NBTTagCompound func_190009_a(NBTTagCompound tag, IBlockState state) {
        tag.func_74778_a("Name", state.func_177230_c().getName());
        if (!state.getProperties().isEmpty()) {
            NBTTagCompound properties = new NBTTagCompound();
            for (Map.Entry<String, String> property : state.getProperties().entrySet()) {
                properties.func_74778_a(property.getKey(), property.getValue());
            }
            tag.func_74782_a("Properties", properties);
        }
        return tag;
    }

    /**
     * The state of the named block whose properties match the tag's, a property the tag lacks
     * taking the default state's value. An unknown name gives air, an unknown value the block's
     * default state.
     */
    public static IBlockState func_190008_d(NBTTagCompound tag) {
        Block block = Block.getBlockByName(tag.func_74779_i("Name"));
        if (block == null) {
            return Blocks.field_150350_a.func_176223_P();
        }
        NBTTagCompound properties = tag.func_74775_l("Properties");
        Map<String, String> wanted = new HashMap<String, String>(block.func_176223_P().getProperties());
        for (Map.Entry<String, String> property : wanted.entrySet()) {
            if (properties.func_150297_b(property.getKey(), 8)) {
                property.setValue(properties.func_74779_i(property.getKey()));
            }
        }
        for (IBlockState state : block.getStates()) {
            if (state.getProperties().equals(wanted)) {
                return state;
            }
        }
        return block.func_176223_P();
    }
}
