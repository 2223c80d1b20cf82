// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

public class TrapDoorBlock extends HorizontalDirectionalBlock implements SimpleWaterloggedBlock {
    public static final BooleanProperty OPEN = BlockStateProperties.OPEN, POWERED = BlockStateProperties.POWERED, WATERLOGGED = BlockStateProperties.WATERLOGGED;
    public static final EnumProperty<Half> HALF = BlockStateProperties.HALF;
    /**
     * Ignores the BlockSetType, which vanilla uses for sounds and hand opening; only WATERLOGGED
     * gets a default.
     */
    public TrapDoorBlock(BlockSetType type, BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false)); }
    @Override protected com.mojang.serialization.MapCodec<TrapDoorBlock> codec() { return null; }
    @Override protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> b) { b.add(FACING, OPEN, HALF, POWERED, WATERLOGGED); }
}
