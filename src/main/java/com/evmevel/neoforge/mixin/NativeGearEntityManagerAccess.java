/*
 * Mixin invoker interface that lets mod code call three private steps of
 * PersistentEntitySectionManager: storing a chunk's entity sections, requesting a chunk's entities
 * be loaded, and processing the queue of finished loads.
 */
package com.evmevel.neoforge.mixin;

import java.util.function.Consumer;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/** Exposes vanilla's chunk store, chunk load request and load inbox steps. */
@Mixin(PersistentEntitySectionManager.class)
public interface NativeGearEntityManagerAccess {
    @Invoker("storeChunkSections")
    boolean evmevel$gearStore(long chunkPosition, Consumer<Entity> entityConsumer);

    @Invoker("requestChunkLoad")
    void evmevel$gearLoad(long chunkPosition);

    @Invoker("processPendingLoads")
    void evmevel$gearInbox();
}
