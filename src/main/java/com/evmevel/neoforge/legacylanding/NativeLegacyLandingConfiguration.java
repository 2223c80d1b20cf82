/*
 * Opens the configuration menu for a landing cell. It first checks that the feature is enabled and
 * the chunk is loaded, then resolves the cell's root and that root's controller, and requires edit
 * rights on both. Only a server player, on the server thread, actually opens a menu, titled with
 * the root's block name. A client caller gets true once the checks pass.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

final class NativeLegacyLandingConfiguration {
    private NativeLegacyLandingConfiguration() {
    }

    static boolean open(Player actor, Level world, BlockPos pos) {
        if (!NativeLegacyLandingBindings.enabled()
                || !NativeLegacyLandingBlock.loaded(world, pos)) {
            return false;
        }
        NativeLegacyLandingEntity selected = NativeLegacyLandingBlock.owner(world, pos);
        if (selected == null) {
            return false;
        }
        NativeLegacyLandingEntity root = selected.controller();
        if (root == null
                || !NativeConfigurationAccess.canEdit(actor, selected)
                || !NativeConfigurationAccess.canEditDialog(actor, root)) {
            return false;
        }
        if (actor instanceof ServerPlayer player) {
            if (!player.getServer().isSameThread()) {
                return false;
            }
            // The extra data the client receives is the selected cell's position followed by its
            // identity, the same pair the server-side menu is built from.
            player.openMenu(new SimpleMenuProvider((window, inventory, ignored) ->
                    new NativeLegacyLandingMenu(window, selected.getBlockPos(),
                            selected.identity(), inventory.player),
                    root.getBlockState().getBlock().getName()), (Consumer<RegistryFriendlyByteBuf>) buffer -> {
                buffer.writeBlockPos(selected.getBlockPos());
                buffer.writeUUID(selected.identity());
            });
        }
        return true;
    }
}
