/*
 * A container menu with no slots that ties a player's open screen to one trapdoor block entity and
 * checks settings edits sent back for it. On the client, the menu is built from a block position
 * and fails if no trapdoor entity is found there. On the server, apply accepts an edit only on the
 * server thread, for the window the player has open, while the menu is still valid. It then hands
 * the settings, inversion, facing and group-opening flag to the entity's configure.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeTrapdoorMenu extends AbstractContainerMenu {
    public final NativeTrapdoorEntity tile;

    public NativeTrapdoorMenu(MenuType<?> type, int id, NativeTrapdoorEntity tile) {
        super(type, id);
        this.tile = Objects.requireNonNull(tile);
    }

    public NativeTrapdoorMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
        // Throwing here means a client menu never exists without its entity, so tile is never
        // null.
        this(type, id, require(inventory.player, pos));
    }

    private static NativeTrapdoorEntity require(Player player, BlockPos pos) {
        NativeTrapdoorEntity tile = NativeTrapdoorEntity.at(player.level(), pos);
        if (tile == null) throw new IllegalArgumentException("Missing trapdoor leaf");
        return tile;
    }

    @Override
    public boolean stillValid(Player player) {
        // Each call checks that the entity is not inert and that the player may edit it. On a
        // server level it also requires the redstone channels to be open; on a client level that
        // last test is skipped.
        return !tile.inert()
                && NativeConfigurationAccess.canEdit(player, tile)
                && (!(tile.getLevel() instanceof ServerLevel server)
                        || NativeRedstoneChannels.open(server));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // There are no slots, so shift-clicking never moves anything.
        return ItemStack.EMPTY;
    }

    public static boolean apply(ServerPlayer player, NativeTrapdoorEdit edit) {
        // The window id check rejects an edit aimed at a menu that has since been closed or
        // replaced. Each failed check returns false rather than throwing.
        if (!player.getServer().isSameThread()
                || !(player.containerMenu instanceof NativeTrapdoorMenu menu)
                || menu.containerId != edit.window()
                || !menu.stillValid(player)) return false;
        return menu.tile.configure(
                player,
                edit.settings(),
                edit.inverted(),
                Direction.from2DDataValue(edit.settings().facing()),
                edit.groupOpening());
    }
}
