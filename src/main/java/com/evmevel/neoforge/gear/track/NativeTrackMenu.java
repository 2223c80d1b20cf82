/*
 * Slotless container menu bound to one Track block entity, identified by its position and UUID.
 * The constructor refuses to open unless a track with that identity is loaded there, and
 * stillValid re-checks that binding together with distance, editing permission and the track being
 * standalone.
 */
package com.evmevel.neoforge.gear.track;

import com.evmevel.neoforge.NativeConfigurationAccess;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

public final class NativeTrackMenu extends AbstractContainerMenu {
    public final BlockPos selected;
    public final UUID identity;
    public final NativeTrackEntity tile;

    public NativeTrackMenu(int id, Inventory inventory, BlockPos position, UUID identity) {
        super(NativeTracks.MENU, id);
        this.selected = position.immutable();
        this.identity = identity;
        var world = inventory.player.level();
        // Throws when the chunk is unloaded, the block is not a track, or its identity differs, so
        // a replaced block cannot be opened under an old session.
        if (!world.hasChunkAt(position) || !(world.getBlockEntity(position) instanceof NativeTrackEntity value)
                || !value.identity().equals(identity)) {
            throw new IllegalArgumentException("Track session identity");
        }
        tile = value;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes once the track turns inert, is replaced, gains a controller or visual
        // owner, the player is more than 8 blocks away (64 squared), or editing is no longer
        // allowed.
        return !tile.inert()
                && tile.getLevel() == player.level()
                && player.level().hasChunkAt(selected)
                && player.level().getBlockEntity(selected) == tile
                && tile.identity().equals(identity)
                && tile.controllerEntity() == null
                && tile.visual().owner() == null
                && player.distanceToSqr(Vec3.atCenterOf(selected)) <= 64.0
                && NativeConfigurationAccess.canEditDialog(player, player.level(), selected);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // No slots exist, so a shift-click moves nothing.
        return ItemStack.EMPTY;
    }
}
