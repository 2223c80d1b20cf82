/*
 * Wraps the ProjectileUtil.getEntityHitResult call inside GameRenderer's entity pick. Vanilla's
 * result is kept unless it is a NativeGroundVehicle with more than one body. In that case the hit
 * is rebuilt from a second vanilla query that ignores such vehicles. Each articulated vehicle in
 * the search box is then tested with its own pickBody, and the hit closest to the eye wins.
 */
package com.evmevel.neoforge.mixin;

import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;
import com.llamalad7.mixinextras.sugar.Local;
import com.evmevel.neoforge.vehicle.NativeGroundVehicle;

import java.util.function.Predicate;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Keeps vanilla's broad entity pick, but when it hits an articulated vehicle
 * picks the nearest vehicle body or other entity instead.
 */
@Mixin(GameRenderer.class)
public abstract class NativeVehiclePickMixin {
    @WrapOperation(
            method = "pick(Lnet/minecraft/world/entity/Entity;DDF)"
                    + "Lnet/minecraft/world/phys/HitResult;",
            at = @At(
                    value = "INVOKE", target = "Lnet/minecraft/world/entity/"
                    + "projectile/ProjectileUtil;getEntityHitResult(Lnet/minecraft/"
                    + "world/entity/Entity;Lnet/minecraft/world/phys/Vec3;"
                    + "Lnet/minecraft/world/phys/Vec3;"
                    + "Lnet/minecraft/world/phys/AABB;"
                    + "Ljava/util/function/Predicate;D)Lnet/minecraft/world/phys/"
                    + "EntityHitResult;"))
    private EntityHitResult evmevel$posePick(
            Entity actor, Vec3 eye, Vec3 end, AABB searchBox,
            Predicate<Entity> eligible, double separationSq,
            Operation<EntityHitResult> original,
            @Local(argsOnly = true) float partialTick) {
        EntityHitResult broad = original.call(
                actor, eye, end, searchBox, eligible, separationSq);
        // Misses and ordinary hits return unchanged, so the extra queries run only when the broad
        // hit is articulated.
        if (broad == null
                || !articulated(broad.getEntity())) return broad;
        // A second vanilla query, with articulated vehicles filtered out, gives the best
        // non-vehicle hit to compare against; it may be null.
        EntityHitResult closest = original.call(
                actor, eye, end, searchBox,
                eligible.and(entity -> !articulated(entity)),
                separationSq);
        // With no non-vehicle hit, the wrapped call's squared distance limit becomes the bar.
        // Example: with separationSq 9, a body point 2.5 blocks away (6.25) is taken, while one 3
        // blocks away (9) is not.
        double closestSq = closest == null
                ? separationSq : eye.distanceToSqr(closest.getLocation());
        // Candidates come from the level rather than the ray, using the same eligibility filter
        // narrowed to articulated vehicles.
        for (Entity candidate : actor.level().getEntities(actor, searchBox,
                eligible.and(NativeVehiclePickMixin::articulated))) {
            // The cast cannot fail, since articulated accepts only NativeGroundVehicle instances.
            NativeGroundVehicle craft = (NativeGroundVehicle) candidate;
            // Riders of the same vehicle skip it unless they may interact or look from inside its bounds.
            if (actor.getRootVehicle() != craft.getRootVehicle()
                            || craft.canRiderInteract()
                    ? false : !craft.getBoundingBox().contains(eye)) {
                continue;
            }
            Vec3 point = craft.pickBody(actor, eye, end, partialTick);
            // A null point means the ray missed every body of this vehicle.
            if (point == null) continue;
            double candidateSq = eye.distanceToSqr(point);
            // Strict less-than keeps the earlier hit on a tie, so a non-vehicle hit at equal
            // distance beats a body.
            if (candidateSq < closestSq) {
                closest = new EntityHitResult(candidate, point);
                closestSq = candidateSq;
            }
        }
        return closest;
    }

    /**
     * A single-body vehicle is not articulated and keeps vanilla's pick.
     */
    private static boolean articulated(Entity candidate) {
        return candidate instanceof NativeGroundVehicle craft
                && craft.bodyCount() > 1;
    }
}
