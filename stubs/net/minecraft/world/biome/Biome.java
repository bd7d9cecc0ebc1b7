/*
 * Stand-in for the host's Biome (Minecraft 1.12, which cannot be had here): a biome with an id in
 * a registry of biome ids.
 */
package net.minecraft.world.biome;

import java.util.HashMap;
import java.util.Map;

public class Biome {
    private static final Map<Integer, Biome> BY_ID = new HashMap<Integer, Biome>();
    private final int id;
    private final String name;

    public Biome(int id, String name) {
        this.id = id;
        this.name = name;
        BY_ID.put(id, this);
    }

    public static int func_185362_a(Biome biome) {
        return biome.id;
    }

    /** The biome registered under an id, or the fallback when none is. */
    public static Biome func_180276_a(int id, Biome fallback) {
        Biome biome = BY_ID.get(id);
        return biome == null ? fallback : biome;
    }

    @Override
    public String toString() {
        return this.name;
    }
}
