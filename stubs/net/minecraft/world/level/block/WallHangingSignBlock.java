// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Inherits SignBlock's plain SignBlockEntity; vanilla gives hanging signs a
 * HangingSignBlockEntity.
 */
public class WallHangingSignBlock extends SignBlock {
    public static final DirectionProperty FACING = HorizontalDirectionalBlock.FACING;
    public WallHangingSignBlock(BlockBehaviour.Properties properties) { super(properties); }
    @Override public float getYRotationDegrees(BlockState state) { return state.getValue(FACING).toYRot(); }
    @Override protected com.mojang.serialization.MapCodec<WallHangingSignBlock> codec() { return null; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, WATERLOGGED); }
}
