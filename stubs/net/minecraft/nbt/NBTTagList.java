/*
 * Stand-in for the host's NBTTagList (Minecraft 1.12, which cannot be had here): a list of
 * compound tags.
 */
package net.minecraft.nbt;

import java.util.ArrayList;
import java.util.List;

public class NBTTagList {
    private final List<NBTTagCompound> tags = new ArrayList<NBTTagCompound>();

    public int func_74745_c() {
        return this.tags.size();
    }

    /** The compound at i, or an empty one past the end. */
    public NBTTagCompound func_150305_b(int i) {
        return i >= 0 && i < this.tags.size() ? this.tags.get(i) : new NBTTagCompound();
    }

    public void func_74742_a(NBTTagCompound tag) {
        this.tags.add(tag);
    }
}
