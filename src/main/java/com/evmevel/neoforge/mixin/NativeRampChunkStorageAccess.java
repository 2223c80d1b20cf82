/*
 * Accessor that hands mod code the IOWorker a ChunkStorage already owns, so the mod can use the
 * same worker as vanilla's chunk storage instead of a separate one.
 */
package com.evmevel.neoforge.mixin;

import net.minecraft.world.level.chunk.storage.ChunkStorage;
import net.minecraft.world.level.chunk.storage.IOWorker;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the chunk storage's existing IOWorker. */
@Mixin(ChunkStorage.class)
public interface NativeRampChunkStorageAccess {
    @Accessor("worker")
    IOWorker evmevel$rampWorker();
}
