// Stand-in for Minecraft 1.21.1 (no registry serves it): the block of redstone's kind of block.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockState;

/** A block that is a redstone signal source: full power (15) to every side (it passes no power through, conducting none). */
public class PoweredBlock extends Block {
    public PoweredBlock(Properties properties) { super(properties); }
    @Override protected boolean isSignalSource(BlockState state) { return true; }
    @Override protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction side) { return 15; }
}
