/*
 * The kind of map being drawn: an underground map, or another kind. vSlice is an underground
 * map's vertical slice (16 blocks high), null when it has none.
 */
package journeymap.client.model.map;

import javax.annotation.Nullable;

public class MapType {
    @Nullable
    public final Integer vSlice;
    private final boolean underground;

    public MapType(boolean underground, @Nullable Integer vSlice) {
        this.underground = underground;
        this.vSlice = vSlice;
    }

    public boolean isUnderground() {
        return this.underground;
    }
}
