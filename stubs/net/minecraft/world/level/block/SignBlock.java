// Stand-in for Minecraft 1.21.1 (no registry serves it): only what the mod calls.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.*;

/**
 * Clicking does nothing here; vanilla opens the editor or applies dye, glow ink or wax.
 */
public abstract class SignBlock extends BaseEntityBlock implements SimpleWaterloggedBlock {
    public static final BooleanProperty WATERLOGGED = BlockStateProperties.WATERLOGGED;
    protected SignBlock(BlockBehaviour.Properties properties) { super(properties); registerDefaultState(defaultBlockState().setValue(WATERLOGGED, false)); }
    /** Facing of the sign's front, in degrees of yaw. */
    public abstract float getYRotationDegrees(BlockState state);
    public net.minecraft.world.phys.Vec3 getSignHitboxCenterPosition(BlockState state) { return new net.minecraft.world.phys.Vec3(0.5, 0.5, 0.5); }
    @Override public net.minecraft.world.level.block.entity.BlockEntity newBlockEntity(net.minecraft.core.BlockPos pos, BlockState state) { return new net.minecraft.world.level.block.entity.SignBlockEntity(pos, state); }
}
