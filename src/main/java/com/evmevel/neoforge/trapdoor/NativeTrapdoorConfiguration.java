/*
 * Opens the trapdoor configuration menu for a player who may edit the entity at a position. The
 * server opens it with the block position as extra data. A client-side call only reports whether
 * opening is allowed.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.NativeConfigurationAccess;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.Level;

public final class NativeTrapdoorConfiguration {
    private NativeTrapdoorConfiguration() {}

    public static boolean open(Player player, Level level, BlockPos position,
                               MenuType<NativeTrapdoorMenu> menuType) {
        NativeTrapdoorEntity entity = NativeTrapdoorEntity.at(level, position);
        // False when the position holds no trapdoor entity or the player fails the edit-access
        // check.
        if (entity == null || !NativeConfigurationAccess.canEdit(player, entity)) {
            return false;
        }
        // Only a server player opens the menu, yet true is returned on both sides so the client
        // can report success.
        if (player instanceof ServerPlayer serverPlayer) {
            serverPlayer.openMenu(new SimpleMenuProvider(
                    (id, inventory, unused) -> new NativeTrapdoorMenu(
                            menuType, id, entity),
                    Component.literal(entity.diagonal()
                            ? "Programmable Diagonal Trapdoor"
                            : "Programmable Trapdoor")),
                    (RegistryFriendlyByteBuf buffer) -> buffer.writeBlockPos(position));
        }
        return true;
    }
}
