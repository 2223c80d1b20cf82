// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The chunks of one level; every chunk of the in-memory world counts as loaded. */
public class ChunkSource implements AutoCloseable {
    protected final Level level;
    public ChunkSource(Level level) { this.level = level; }
    protected ChunkSource() { this(null); }
    public Level getLevel() { return level; }
    public LevelChunk getChunkNow(int x, int z) { return level == null ? null : level.getChunk(x, z); }
    public LevelChunk getChunk(int x, int z, boolean load) { return getChunkNow(x, z); }
    public ChunkAccess getChunk(int x, int z, ChunkStatus status, boolean load) { return getChunkNow(x, z); }
    /**
     * Any position counts as present once a level is set, while Minecraft checks that the chunk is
     * loaded.
     */
    public boolean hasChunk(int x, int z) { return level != null; }
    public int getLoadedChunksCount() { return level == null ? 0 : level.loadedChunks().size(); }
    public String gatherStats() { return "chunks: " + getLoadedChunksCount(); }
    @Override public void close() {}
}
