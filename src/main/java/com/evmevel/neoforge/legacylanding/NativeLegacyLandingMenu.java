/*
 * A container menu with no slots that ties a player to one landing gear block by position and
 * identity. root finds the controller again on every call. stillValid requires the same player
 * object that opened the menu, and edit rights on both the controller and the selected cell.
 * editing lets server handlers fetch the open menu only when the window id, position and identity
 * all match.
 */
package com.evmevel.neoforge.legacylanding;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public final class NativeLegacyLandingMenu extends AbstractContainerMenu {
    public final BlockPos selected;
    public final UUID identity;
    private final Player actor;

    NativeLegacyLandingMenu(int id, BlockPos selected, UUID identity, Player actor) {
        super(NativeLegacyLandingBindings.MENU, id);
        // Stored immutable so that changes to a passed mutable position cannot move the menu.
        this.selected = selected.immutable();
        this.identity = identity;
        this.actor = actor;
    }

    /**
     * Resolves only while a block with the same identity still sits at exactly the selected
     * position; otherwise null. Both sides refresh columns before reading the controller.
     */
    public NativeLegacyLandingEntity root() {
        var physical = NativeLegacyLandingBlock.owner(actor.level(), selected);
        if (physical == null || !identity.equals(physical.identity())
            || !physical.getBlockPos().equals(selected)) return null;
        // Columns are refreshed before the controller is read, so the result reflects the current
        // structure; a removed or inert controller gives null.
        NativeLegacyColumns.refresh(physical);
        NativeLegacyLandingEntity root = physical.controller();
        return root == null || root.isRemoved() || root.inert() ? null : root;
    }

    @Override public boolean stillValid(Player player) {
        NativeLegacyLandingEntity root = root();
        // The check compares player objects, so only the opener keeps the menu valid; each call
        // also re-runs root() and its refresh.
        return player == actor && root != null
            && NativeConfigurationAccess.canEditDialog(player, root)
            && NativeConfigurationAccess.canEditDialog(player, actor.level(), selected);
    }

    /**
     * With no slots, shift-click always moves nothing.
     */
    @Override public ItemStack quickMoveStack(Player player, int slot) { return ItemStack.EMPTY; }

    /**
     * Returns null off the server thread, or when the player's open menu is of another type,
     * window, position or identity, or is no longer valid.
     */
    static NativeLegacyLandingMenu editing(ServerPlayer actor, BlockPos selected, UUID identity, int container) {
        return actor.getServer().isSameThread()
            && actor.containerMenu instanceof NativeLegacyLandingMenu menu
            && menu.containerId == container && menu.selected.equals(selected)
            && menu.identity.equals(identity) && menu.stillValid(actor) ? menu : null;
    }
}
