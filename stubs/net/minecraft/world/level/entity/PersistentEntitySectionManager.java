// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.entity;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.Consumer;
import java.util.function.LongFunction;
import net.minecraft.world.level.ChunkPos;

/** The entities of a level by chunk section, saved to and loaded from its permanent storage chunk by chunk. */
public class PersistentEntitySectionManager<T> implements AutoCloseable {
    /** Where a chunk's entities stand: never asked for, being loaded, or loaded. */
    enum ChunkLoadStatus { FRESH, PENDING, LOADED }

    private final EntityPersistentStorage<T> permanentStorage;
    private final EntitySectionStorage<T> sectionStorage;
    private final Long2ObjectMap<ChunkLoadStatus> chunkLoadStatuses = new Long2ObjectOpenHashMap<>();
    private final Queue<ChunkEntities<T>> loadingInbox = new ConcurrentLinkedQueue<>();

    public PersistentEntitySectionManager(EntityPersistentStorage<T> storage) { this(storage, chunk -> List.of()); }
    /** inChunk: the entities the level keeps in a chunk (by packed chunk position). */
    public PersistentEntitySectionManager(EntityPersistentStorage<T> storage, LongFunction<List<T>> inChunk) {
        permanentStorage = storage;
        sectionStorage = new EntitySectionStorage<>(inChunk);
    }
    public void saveAll() { permanentStorage.flush(true); }
    /** Entities of every chunk live in their level in this host, so they count as loaded. */
    public boolean areEntitiesLoaded(long chunk) { return true; }

    /** Writes the chunk's entities to the permanent storage and hands each to the consumer; false while its load is pending. */
    private boolean storeChunkSections(long chunk, Consumer<T> consumer) {
        if (chunkLoadStatuses.get(chunk) == ChunkLoadStatus.PENDING) return false;
        // Takes every entity without Minecraft's filter to those that should be saved, and never
        // asks for a load of a fresh chunk before saving, as Minecraft does.
        List<T> entities = sectionStorage.getExistingSectionsInChunk(chunk).flatMap(EntitySection::getEntities).toList();
        permanentStorage.storeEntities(new ChunkEntities<>(new ChunkPos(chunk), entities));
        entities.forEach(consumer);
        return true;
    }

    /** Asks the permanent storage for the chunk's entities; they arrive in the loading inbox. */
    private void requestChunkLoad(long chunk) {
        chunkLoadStatuses.put(chunk, ChunkLoadStatus.PENDING);
        permanentStorage.loadEntities(new ChunkPos(chunk)).thenAccept(loadingInbox::add);
    }

    /** Takes the loaded chunks out of the inbox: their chunks count as loaded. */
    private void processPendingLoads() {
        // Only marks the chunk loaded; Minecraft also adds the loaded entities to the level.
        for (ChunkEntities<T> loaded; (loaded = loadingInbox.poll()) != null; ) chunkLoadStatuses.put(loaded.getPos().toLong(), ChunkLoadStatus.LOADED);
    }

    @Override public void close() throws Exception { saveAll(); permanentStorage.close(); }
}
