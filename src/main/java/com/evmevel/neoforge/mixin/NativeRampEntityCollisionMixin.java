/*
 * Post-processes EntityGetter.getEntityCollisions. On a Level, vanilla's list goes first to
 * NativeRampRiders, which returns it with recent ramp supports for the entity. That result is then
 * passed, with the query box, to NativeTurntableCollisions.append.
 */
package com.evmevel.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.evmevel.neoforge.ramp.NativeRampRiders;
import com.evmevel.neoforge.turntable.NativeTurntableCollisions;

import java.util.List;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.EntityGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/** Adds recent ramp supports and turntable shapes to a level's entity collisions. */
@Mixin(EntityGetter.class)
public interface NativeRampEntityCollisionMixin {
    /**
     * require = 1 makes startup fail if getEntityCollisions cannot be matched, instead of silently
     * losing the extra shapes.
     */
    @ModifyReturnValue(
            method = "getEntityCollisions",
            at = @At("RETURN"), require = 1)
    private List<VoxelShape> evmevel$recentSupport(
            List<VoxelShape> original, Entity entity, AABB query) {
        // EntityGetter has implementations other than Level, and any of those gets vanilla's list
        // unchanged.
        if (this instanceof Level level) {
            List<VoxelShape> withSupports = NativeRampRiders.recentEntityCollisions(
                    level, entity, original);
            // Turntable shapes are appended after the ramp step, so they are added to a list that
            // already includes the supports.
            return NativeTurntableCollisions.append(level, query, withSupports);
        }
        return original;
    }
}
