/*
 * Wraps a NativeEntityCheckpoint over a level's chunks and forwards loading, polling, actor lookup
 * by UUID and region writes to it.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.neoforge.transfer.NativeEntityCheckpoint;

import java.util.Collection;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

public final class NativeGearActorCheckpoint {
    private final NativeEntityCheckpoint checkpoint;

    NativeGearActorCheckpoint(
            ServerLevel level, Collection<ChunkPos> chunks, Runnable requireAuthority) {
        this.checkpoint = new NativeEntityCheckpoint(level, chunks, requireAuthority);
    }

    /**
     * Supplies an extra argument of 16 and a per-chunk tag validator to the checkpoint; the first
     * constructor uses the checkpoint's shorter form.
     */
    NativeGearActorCheckpoint(
            ServerLevel level,
            Collection<ChunkPos> chunks,
            Runnable requireAuthority,
            BiConsumer<ChunkPos, CompoundTag> validator) {
        this.checkpoint = new NativeEntityCheckpoint(
                level, chunks, requireAuthority, 16, validator);
    }

    public static CompletableFuture<Void> write(SimpleRegionStorage storage,
            ChunkPos chunk, CompoundTag tag) {
        return NativeEntityCheckpoint.write(storage, chunk, tag);
    }

    /**
     * Each accessor forwards directly to the shared checkpoint.
     */
    boolean loaded() { return checkpoint.loaded(); }
    Entity actor(UUID identity) { return checkpoint.actor(identity); }
    boolean poll() { return checkpoint.poll(); }
}
