package com.evmevel.neoforge.mixin;

import net.minecraft.world.inventory.Slot;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Mutable;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Makes a slot's final x and y positions writable. */
@Mixin(Slot.class)
public interface NativeSlotPositionAccess {
    /**
     * Mutable strips final from the field; without it these setters fail when the mixin applies.
     */
    @Mutable
    @Accessor("x")
    void evmevel$slotX(int value);

    @Mutable
    @Accessor("y")
    void evmevel$slotY(int value);
}
