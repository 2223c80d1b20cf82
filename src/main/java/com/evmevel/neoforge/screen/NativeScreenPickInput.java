/*
 * Catches the client's pick-block key press while the crosshair rests on a screen block and hands
 * the choice to the server. The handler reads the client's hit result, level and player, and
 * leaves every other press to vanilla. When it takes the press, it cancels the press and sends one
 * ScreenPickPayload.
 */
package com.evmevel.neoforge.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.InputEvent;
import net.neoforged.neoforge.network.PacketDistributor;

@EventBusSubscriber(modid = "evmevel", value = Dist.CLIENT)
final class NativeScreenPickInput {
    private NativeScreenPickInput() {}

    @SubscribeEvent
    public static void pick(InputEvent.InteractionKeyMappingTriggered event) {
        Minecraft mc = Minecraft.getInstance();
        // Only a pick press whose hit is a screen block is taken; the server checks the rest.
        if (!event.isPickBlock() || mc.player == null || mc.level == null
                || !(mc.hitResult instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK
                || !(mc.level.getBlockEntity(hit.getBlockPos()) instanceof NativeScreenEntity)
                || !(mc.level.getBlockState(hit.getBlockPos()).getBlock() instanceof NativeScreenBlock)) {
            return;
        }
        // The server picks the item from the screen's own settings, so the vanilla pick stops.
        event.setCanceled(true);
        // No swing is played, since nothing changes on the client until the server answers.
        event.setSwingHand(false);
        // The payload holds the hit position, the selected hotbar index and the inventory menu's
        // state id, all read from the client when the key is pressed.
        PacketDistributor.sendToServer(new ScreenPickPayload(hit.getBlockPos(),
                mc.player.getInventory().selected, mc.player.inventoryMenu.getStateId()));
    }
}
