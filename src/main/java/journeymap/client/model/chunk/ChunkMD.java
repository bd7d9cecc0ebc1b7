/*
 * The mod's holder of one chunk: the loaded Chunk and the snapshot cached for it, either of which
 * may be absent.
 */
package journeymap.client.model.chunk;

import javax.annotation.Nullable;

import journeymap.common.chunk.JMChunkSnapshot;

import net.minecraft.world.chunk.Chunk;

public class ChunkMD {
    @Nullable
    private final Chunk chunk;
    @Nullable
    private final JMChunkSnapshot snapshot;

    public ChunkMD(@Nullable Chunk chunk, @Nullable JMChunkSnapshot snapshot) {
        this.chunk = chunk;
        this.snapshot = snapshot;
    }

    @Nullable
    public JMChunkSnapshot getSnapshot() {
        return this.snapshot;
    }

    public boolean hasLevelChunk() {
        return this.chunk != null;
    }

    @Nullable
    public Chunk getChunk() {
        return this.chunk;
    }
}
