/*
 * Finds the root door entity for a door block at a position, or opens its configuration screen,
 * choosing the large-door or ordinary-door path by the block's type. Both methods return early,
 * with null or false, when NativeDoorLifecycle reports the position as not loaded.
 */
package com.evmevel.neoforge.door;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

public final class DoorConfiguration {
    private DoorConfiguration() {
    }

    public static NativeProgrammableDoorEntity root(Level level, BlockPos position) {
        if (!NativeDoorLifecycle.loaded(level, position)) {
            return null;
        }
        return level.getBlockState(position).getBlock() instanceof NativeLargeDoorBlock
                ? NativeLargeDoorLifecycle.root(level, position)
                : NativeDoorLifecycle.root(level, position);
    }

    public static boolean open(Player player, Level level, BlockPos position) {
        if (!NativeDoorLifecycle.loaded(level, position)) {
            return false;
        }
        Block block = level.getBlockState(position).getBlock();
        // Any block that is neither door type yields false.
        return block instanceof NativeProgrammableDoorBlock ordinary
                ? ordinary.openConfiguration(player, level, position)
                : block instanceof NativeLargeDoorBlock large
                && large.openConfiguration(player, level, position);
    }
}
