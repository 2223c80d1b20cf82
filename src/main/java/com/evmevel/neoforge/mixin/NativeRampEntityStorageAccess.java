/*
 * Accessor on EntityStorage that exposes its region storage, the mailbox running entity
 * deserialization tasks, and the set of chunk positions known to hold no entities. The mailbox
 * pairs with NativeEntityDeserializerAccess to reach its dispatcher or poll one task.
 */
package com.evmevel.neoforge.mixin;

import it.unimi.dsi.fastutil.longs.LongSet;

import net.minecraft.util.thread.ProcessorMailbox;
import net.minecraft.world.level.chunk.storage.EntityStorage;
import net.minecraft.world.level.chunk.storage.SimpleRegionStorage;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the entity storage's region storage, deserializer queue and empty-chunk cache. */
@Mixin(EntityStorage.class)
public interface NativeRampEntityStorageAccess {
    @Accessor("simpleRegionStorage")
    SimpleRegionStorage evmevel$rampActorRegions();

    @Accessor("entityDeserializerQueue")
    ProcessorMailbox<Runnable> evmevel$entityDeserializerQueue();

    @Accessor("emptyChunks")
    LongSet evmevel$rampActorEmptyChunks();
}
