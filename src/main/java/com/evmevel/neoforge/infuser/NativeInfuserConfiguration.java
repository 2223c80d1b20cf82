/*
 * Lets a main-hand right-click with the configurizer item on a loaded block open the infuser menu
 * through NativeInfuserBindings.open.
 */
package com.evmevel.neoforge.infuser;

import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid="evmevel")
public final class NativeInfuserConfiguration{

    private NativeInfuserConfiguration(){}

    @SubscribeEvent
    public static void rightClick(PlayerInteractEvent.RightClickBlock event){
        if(event.getHand() != InteractionHand.MAIN_HAND ||
            !event.getItemStack().is((Item) EvmeVelBootstrap.CONFIGURIZER.get()) ||
            !event.getLevel().hasChunkAt(event.getPos())) return;
        // When open succeeds, the event is canceled so normal block use is skipped, and success is
        // reported for whichever side is running.
        if(NativeInfuserBindings.open(event.getEntity(), event.getLevel(), event.getPos())){
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        }
    }

}
