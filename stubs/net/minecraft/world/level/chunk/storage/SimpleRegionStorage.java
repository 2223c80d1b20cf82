// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Chunk tags by position, kept through an IOWorker. */
public class SimpleRegionStorage implements AutoCloseable {
    /**
     * Kept in memory, while Minecraft's version uses region files and upgrades old data.
     */
    private final IOWorker worker = new IOWorker();
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return worker.loadAsync(pos); }
    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) { return worker.store(pos, tag); }
    public CompletableFuture<Void> synchronize(boolean flush) { return worker.synchronize(flush); }
    @Override public void close() throws java.io.IOException { worker.close(); }
}
