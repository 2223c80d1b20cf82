/*
 * Serves as the base for horizontal panel blocks that carry a NativeWallEntity. Diagonal glass
 * states try the glass display and then the configuration screen, unless the player holds the
 * configurizer; other states open configuration only on sneak. Neighbor and shape updates
 * invalidate wall layouts around the position and queue fluid work. Fluid placement, pickup and
 * the can-place check are delegated to NativeFluidWorld. Rotation and mirroring change only
 * FACING.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.CubeConfiguration;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.glass.NativeGlassDisplay;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

public abstract class NativePanelBlock extends HorizontalDirectionalBlock
        implements EntityBlock, SimpleWaterloggedBlock {
    protected NativePanelBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hit) {
        if (NativeGlassDisplay.isDiagonal(state)) {
            // Passing lets the configurizer item handle the click itself.
            if (player.getMainHandItem().is(EvmeVelBootstrap.CONFIGURIZER.get())) return InteractionResult.PASS;
            // The glass display gets first chance; the click only passes if neither it nor the
            // configuration screen handles it.
            if (!NativeGlassDisplay.use(level, pos, player)
                    && !CubeConfiguration.open(player, level, pos)) return InteractionResult.PASS;
            // sidedSuccess reports SUCCESS on the client and CONSUME on the server.
            return InteractionResult.sidedSuccess(level.isClientSide);
        }
        // The && short-circuits, so configuration is never attempted without sneaking.
        return player.isShiftKeyDown() && CubeConfiguration.open(player, level, pos)
                ? InteractionResult.sidedSuccess(level.isClientSide)
                : InteractionResult.PASS;
    }

    @Override
    public ItemStack getCloneItemStack(BlockState state, HitResult hit, LevelReader level, BlockPos pos, Player player) {
        ItemStack item = new ItemStack(this);
        // Copies the entity's data onto the picked stack; without an entity the stack stays plain.
        if (level.getBlockEntity(pos) instanceof NativeWallEntity tile) tile.saveToItem(item, level.registryAccess());
        return item;
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, BlockPos from, boolean moving) {
        NativeWallLayouts.invalidateAt(level, pos);
        NativeFluidWorld.queueAt(level, pos);
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction side, BlockState neighbor, LevelAccessor level, BlockPos pos, BlockPos other) {
        // The accessor may not be a full Level, so layout invalidation happens only for a real
        // Level, while fluid work is queued in every case.
        if (level instanceof Level actual) NativeWallLayouts.invalidateAt(actual, pos);
        NativeFluidWorld.queueAt(level, pos);
        // The state itself is never altered by neighbor updates.
        return state;
    }

    @Override
    public boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return NativeFluidWorld.canPlaceLiquid(level, pos, fluid);
    }

    @Override
    public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return NativeFluidWorld.placeLiquid(level, pos, fluid);
    }

    @Override
    public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos pos, BlockState state) {
        return NativeFluidWorld.pickupBlock(level, pos);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        return state.setValue(FACING, rotation.rotate(state.getValue(FACING)));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // The mirror is turned into the rotation it implies for the current facing.
        return rotate(state, mirror.getRotation(state.getValue(FACING)));
    }
}
