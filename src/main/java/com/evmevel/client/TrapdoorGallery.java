/*
 * Builds programmable trapdoor fixtures for runtime checks. It sets the block with the requested
 * facing, fetches the tile entity the block creates, and configures its texture, position and
 * motion.
 */
package com.evmevel.client;

import com.evmevel.blocks.ModBlocks;
import com.evmevel.tiles.TileEntityProgrammableTrapdoor;

import net.minecraft.block.Block;
import net.minecraft.block.BlockTrapDoor;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.World;

/** Places configured programmable trapdoor fixtures for the runtime checks. */
final class TrapdoorGallery {
    private TrapdoorGallery() {}

    /** One closed trapdoor facing {@code facing}, with its texture, position and motion set. */
    static TileEntityProgrammableTrapdoor place(World world, BlockPos pos, boolean diagonal, int texture,
            int position, boolean sliding, EnumFacing facing) {
        // The diagonal flag only chooses which of the two trapdoor blocks is placed.
        Block block = diagonal ? ModBlocks.PROGRAMMABLE_DIAGONAL_TRAPDOOR : ModBlocks.PROGRAMMABLE_TRAPDOOR;
        // Flag 3 both updates neighbours and sends the change to clients, so the fixture is
        // visible right away.
        world.func_180501_a(pos, block.func_176223_P().func_177226_a(BlockTrapDoor.field_176284_a, facing), 3);
        TileEntityProgrammableTrapdoor tile = (TileEntityProgrammableTrapdoor) world.func_175625_s(pos);
        // A missing tile means the block did not create its entity, and a check built on the
        // fixture could not go on.
        if (tile == null) throw new IllegalStateException("trapdoor gallery: no tile at " + pos);
        tile.configure(texture, position, sliding, 0, 0);
        return tile;
    }
}
