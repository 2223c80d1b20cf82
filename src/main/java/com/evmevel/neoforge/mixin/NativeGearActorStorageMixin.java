/*
 * Mixin on EntityStorage that swaps the region-storage write call inside storeEntities for
 * NativeGearActorCheckpoint.write, handing over the same storage, chunk position and tag, so every
 * entity chunk save passes through one static entry point.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.gear.NativeGearActorCheckpoint;

import java.util.concurrent.CompletableFuture;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Redirect;

/** Sends each entity chunk record through the actor checkpoint's write, which captures it while a checkpoint stores. */
@Mixin(EntityStorage.class)
public abstract class NativeGearActorStorageMixin {
    /**
     * Both writes of a store (a record, or null to clear an empty chunk) go through; outside a
     * checkpoint the write reaches the region storage unchanged.
     */
    @Redirect(
            method = "storeEntities",
            at = @At(
                    value = "INVOKE", target = "Lnet/minecraft/world/level/chunk/storage/"
                    + "SimpleRegionStorage;write(Lnet/minecraft/world/level/ChunkPos;"
                    + "Lnet/minecraft/nbt/CompoundTag;)Ljava/util/concurrent/CompletableFuture;"))
    private CompletableFuture<Void> evmevel$checkpointWrite(
            SimpleRegionStorage storage, ChunkPos chunk, CompoundTag tag) {
        // The future returned here takes the place of the one storeEntities would get from the
        // storage, so anything it chains waits on the checkpoint's future instead.
        return NativeGearActorCheckpoint.write(storage, chunk, tag);
    }
}
