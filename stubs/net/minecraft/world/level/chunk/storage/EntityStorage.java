// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.chunk.storage;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.SharedConstants;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityPersistentStorage;

/** A level's saved entities: one record per chunk ({Position, DataVersion, Entities}) in its region storage. */
public class EntityStorage implements EntityPersistentStorage<Entity> {
    private final SimpleRegionStorage simpleRegionStorage;
    /** Loaded records are read back through this mailbox, run on the server's thread. */
    private final ProcessorMailbox<Runnable> entityDeserializerQueue;
    /** Chunks whose record is known to hold no entity. */
    private final LongSet emptyChunks = new LongOpenHashSet();
    public EntityStorage(SimpleRegionStorage storage) { this(storage, Runnable::run); }
    public EntityStorage(SimpleRegionStorage storage, Executor mainThread) {
        simpleRegionStorage = storage;
        entityDeserializerQueue = ProcessorMailbox.create(mainThread, "entity-deserializer");
    }
    /**
     * Always gives no entities and ignores the stored record, while Minecraft reads the record
     * back and builds its entities.
     */
    @Override public CompletableFuture<ChunkEntities<Entity>> loadEntities(ChunkPos pos) { return CompletableFuture.completedFuture(new ChunkEntities<>(pos, List.of())); }
    /** Writes the chunk's record; an empty chunk clears its record once. */
    @Override public void storeEntities(ChunkEntities<Entity> entities) {
        ChunkPos pos = entities.getPos();
        if (entities.isEmpty()) {
            if (emptyChunks.add(pos.toLong())) simpleRegionStorage.write(pos, null);
            return;
        }
        ListTag saved = new ListTag();
        entities.getEntities().forEach(entity -> {
            CompoundTag tag = new CompoundTag();
            if (entity.save(tag)) saved.add(tag);
        });
        CompoundTag record = new CompoundTag();
        record.putInt("DataVersion", SharedConstants.getCurrentVersion().getDataVersion().version());
        record.putIntArray("Position", new int[] {pos.x, pos.z});
        record.put("Entities", saved);
        simpleRegionStorage.write(pos, record);
        emptyChunks.remove(pos.toLong());
    }
    @Override public void flush(boolean sync) { simpleRegionStorage.synchronize(sync).join(); }
    @Override public void close() throws java.io.IOException { simpleRegionStorage.close(); }
}
