/*
 * Turns the placing player's pitch and horizontal facing into a block Direction, using
 * PlayerViewFacing to map them to a 3D data value.
 */
package com.evmevel.neoforge;

import com.evmevel.placement.PlayerViewFacing;

import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;

/** Places directional mounted blocks toward the player facing. */
public final class NativeDirectionalPlacement
{
    private NativeDirectionalPlacement()
    {
    }

    public static Direction towardView(BlockPlaceContext context)
    {
        Player player = context.getPlayer();
        // With no player, the pitch defaults to 0.0, which is looking level.
        var forward = PlayerViewFacing.towardView(player == null ? 0.0f : player.getXRot(),
            context.getHorizontalDirection().get3DDataValue());
        return Direction.from3DDataValue(forward);
    }
}
