/*
 * Carries out server-side interaction and lifecycle steps for mounted controls, reading and
 * writing power only through the NativeMountedControl passed in. A use is validated through
 * activeTile before power changes inside one signal update batch. Lost support leads to
 * dropUnsupported, and removal releases the redstone channel and wakes blocks around the support.
 */
package com.evmevel.neoforge;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.redstone.NativeSignalUpdateBatch;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

final class NativeMountedControlActions {
    static InteractionResult activate(NativeMountedControl control, BlockState state, Level level,
            BlockPos pos, Player player, float volume, float onPitch) {
        // Sneaking opens configuration instead of pressing; PASS lets other handling run when it
        // cannot open.
        if (player.isShiftKeyDown()) {
            return BinaryControlConfiguration.open(player, level, pos)
                    ? InteractionResult.sidedSuccess(level.isClientSide) : InteractionResult.PASS;
        }
        // The client only reports success; state, tile and sound changes happen on the server.
        if (level.isClientSide) return InteractionResult.SUCCESS;
        NativeBinaryControlBlockEntity tile = activeTile(control, level, pos, player);
        if (tile == null) return InteractionResult.PASS;
        // Momentary controls always switch on and rely on the scheduled tick to turn off; the
        // others toggle, so powered gives false and unpowered gives true.
        boolean on = control.isMomentary() || !control.powered(state);
        NativeSignalUpdateBatch.apply(() -> {
            // Pressing a momentary control that is already on skips the state write and only
            // schedules another tick and clicks.
            if (!control.isMomentary() || !control.powered(state)) {
                level.setBlock(pos, control.withPowered(state, on), Block.UPDATE_CLIENTS);
                tile.setLocalOn(on);
                tile.notifyPhysical();
            }
            if (control.isMomentary()) {
                level.scheduleTick(pos, state.getBlock(), 20);
            }
            level.playSound(null, pos, SoundEvents.LEVER_CLICK, SoundSource.BLOCKS,
                    volume, on ? onPitch : 0.5F);
        });
        return InteractionResult.SUCCESS;
    }

    static NativeBinaryControlBlockEntity activeTile(NativeMountedControl control, Level level,
            BlockPos pos, Player player) {
        // Any failed check yields null, which activate turns into PASS.
        if (!player.isAlive() || player.isSpectator() || !level.hasChunkAt(pos)
                || !level.mayInteract(player, pos) || level.getBlockState(pos).getBlock() != control) {
            return null;
        }
        return level.getBlockEntity(pos) instanceof NativeBinaryControlBlockEntity tile ? tile : null;
    }

    static void neighborChanged(NativeMountedControl control, BlockState state, Level level, BlockPos pos) {
        if (level instanceof ServerLevel server) {
            BlockPos support = pos.relative(control.supportDirection(state));
            // Survival is only tested with the support chunk loaded, because supported() reports
            // an unloaded support as missing and would drop the control.
            if (server.hasChunkAt(support) && !state.canSurvive(server, pos)) {
                control.dropUnsupported(state, server, pos);
            }
        }
    }

    static void removed(NativeMountedControl control, BlockState state, Level level, BlockPos pos,
            BlockState after) {
        // Ignored on the client and when only the same block's state changed, so a power toggle
        // keeps its channel.
        if (state.getBlock() == after.getBlock() || level.isClientSide) return;
        if (level.getBlockEntity(pos) instanceof NativeBinaryControlBlockEntity tile) {
            // Release the control's redstone channel.
            NativeRedstoneChannels.unregister(tile);
        }
        if (control.powered(state)) {
            // After a powered control goes, all six neighbours of its support are told to update,
            // so they re-read redstone; nothing is sent while the support chunk is unloaded.
            BlockPos support = pos.relative(control.supportDirection(state));
            if (!level.hasChunkAt(support)) return;
            for (Direction direction : Direction.values()) {
                BlockPos target = support.relative(direction);
                if (level.hasChunkAt(target)) {
                    level.neighborChanged(target, state.getBlock(), pos);
                }
            }
        }
    }

    private NativeMountedControlActions() {}
}
