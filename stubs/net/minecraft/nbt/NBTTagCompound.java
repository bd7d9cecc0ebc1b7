/*
 * Stand-in for the host's NBTTagCompound (Minecraft 1.12, which cannot be had here): named, typed
 * tags. A value's type is the host's tag type id: 1 byte, 7 byte[], 8 string, 9 list, 10 compound,
 * 11 int[]. A getter for a missing key, or a key of another type, gives an empty or zero value.
 */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public class NBTTagCompound {
    private final Map<String, Object> tags = new LinkedHashMap<String, Object>();

    private static int typeOf(Object value) {
        if (value instanceof Byte) return 1;
        if (value instanceof byte[]) return 7;
        if (value instanceof String) return 8;
        if (value instanceof NBTTagList) return 9;
        if (value instanceof NBTTagCompound) return 10;
        if (value instanceof int[]) return 11;
        return 0;
    }

    @SuppressWarnings("unchecked")
    private <T> T get(String key, int type, T missing) {
        return this.func_150297_b(key, type) ? (T) this.tags.get(key) : missing;
    }

    public boolean func_150297_b(String key, int type) {
        return this.tags.containsKey(key) && typeOf(this.tags.get(key)) == type;
    }

    public boolean func_74764_b(String key) {
        return this.tags.containsKey(key);
    }

    public Set<String> func_150296_c() {
        return this.tags.keySet();
    }

    public NBTTagCompound func_74775_l(String key) {
        return this.get(key, 10, new NBTTagCompound());
    }

    /** The list under key if its elements are of the given type; lists here hold compounds. */
    public NBTTagList func_150295_c(String key, int type) {
        return type == 10 ? this.get(key, 9, new NBTTagList()) : new NBTTagList();
    }

    public byte func_74771_c(String key) {
        return this.get(key, 1, (byte) 0);
    }

    public boolean func_74767_n(String key) {
        return this.func_74771_c(key) != 0;
    }

    public byte[] func_74770_j(String key) {
        return this.get(key, 7, new byte[0]);
    }

    public int[] func_74759_k(String key) {
        return this.get(key, 11, new int[0]);
    }

    public String func_74779_i(String key) {
        return this.get(key, 8, "");
    }

    public void func_74778_a(String key, String value) {
        this.tags.put(key, value);
    }

    public void func_74782_a(String key, NBTTagCompound tag) {
        this.tags.put(key, tag);
    }

    public void func_74782_a(String key, NBTTagList tag) {
        this.tags.put(key, tag);
    }

    public void func_74774_a(String key, byte value) {
        this.tags.put(key, value);
    }

    public void func_74757_a(String key, boolean value) {
        this.func_74774_a(key, (byte) (value ? 1 : 0));
    }

    public void func_74773_a(String key, byte[] value) {
        this.tags.put(key, value);
    }

    public void func_74783_a(String key, int[] value) {
        this.tags.put(key, value);
    }
}
