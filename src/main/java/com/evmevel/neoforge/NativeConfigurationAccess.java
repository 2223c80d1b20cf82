/*
 * Permission checks for configuring and editing blocks: canConfigure looks at the held item and
 * game mode, canEditDialog at the player's live relation to a position, and canEdit requires both.
 * The block-entity overloads also require that the level still holds that exact entity at its
 * position.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

public final class NativeConfigurationAccess {
    /**
     * An item that owns its block interaction blocks configuration even in creative; otherwise
     * creative mode or the configurizer in the main hand is enough.
     */
    public static boolean canConfigure(Player player) {
        return !(player.getMainHandItem().getItem() instanceof NativeOwnsBlockInteraction)
                && (player.isCreative() || player.getMainHandItem().is(EvmeVelBootstrap.CONFIGURIZER.get()));
    }

    public static boolean canEdit(Player player, Level level, BlockPos pos) {
        return canConfigure(player) && canEditDialog(player, level, pos);
    }

    public static boolean canEditDialog(Player player, Level level, BlockPos pos) {
        // The item-use check defaults to the UP face.
        return canEditDialog(player, level, pos, Direction.UP);
    }

    /**
     * The 64 limit is 8 blocks squared, measured to the block centre, and the chunk must be
     * loaded.
     */
    public static boolean canEditDialog(Player player, Level level, BlockPos pos, Direction face) {
        // Reject blocked ramp positions, then require the live player-block relation.
        return !NativeRampHeldOwners.blocked(level, pos) && player.isAlive()
                && !player.isSpectator() && player.level() == level
                && level.hasChunkAt(pos) && player.distanceToSqr(pos.getCenter()) <= 64.0D
                && level.mayInteract(player, pos)
                && player.mayUseItemAt(pos, face, player.getMainHandItem());
    }

    public static boolean canEdit(Player player, BlockEntity tile) {
        Level level = tile.getLevel();
        // The identity check fails if the position now holds a different block entity; a tile with
        // no level is refused.
        return level != null && canEdit(player, level, tile.getBlockPos())
                && level.getBlockEntity(tile.getBlockPos()) == tile;
    }

    public static boolean canEditDialog(Player player, BlockEntity tile) {
        Level level = tile.getLevel();
        return level != null && canEditDialog(player, level, tile.getBlockPos())
                && level.getBlockEntity(tile.getBlockPos()) == tile;
    }

    private NativeConfigurationAccess() {
    }
}
