// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

public class ChunkStorage implements AutoCloseable {
    /**
     * Kept in memory, while Minecraft's storage writes region files on disk.
     */
    private final IOWorker worker = new IOWorker();
    public CompletableFuture<Optional<CompoundTag>> read(ChunkPos pos) { return worker.loadAsync(pos); }
    public CompletableFuture<Void> write(ChunkPos pos, CompoundTag tag) { return worker.store(pos, tag); }
    public void flushWorker() { worker.synchronize(true).join(); }
    protected IOWorker worker() { return worker; }
    @Override public void close() throws java.io.IOException { worker.close(); }
}
