/*
 * Opens the wireless redstone configuration dialog when a player right-clicks a wireless block
 * while holding the configurizer in the main hand. On the server, nothing opens while the redstone
 * channels are not open. Only the server sends the block entity's update packet and opens a
 * WirelessMenu, and it writes the block position as extra open data.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;

@EventBusSubscriber(modid = "evmevel")
public final class WirelessConfiguration {
    /**
     * Returns true on both client and server when the player may edit a wireless block entity at
     * pos, but only the server side actually opens the menu.
     */
    public static boolean open(Player player, Level level, BlockPos pos) {
        if (level instanceof ServerLevel serverLevel && !NativeRedstoneChannels.open(serverLevel)) return false;
        if (NativeConfigurationAccess.canEditDialog(player, level, pos)
                && level.getBlockEntity(pos) instanceof NativeWirelessRedstoneBlockEntity tile) {
            // The update packet goes out before the menu opens, so the client's copy of the block
            // entity is refreshed before the dialog reads it.
            if (!level.isClientSide && player instanceof ServerPlayer server) { server.connection.send(tile.getUpdatePacket());
                // The title depends on whether the tile reports itself as a transmitter.
                server.openMenu(new SimpleMenuProvider((id, inventory, ignored) -> new WirelessMenu(id, inventory, pos),
                                Component.literal(tile.transmitter() ? "Redstone Transmitter Block" : "Redstone Receiver Block")),
                        (RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(pos));
            }
            return true;
        }
        return false;
    }
    /**
     * Any other hand or held item leaves the event untouched, so normal block use goes ahead.
     */
    @SubscribeEvent public static void rightClick(PlayerInteractEvent.RightClickBlock event) {
        if (event.getHand() != InteractionHand.MAIN_HAND
                || !event.getEntity().getMainHandItem().is(EvmeVelBootstrap.CONFIGURIZER.get())) return;
        if (event.getLevel() instanceof ServerLevel server && !NativeRedstoneChannels.open(server)) return;
        // hasChunkAt guards the block-state lookup so an unloaded chunk is never queried.
        if (event.getLevel().hasChunkAt(event.getPos())
                && event.getLevel().getBlockState(event.getPos()).getBlock() instanceof NativeWirelessRedstoneBlock) {
            if (open(event.getEntity(), event.getLevel(), event.getPos())) {
                // Cancelling stops the block's own use handling; sidedSuccess gives success on the
                // client and consume on the server.
                event.setCanceled(true);
                event.setCancellationResult(InteractionResult.sidedSuccess(event.getLevel().isClientSide));
            }
        }
    }
    private WirelessConfiguration() {}
}
