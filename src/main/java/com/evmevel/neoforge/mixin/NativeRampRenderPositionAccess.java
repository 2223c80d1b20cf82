/*
 * Setter accessor that writes only Entity's position field, without the extra updates that
 * Entity's own position setters perform.
 */
package com.evmevel.neoforge.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Sets an entity's position field directly. */
@Mixin(Entity.class)
public interface NativeRampRenderPositionAccess {
    @Accessor("position")
    void evmevel$renderPosition(Vec3 value);
}
