/*
 * Waypoint block that owns a NativeWaypointEntity, opens its settings dialog on an empty-hand use
 * or a main-hand configurizer use, and outputs the entity's pulse level as redstone. The block
 * ticks scheduled by the entity come back here and go to endPulse, which either reschedules or
 * ends the pulse.
 */
package com.evmevel.neoforge.waypoint;

import com.evmevel.neoforge.EvmeVelBootstrap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public final class NativeWaypointBlock extends Block implements EntityBlock {
    public NativeWaypointBlock(BlockBehaviour.Properties properties) { super(properties); }

    @Override public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        return new NativeWaypointEntity(position, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos position,
                                               Player actor, BlockHitResult hit) {
        // sidedSuccess reports success on the client and consume on the server. PASS lets other
        // handling run when the dialog may not open.
        return NativeWaypointBindings.open(actor, level, position)
                ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack held, BlockState state, Level level,
                                              BlockPos position, Player actor, InteractionHand hand,
                                              BlockHitResult hit) {
        // Only the configurizer held in the main hand opens the dialog here, and a refusal returns
        // FAIL instead of passing on. Any other item falls through to the block's no-item use.
        if (hand == InteractionHand.MAIN_HAND && held.is(EvmeVelBootstrap.CONFIGURIZER.get())) {
            return NativeWaypointBindings.open(actor, level, position)
                    ? ItemInteractionResult.SUCCESS : ItemInteractionResult.FAIL;
        }
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    /**
     * Declaring the block a signal source makes neighbours ask getSignal for its power.
     */
    @Override protected boolean isSignalSource(BlockState state) { return true; }

    @Override protected int getSignal(BlockState state, BlockGetter world, BlockPos position, Direction side) {
        // Same strength on every side: 15 during a pulse, otherwise 0, and also 0 when the block
        // entity is missing.
        return world.getBlockEntity(position) instanceof NativeWaypointEntity entity ? entity.level() : 0;
    }

    @Override protected void tick(BlockState state, ServerLevel world, BlockPos position,
                                  RandomSource random) {
        // These ticks come from pulse and from endPulse's reschedule, so the pulse end is decided
        // by the entity's deadline.
        if (world.getBlockEntity(position) instanceof NativeWaypointEntity entity) entity.endPulse(world);
    }
}
