/*
 * Turns a right-click on a screen block into one control action. activate rejects the click unless
 * the player and position pass its checks, then builds a look ray in block-local coordinates.
 * Yokes go to activateYoke. Other screens first try navigation and chip handlers, then each
 * supported surface slot, routing row faces to activateRows and parked-status faces to
 * handleParkedAction. A true result means the click was consumed; on a client level hits are
 * reported, but no control changes.
 */
package com.evmevel.neoforge.screen;

import com.evmevel.display.DisplayArmGeometry;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.neoforge.vehicle.NativeVehicleStatus;
import com.evmevel.persistence.FrameSettings;
import com.evmevel.persistence.ScreenData;
import com.evmevel.screen.ScreenControlLayout;
import com.evmevel.screen.ScreenFamily;
import com.evmevel.screen.VehicleInstrument;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** Raycast one visible native control face and apply its selected action. */
public final class NativeScreenInteractions {
    private NativeScreenInteractions() {}

    /**
     * Server levels must be called from the server thread or this throws. Client levels run the
     * same checks without that requirement.
     */
    public static boolean activate(Level level, BlockPos pos, Player player,
            InteractionHand hand) {
        if (level instanceof ServerLevel server
                && !server.getServer().isSameThread()) {
            throw new IllegalStateException(
                "Screen interaction requires server thread");
        }
        // Only a main-hand, non-sneaking click counts, and only without the configurizer in hand,
        // by a living non-spectator in the same level within 8 blocks of the centre (64 is 8
        // squared). The chunk must be loaded and the player allowed to interact there.
        if (hand != InteractionHand.MAIN_HAND
                || player.isShiftKeyDown()
                || player.getMainHandItem().is(
                    EvmeVelBootstrap.CONFIGURIZER.get())
                || !player.isAlive() || player.isSpectator()
                || player.level() != level
                || player.distanceToSqr(pos.getCenter()) > 64.0
                || !level.hasChunkAt(pos)
                || !level.mayInteract(player, pos)) return false;
        // On the server the click also requires NativeRedstoneChannels.open to be true; client
        // levels skip this check.
        if (level instanceof ServerLevel serverLevel
                && !NativeRedstoneChannels.open(serverLevel)) return false;
        if (!(level.getBlockEntity(pos)
                instanceof NativeScreenEntity owner) || owner.inert()
                || owner.isRemoved() || owner.getLevel() != level
                || !(owner.getBlockState().getBlock()
                instanceof NativeScreenBlock block)
                || block.family() != owner.family()) return false;
        // The ray starts relative to the block's lower corner: an eye at (10.5, 65.6, -3.2) with
        // pos (10, 64, -4) gives start (0.5, 1.6, 0.8).
        Vec3 start = player.getEyePosition()
            .subtract(Vec3.atLowerCornerOf(pos));
        // Reach is capped at 8, the same limit as the distance check above.
        double reach = Math.min(8.0,
            player.blockInteractionRange());
        Vec3 end = start.add(Vec3.directionFromRotation(
            player.getXRot(), player.getYRot()).scale(reach));
        if (owner.yoke()) return activateYoke(owner, player, start, end);
        int frameMask = 8;
        if (owner.supportsSplitRows()
                && NativeScreenSplitRows.hasRows(
                    owner.visual().frames())) {
            // This extra mask bit is requested only when the family supports split rows and the
            // current frames have rows.
            frameMask |= 0x400;
        }
        NativeScreenEntity.Visual primary = NativeScreenPowerViews
            .prepare(owner, frameMask);
        FrameSettings frames = primary.frames();
        DisplayArmGeometry arm = owner.displayArm()
            ? owner.armShape().geometry() : null;
        // splitRows needs the appearance's split flag and frame rows. split is also true whenever
        // VehicleInstrument.splitPanel accepts the frames, and both stay false for families
        // without split rows.
        boolean splitRows = owner.supportsSplitRows()
                && primary.appearance().split
                && NativeScreenSplitRows.hasRows(frames);
        boolean split = owner.supportsSplitRows() && (splitRows
            || VehicleInstrument.splitPanel(primary.appearance().split,
                frames.splitTop, frames.splitBottom));
        // Navigation and then chip handlers run only on unsplit screens that are not display arms,
        // and the first one that returns true ends the click.
        if (!split && !owner.displayArm()
                && NativeScreenNavigation.activate(owner, player, hand,
                start, end)) return true;
        if (!split && !owner.displayArm()
                && NativeScreenChipInteractions.activate(
                    owner, player, hand, start, end)) return true;
        for (int slot = 0; slot < 2; slot++) {
            if (!owner.family().supportsSlot(slot)) continue;
            // Slot 0 reuses the primary visual; slot 1 is prepared with its own mask. Unsupported
            // or inert slots are skipped.
            NativeScreenEntity.Visual visual = slot == 0 ? primary :
                NativeScreenPowerViews.prepare(owner, 16);
            if (visual.inert()) continue;
            int choice = visual.appearance().surface(slot);
            boolean splitFace = slot == 0 && split;
            // Only a split slot-0 face or a choice of -2 or -3 goes on. Below, -2 leads to row
            // controls and -3 to the parked-status action.
            if (!splitFace && choice != -2 && choice != -3) continue;
            NativeScreenSettings settings = visual.settings();
            ScreenData data = settings.scalar();
            // The chip-deck layout applies only to HALF_CONSOLE with secondary surface -4 and
            // control 1 disabled.
            boolean chipDeck = owner.family()
                == ScreenFamily.HALF_CONSOLE
                    && settings.secondarySurface() == -4
                    && !visual.controls().get(1).enabled();
            // Display arms take their projection from the arm geometry instead of the family
            // layout. A null projection means the slot has no face to hit.
            ScreenControlLayout.Projection p = arm != null
                ? ScreenControlLayout.forArm(arm, slot)
                : ScreenControlLayout.of(owner.family(),
                    block.screenState(owner.getBlockState()), slot,
                    data.smallInput, data.wallPosition,
                    settings.ceilingMounted(),
                    settings.ceilingPosition(), chipDeck,
                    settings.shallowDiagonal());
            if (p == null) continue;
            if (splitFace && splitRows) {
                // Halves 2 and 3 are passed as the slot to activateRows, so their rows come from
                // controls(2) and controls(3). A half whose choice is neither -2 nor -3 does
                // nothing.
                for (int half = 2; half <= 3; half++) {
                    ScreenControlLayout.Projection part =
                        NativeScreenSplitRows.projection(p, frames,
                            half);
                    int selected = NativeScreenSplitRows.choice(
                        frames, half);
                    if (selected == -2 ? activateRows(owner, half,
                            part, start, end) : selected == -3
                            && parkedStatus(owner, player, part,
                                start, end)) {
                        return true;
                    }
                }
                // A split-row face never falls through to the parked action below, even when
                // neither half was hit.
                continue;
            }
            if (!splitFace && choice != -3) {
                if (activateRows(owner, slot, p, start, end))
                    return true;
                continue;
            }
            // A split face without rows samples the parked action through the top and bottom split
            // frames. A -3 face samples the whole projection.
            int action = splitFace
                ? NativeVehicleStatus.parkedAction(
                    frames.splitTop, frames.splitBottom, p,
                    start, end)
                : NativeVehicleStatus.parkedAction(p, start, end);
            if (handleParkedAction(player, pos, action)) return true;
        }
        return false;
    }

