// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;

/** Keeps stored chunk tags in memory; every operation completes at once. */
public class IOWorker implements AutoCloseable {
    /**
     * Kept in a map and done at once, while Minecraft's IOWorker writes region files on a
     * background thread.
     */
    private final Map<ChunkPos, CompoundTag> stored = new HashMap<>();
    public CompletableFuture<Void> store(ChunkPos pos, CompoundTag tag) { if (tag == null) stored.remove(pos); else stored.put(pos, tag.copy()); return CompletableFuture.completedFuture(null); }
    public CompletableFuture<Optional<CompoundTag>> loadAsync(ChunkPos pos) { CompoundTag t = stored.get(pos); return CompletableFuture.completedFuture(Optional.ofNullable(t == null ? null : t.copy())); }
    public CompletableFuture<Void> synchronize(boolean flush) { return CompletableFuture.completedFuture(null); }
    @Override public void close() throws java.io.IOException {}
}
