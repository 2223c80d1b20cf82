/*
 * Container menu bound to one segmented door entity, used to check and dispatch edits made in the
 * door's dialog. The client constructor finds the entity by a block position and fails if none is
 * there. On the server thread, apply checks that the player's open menu matches the edit's window
 * and is still valid, then routes the edit's operation code to one entity method.
 */
package com.evmevel.neoforge.segmented;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;

import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public final class NativeSegmentedMenu extends AbstractContainerMenu {
    /**
     * Set once and never null.
     */
    public final NativeSegmentedDoorEntity tile;

    public NativeSegmentedMenu(MenuType<?> type, int id, NativeSegmentedDoorEntity tile) {
        super(type, id);
        this.tile = Objects.requireNonNull(tile);
    }

    public NativeSegmentedMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos) {
        this(type, id, require(inventory.player, pos));
    }

    /**
     * Throws when the chunk is not loaded or pos holds no door entity, so a menu is never built
     * without one.
     */
    private static NativeSegmentedDoorEntity require(Player player, BlockPos pos) {
        Level level = player.level();
        if (level.hasChunkAt(pos) && level.getBlockEntity(pos) instanceof NativeSegmentedDoorEntity tile) {
            return tile;
        }
        throw new IllegalArgumentException("Missing Segmented Door section");
    }

    @Override
    public boolean stillValid(Player player) {
        return !tile.inert()
                && NativeConfigurationAccess.canEditDialog(player, tile)
                && (!(tile.getLevel() instanceof ServerLevel server)
                || NativeRedstoneChannels.open(server));
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    /**
     * Returns false without changing anything in three cases: it is called off the server thread,
     * the player's open menu is not a segmented menu with the edit's window id, or stillValid
     * fails.
     */
    public static boolean apply(ServerPlayer player, NativeSegmentedEdit edit) {
        if (!player.getServer().isSameThread() || !(player.containerMenu instanceof NativeSegmentedMenu menu)
                || menu.containerId != edit.window() || !menu.stillValid(player)) {
            return false;
        }
        NativeSegmentedDoorEntity tile = menu.tile;
        // Each code from 0 to 7 maps to one entity method. Codes 1/2 and 6/7 share a method, with
        // a flag that is true for 1 and for 7. Any other code throws instead of returning false.
        switch (edit.operation()) {
            case 0 -> tile.configure(
                    player,
                    edit.channels(),
                    edit.ticks(),
                    edit.local(),
                    edit.opens()
            );
            case 1, 2 -> tile.operate(player, edit.operation() == 1);
            case 3 -> tile.configureTexture(player, edit.texture());
            case 4 -> tile.configureAll(
                    player,
                    edit.channels(),
                    edit.ticks(),
                    edit.local(),
                    edit.opens(),
                    edit.texture(),
                    edit.settings()
            );
            case 5 -> tile.configurePart(
                    player,
                    edit.channels(),
                    edit.ticks(),
                    edit.local(),
                    edit.opens(),
                    edit.texture(),
                    edit.settings()
            );
            case 6, 7 -> tile.configureCellTexture(
                    player,
                    edit.texture(),
                    edit.operation() == 7
            );
            default -> throw new IllegalArgumentException("Unknown Segmented Door operation");
        }
        return true;
    }
}
