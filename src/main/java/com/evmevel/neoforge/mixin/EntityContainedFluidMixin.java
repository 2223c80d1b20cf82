/*
 * Makes entities respond to contained fluid from NativeFluidWorld alongside vanilla fluid blocks.
 * After vanilla computes fluid heights and the fluid at eye level, two injections write contained
 * fluid into the shadowed NeoForge fields. canStartSwimming also tests contained fluid at the
 * feet. When no contained fluid is found, each path keeps vanilla's result.
 */
package com.evmevel.neoforge.mixin;

import com.evmevel.neoforge.fluid.NativeFluidWorld;

import it.unimi.dsi.fastutil.objects.Object2DoubleMap;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.vehicle.Boat;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.extensions.IEntityExtension;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(Entity.class)
public abstract class EntityContainedFluidMixin implements IEntityExtension {
    /**
     * Per fluid type submersion heights filled by vanilla; the body injection can only raise an
     * entry, never lower it.
     */
    @Shadow protected Object2DoubleMap<FluidType> forgeFluidTypeHeight;
    /**
     * The fluid type at eye level, replaced only when contained fluid is found at the eye point.
     */
    @Shadow private FluidType forgeFluidTypeOnEyes;

    @Override
    public boolean canStartSwimming() {
        Entity entity = (Entity) (Object) this;
        // While contained fluid is not open for the level, the default rule decides.
        if (!NativeFluidWorld.open(entity.level())) {
            return IEntityExtension.super.canStartSwimming();
        }
        // The sample point sits 0.001 above the bottom of the bounding box, so it lies inside the
        // space at foot level rather than on its lower edge.
        FluidStack feet = NativeFluidWorld.atPoint(entity.level(),
            new Vec3(entity.getX(), entity.getBoundingBox().minY + 0.001, entity.getZ()));
        if (feet.isEmpty()) {
            return IEntityExtension.super.canStartSwimming();
        }
        // Swimming needs non-air fluid at the eyes that the entity can swim in, and the feet fluid
        // must be swimmable as well. For example, water at both points passes.
        return !entity.getEyeInFluidType().isAir()
            && entity.canSwimInFluidType(entity.getEyeInFluidType())
            && entity.canSwimInFluidType(feet.getFluidType());
    }

    @Inject(method = "updateFluidHeightAndDoFluidPushing()V", at = @At("TAIL"), require = 1)
    private void evmevel$containedBody(CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        // Entities touching an unloaded chunk, or in a level where contained fluid is not open,
        // keep the vanilla heights.
        if (!NativeFluidWorld.open(entity.level()) || entity.touchingUnloadedChunk()) {
            return;
        }
        // Shrinking the box by 0.001 on every side keeps fluid that only touches a face from
        // counting. Each height is merged with Math.max, so vanilla 0.4 and contained 0.9 store
        // 0.9, while contained 0.2 leaves 0.4.
        NativeFluidWorld.immersion(entity.level(), entity.getBoundingBox().deflate(0.001),
            (type, height) -> forgeFluidTypeHeight.put(type,
                Math.max(forgeFluidTypeHeight.getDouble(type), height.doubleValue())));
    }

    @Inject(method = "updateFluidOnEyes()V", at = @At("TAIL"), require = 1)
    private void evmevel$containedEyes(CallbackInfo callback) {
        Entity entity = (Entity) (Object) this;
        // A rider whose eye height lies within the box of a boat that is not under water keeps the
        // vanilla eye fluid.
        if (entity.getVehicle() instanceof Boat boat && !boat.isUnderWater()
            && boat.getBoundingBox().minY <= entity.getEyeY()
            && boat.getBoundingBox().maxY >= entity.getEyeY()) {
            return;
        }
        FluidStack fluid = NativeFluidWorld.atPoint(entity.level(),
            new Vec3(entity.getX(), entity.getEyeY(), entity.getZ()));
        // An empty stack leaves the vanilla eye fluid in place.
        if (!fluid.isEmpty()) {
            forgeFluidTypeOnEyes = fluid.getFluidType();
        }
    }
}
