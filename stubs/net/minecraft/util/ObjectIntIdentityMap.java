/*
 * Stand-in for the host's ObjectIntIdentityMap (Minecraft 1.12, which cannot be had here): values
 * and int ids, looked up both ways, values by identity.
 */
package net.minecraft.util;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

import javax.annotation.Nullable;

public class ObjectIntIdentityMap<T> {
    private final IdentityHashMap<T, Integer> ids = new IdentityHashMap<T, Integer>();
    private final Map<Integer, T> values = new HashMap<Integer, T>();

    public void put(T value, int id) {
        this.ids.put(value, id);
        this.values.put(id, value);
    }

    /** The id of a value, -1 if absent. */
    public int func_148747_b(T value) {
        Integer id = this.ids.get(value);
        return id == null ? -1 : id;
    }

    /** The value for an id, null if absent. */
    @Nullable
    public T func_148745_a(int id) {
        return this.values.get(id);
    }
}
