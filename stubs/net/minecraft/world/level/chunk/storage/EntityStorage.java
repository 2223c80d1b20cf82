// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import java.util.List;
import java.util.concurrent.CompletableFuture;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityPersistentStorage;

public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final SimpleRegionStorage simpleRegionStorage;
    public EntityStorage(SimpleRegionStorage storage) { simpleRegionStorage = storage; }
    @Override public CompletableFuture<ChunkEntities<Entity>> loadEntities(ChunkPos pos) { return CompletableFuture.completedFuture(new ChunkEntities<>(pos, List.of())); }
    @Override public void storeEntities(ChunkEntities<Entity> entities) {}
    @Override public void flush(boolean sync) { simpleRegionStorage.synchronize(sync).join(); }
    @Override public void close() throws java.io.IOException { simpleRegionStorage.close(); }
}
