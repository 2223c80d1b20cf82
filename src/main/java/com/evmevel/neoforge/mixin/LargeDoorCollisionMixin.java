/*
 * Extends the shapes returned by CollisionGetter.getBlockCollisions with extra shapes from several
 * features. Each collaborator takes the iterable built so far and returns a new one. Vanilla
 * shapes pass through the segmented, large door, trapdoor, canopy, ramp rider, gear and display
 * arm stages in that order.
 */
package com.evmevel.neoforge.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.evmevel.neoforge.canopy.NativeCanopyTargets;
import com.evmevel.neoforge.door.NativeLargeDoorTargets;
import com.evmevel.neoforge.gear.NativeGearTargets;
import com.evmevel.neoforge.ramp.NativeRampRiders;
import com.evmevel.neoforge.screen.NativeDisplayArmTargets;
import com.evmevel.neoforge.segmented.NativeSegmentedCollisions;
import com.evmevel.neoforge.trapdoor.NativeTrapdoorTargets;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.CollisionGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

@Mixin(CollisionGetter.class)
public interface LargeDoorCollisionMixin {
    @ModifyReturnValue(method = "getBlockCollisions", at = @At("RETURN"), require = 1)
    private Iterable<VoxelShape> evmevel$largePanels(
        Iterable<VoxelShape> vanilla, Entity entity, AABB query) {
        // Only Level implementations get the extra stages; any other collision getter returns the
        // vanilla shapes.
        if (this instanceof Level level) {
            // Read the nesting from the inside out: segmented collisions wrap vanilla first and
            // gear targets wrap the result last. Only the ramp rider and gear stages receive the
            // entity.
            Iterable<VoxelShape> moved = NativeGearTargets.blockCollisions(
                level, entity, query, NativeRampRiders.recentCollisions(
                    level, entity, NativeCanopyTargets.blockCollisions(
                        level, query, NativeTrapdoorTargets.blockCollisions(
                            level, query, NativeLargeDoorTargets.blockCollisions(
                                level, query, NativeSegmentedCollisions.blockCollisions(
                                    level, query, vanilla))))));
            // Display arm shapes are added after all other stages, over the gear result.
            return NativeDisplayArmTargets.blockCollisions(level, query, moved);
        }
        return vanilla;
    }
}