    private static boolean parkedStatus(NativeScreenEntity owner,
            Player player, ScreenControlLayout.Projection projection,
            Vec3 start, Vec3 end) {
        return handleParkedAction(player, owner.getBlockPos(),
            NativeVehicleStatus.parkedAction(projection,
                start, end));
    }

    /**
     * A negative action means the ray missed, and any other value consumes the click. Only action
     * 1, from a server player allowed to use the held item at the block, assembles; action 0, for
     * example, returns true and does nothing.
     */
    private static boolean handleParkedAction(Player player,
            BlockPos pos, int action) {
        if (action < 0) return false;
        if (action == 1 && player instanceof ServerPlayer actor
                && player.mayUseItemAt(pos, Direction.UP,
                    player.getMainHandItem())) {
            NativeVehicleStatus.assembleParked(actor, pos);
        }
        return true;
    }

    /**
     * The ray is sampled against the projection and converted to a row index for the slot's row
     * count. A miss (negative index) or a status-only row returns false, and so does a slider row
     * without a valid step. On a client level a valid hit returns true without changing anything.
     */
    private static boolean activateRows(NativeScreenEntity owner,
            int slot, ScreenControlLayout.Projection projection,
            Vec3 start, Vec3 end) {
        ScreenControlLayout.Sample sample = projection.sample(
            start.x, start.y, start.z, end.x, end.y, end.z);
        List<NativeScreenControls.Row> rows =
            owner.controls(slot).rows();
        int row = sample.row(rows.size());
        if (row < 0 || rows.get(row).status()) return false;
        boolean slider = rows.get(row).slider();
        int step = slider ? sample.sliderStep() : -1;
        if (slider && step < 0) return false;
        if (owner.getLevel().isClientSide) return true;
        if (slider) owner.controlService().select(slot, row, step);
        else owner.controlService().toggle(slot, row);
        return true;
    }

    /**
     * The ray is shifted back to world space and clipped against block outlines, so the click
     * counts only if this block is the first thing hit. Among enabled slots the hit with the
     * smallest time wins, and the strict comparison keeps slot 0 on a tie. A status row returns
     * false, and only the server applies the toggle or slider step.
     */
    private static boolean activateYoke(NativeScreenEntity owner,
            Player player, Vec3 start, Vec3 end) {
        Level level = owner.getLevel();
        if (!player.mayUseItemAt(owner.getBlockPos(), Direction.UP,
                player.getMainHandItem())) return false;
        Vec3 offset = Vec3.atLowerCornerOf(owner.getBlockPos());
        BlockHitResult worldHit = level.clip(new ClipContext(
            start.add(offset), end.add(offset),
            ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE,
            player));
        if (worldHit.getType() != HitResult.Type.BLOCK
                || !worldHit.getBlockPos().equals(owner.getBlockPos())) {
            return false;
        }
        int selected = -1;
        NativeYokeGeometry.Face.Sample closest = null;
        for (int slot = 0; slot < 2; slot++) {
            NativeScreenControls controls = owner.controls(slot);
            if (!controls.enabled()) continue;
            NativeYokeGeometry.Face.Sample sample = NativeYokeGeometry
                .face(owner.getBlockState(), slot)
                .sample(start, end, controls.rows().size());
            if (sample != null && (closest == null
                    || sample.time() < closest.time())) {
                closest = sample;
                selected = slot;
            }
        }
        if (closest == null
                || owner.controls(selected).rows()
                    .get(closest.row()).status()) return false;
        if (!level.isClientSide) {
            NativeScreenControls.Row row =
                owner.controls(selected).rows().get(closest.row());
            if (row.slider()) owner.controlService().select(
                    selected, closest.row(), closest.sliderStep());
            else owner.controlService().toggle(
                selected, closest.row());
        }
        return true;
    }
}
