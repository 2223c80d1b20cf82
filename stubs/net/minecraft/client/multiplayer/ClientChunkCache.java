// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.status.ChunkStatus;

/** The client level's chunks: every chunk it has is a full LevelChunk. */
public class ClientChunkCache extends ChunkSource {
    public ClientChunkCache(ClientLevel level) {
        super(level);
    }

    @Override
    public LevelChunk getChunk(int x, int z, ChunkStatus status, boolean load) {
        return getChunkNow(x, z);
    }
}
