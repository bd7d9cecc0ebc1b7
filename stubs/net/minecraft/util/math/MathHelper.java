/*
 * Stand-in for the host's MathHelper (Minecraft 1.12, which cannot be had here).
 */
package net.minecraft.util.math;

public class MathHelper {
    /** Bits needed for value: the smallest n with 2^n >= value, so 1 gives 0 and 257 gives 9. */
    public static int func_151241_e(int value) {
        return 32 - Integer.numberOfLeadingZeros(value - 1);
    }

    public static int func_76125_a(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }
}
