/*
 * Container menu that binds a player to one copy controller and relays that player's operation
 * requests. The first constructor records the controller's key. The positional constructor looks
 * up the block entity and refuses if nothing matching is there or its key differs. stillValid
 * requires the same controller to be loaded and in place, then accepts either a player allowed to
 * edit the dialog or one within normal reach who may interact there and has a session header.
 * apply checks the caller and the menu state before it dispatches an operation.
 */
package com.evmevel.neoforge.copier;

import com.evmevel.copier.core.CopySettings;
import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.transfer.NativeCellTransactions;

import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;

public final class NativeCopyMenu extends AbstractContainerMenu {
    public final NativeCopyControllerEntity tile;
    /**
     * Captured once; comparing it with tile.key() later detects a controller that was replaced at
     * the same position.
     */
    private final UUID identity;

    public NativeCopyMenu(MenuType<?> type, int id, NativeCopyControllerEntity tile) {
        super(type, id); this.tile = Objects.requireNonNull(tile); this.identity = tile.key();
    }

    /** Refuses if the controller at the position no longer has the expected identity. */
    public NativeCopyMenu(MenuType<?> type, int id, Inventory inventory,
            BlockPos position, UUID controllerIdentity) {
        // require throws if no controller is loaded there, before the key comparison runs.
        this(type, id, require(inventory.player, position));
        if (!identity.equals(controllerIdentity)) throw new IllegalArgumentException("Copy Controller replaced");
    }

    private static NativeCopyControllerEntity require(Player player, BlockPos position) {
        if (!player.level().hasChunkAt(position) || !(player.level().getBlockEntity(position)
                instanceof NativeCopyControllerEntity tile)) throw new IllegalArgumentException("Copy Controller unavailable");
        return tile;
    }

    @Override public boolean stillValid(Player player) {
        // The same controller must still be loaded and in place.
        if (!identity.equals(tile.key()) || tile.inert() || tile.isRemoved()
                || tile.getLevel() != player.level() || !player.level().hasChunkAt(tile.getBlockPos())
                || player.level().getBlockEntity(tile.getBlockPos()) != tile) return false;
        // Players allowed to edit the dialog skip the reach and interaction checks below.
        if (NativeConfigurationAccess.canEditDialog(player, tile)) return true;
        // Ordinary viewers keep the vanilla eight-block container reach.
        return player instanceof ServerPlayer server && player.level() instanceof ServerLevel level
                && player.distanceToSqr(tile.getBlockPos().getCenter()) <= 64.0
                && level.mayInteract(player, tile.getBlockPos())
                && player.mayUseItemAt(tile.getBlockPos(), Direction.UP,
                player.getMainHandItem())
                && NativeCellTransactions.sessionHeader(level, tile.getBlockPos(), identity, server) != null;
    }

    /**
     * The menu has no slots, so shift-clicking never moves anything.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) {return ItemStack.EMPTY;}

    public boolean apply(ServerPlayer player, int syncId, BlockPos position, int operation,
            CopySettings settings) {
        // Any mismatch in thread, open menu, sync id or position, an invalid menu, or a busy
        // controller rejects the request before anything changes.
        if (!player.getServer().isSameThread() || player.containerMenu != this
                || containerId != syncId || !tile.getBlockPos().equals(position)
                || !stillValid(player) || tile.busy()) return false;
        try {
            // Operation 0 stores new settings; 1 and 2 run only when the submitted settings equal
            // the stored ones, so a request built on stale settings is dropped.
            if (operation == 0) return tile.configure(player, settings);
            // Other operations only run on the configuration the controller currently holds.
            if (!settings.equals(tile.settings())) return false;
            if (operation == 1) {tile.request(player); return true;}
            if (operation == 2) {tile.checkAreas(player); return true;}
            return false;
        } catch (IllegalArgumentException refused) {
            tile.failure(refused.getMessage()); return false;
        }
    }
}
