/*
 * Accessor on CompoundContainer returning its two underlying containers, such as the halves of a
 * double chest, so code can reach each half instead of the combined view.
 */
package com.evmevel.neoforge.mixin;

import net.minecraft.world.CompoundContainer;
import net.minecraft.world.Container;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Reads the two private halves Minecraft's compound container fuses. */
@Mixin(CompoundContainer.class)
public interface NativeTransferContainerAccess {
    @Accessor("container1")
    Container evmevel$firstTransferContainer();

    @Accessor("container2")
    Container evmevel$secondTransferContainer();
}
