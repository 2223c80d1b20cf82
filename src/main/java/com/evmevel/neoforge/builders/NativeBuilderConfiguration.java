/*
 * Lets the configurizer item, held in the main hand, open the builder screen from any position of
 * a formed structure. When the screen opens, the click is cancelled so no other interaction runs.
 */
package com.evmevel.neoforge.builders;

import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "evmevel")
public final class NativeBuilderConfiguration {
    @SubscribeEvent
    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand clicks, other items and positions in unloaded chunks fall through to normal
        // handling.
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !event.getItemStack().is(EvmeVelBootstrap.CONFIGURIZER.get())
                || !event.getLevel().hasChunkAt(event.getPos())) return;
        NativeBuilderEntity owner = NativeBuilderBindings.ownerAt(event.getLevel(), event.getPos());
        if (owner == null || !owner.formed()) return;
        if (NativeBuilderBindings.open(event.getEntity(), event.getLevel(), event.getPos())) {
            event.setCanceled(true);
            // sidedSuccess gives the client-side swing response while the server reports plain
            // success.
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        }
    }
    private NativeBuilderConfiguration() {}
}
