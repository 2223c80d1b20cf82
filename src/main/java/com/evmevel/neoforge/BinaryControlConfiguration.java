/*
 * Opens the redstone channel menu for a mounted binary control when a player right-clicks it while
 * sneaking or holding the configurizer. The handler filters the click and calls open, which checks
 * edit permission and the block entity type. Only the server sends the menu, and it attaches the
 * block position.
 */
package com.evmevel.neoforge;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

/** Right-click configuration for mounted binary redstone controls. */
@EventBusSubscriber(modid = "evmevel")
public final class BinaryControlConfiguration {
    /** Opens the binary-control configuration screen, or returns false when it may not be edited. */
    public static boolean open(Player player, Level level, BlockPos position) {
        if (!NativeConfigurationAccess.canEditDialog(player, level, position)
                || !(level.getBlockEntity(position) instanceof NativeBinaryControlBlockEntity)) return false;
        // Only the server opens the menu, and the position written to the buffer lets the viewer's
        // side find the same block. The client still returns true, so both sides cancel the click
        // the same way.
        if (!level.isClientSide && player instanceof ServerPlayer target)
            target.openMenu(new SimpleMenuProvider((id, inventory, unused) -> new BinaryControlMenu(id, inventory,
                    position), Component.literal("Redstone Channel")),
                    (RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(position));
        return true;
    }

    /** Lets sneaking or a configurizer open mounted redstone controls. */
    @SubscribeEvent
    public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        // Off-hand clicks are ignored, so one click opens at most one screen. Items that own their
        // block interaction keep it.
        if (event.getHand() != InteractionHand.MAIN_HAND || event.getEntity().getMainHandItem().getItem()
                instanceof NativeOwnsBlockInteraction
                || !(event.getEntity().isShiftKeyDown()
                || event.getEntity().getMainHandItem().is(EvmeVelBootstrap.CONFIGURIZER.get()))
                || !event.getLevel().hasChunkAt(event.getPos())
                || !(event.getLevel().getBlockState(event.getPos()).getBlock() instanceof NativeMountedControl)) return;
        if (open(event.getEntity(), event.getLevel(), event.getPos())) {
            // sidedSuccess gives SUCCESS on the client and CONSUME on the server.
            event.setCanceled(true); event.setCancellationResult(
                    InteractionResult.sidedSuccess(event.getLevel().isClientSide));
        }
    }

    /**
     * Holds only static members, so it is not meant to be created.
     */
    private BinaryControlConfiguration() {
    }
}
