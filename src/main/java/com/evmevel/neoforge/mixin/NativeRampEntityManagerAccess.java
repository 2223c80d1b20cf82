/*
 * Gives mod code hooks into PersistentEntitySectionManager. It can store a chunk's entities on
 * demand and reach the manager's private loading state: the persistent storage, the per-chunk load
 * status map, the inbox of loaded chunk entities, and the section storage.
 */
package com.evmevel.neoforge.mixin;

import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

import java.util.Queue;
import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.ChunkEntities;
import net.minecraft.world.level.entity.EntityPersistentStorage;
import net.minecraft.world.level.entity.EntitySectionStorage;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes the entity manager's chunk store step and private load state. */
@Mixin(PersistentEntitySectionManager.class)
public interface NativeRampEntityManagerAccess {
    @Invoker("storeChunkSections")
    boolean evmevel$rampStoreChunk(
            long chunkPosition, Consumer<Entity> storedEntities);

    @Accessor("permanentStorage")
    EntityPersistentStorage<Entity> evmevel$rampActorStorage();

    /**
     * Exposed with a wildcard value type, so callers can check which chunk keys are tracked but
     * cannot name the status values.
     */
    @Accessor("chunkLoadStatuses")
    Long2ObjectMap<?> evmevel$rampActorLoads();

    /**
     * Chunk entity batches that finished loading and wait to be processed; this is the queue that
     * processPendingLoads drains.
     */
    @Accessor("loadingInbox")
    Queue<ChunkEntities<Entity>> evmevel$rampActorInbox();

    @Accessor("sectionStorage")
    EntitySectionStorage<Entity> evmevel$rampActorSections();
}
