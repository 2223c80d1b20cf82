/*
 * Accessor that returns the ServerLevel's PersistentEntitySectionManager, which tracks the level's
 * entities and their chunk storage. Callers get the live manager itself, as the field is returned
 * directly.
 */
package com.evmevel.neoforge.mixin;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.entity.PersistentEntitySectionManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Provides read-only access to the existing persistent entity manager. */
@Mixin(ServerLevel.class)
public interface NativeRampEntityLevelAccess {
    @Accessor("entityManager")
    PersistentEntitySectionManager<Entity> evmevel$rampActorManager();
}
