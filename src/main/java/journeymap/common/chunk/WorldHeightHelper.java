/*
 * A world's build bounds: minY inclusive, maxY exclusive. In this host version a world runs from
 * 0 up to its build height.
 */
package journeymap.common.chunk;

import net.minecraft.world.World;

public class WorldHeightHelper {
    public static int minY(World world) {
        return 0;
    }

    public static int maxY(World world) {
        return world.func_72800_K();
    }
}
