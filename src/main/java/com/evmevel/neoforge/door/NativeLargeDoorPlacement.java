/*
 * Writes a 3x3 large door as nine block cells in one attempt, and rolls back to the captured
 * earlier states if any step fails. install first records each cell's prior state and any seated
 * gear section. It then publishes a thread-local scope so that mutating can report which cells
 * this placement is writing. Next it stages every cell, binds each entity to the anchor and
 * configures only the first one. On failure the finally block restores cells in reverse order and
 * lets a surviving root keep the settings; on success it updates gear controllers, join groups and
 * fluid geometry, then publishes every cell.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.gear.NativeGearBlock;
import com.evmevel.neoforge.gear.NativeGearSeatedSection;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.LargeDoorJoin;
import com.evmevel.render.TextureLayoutMode;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public final class NativeLargeDoorPlacement {
    private NativeLargeDoorPlacement() {
    }

    // The 3x3 door footprint currently being written on this thread.
    private record Scope(Level level, BlockPos anchor, Direction face, boolean horizontal) {
    }

    /**
     * install saves the value found here and puts it back afterwards, so a nested placement on the
     * same thread returns the outer scope when it ends.
     */
    private static final ThreadLocal<Scope> ACTIVE = new ThreadLocal<>();

    // True while a placement on this thread is writing the cell at pos.
    public static boolean mutating(Level level, BlockPos pos) {
        Scope scope = ACTIVE.get();
        if (scope == null || scope.level() != level) {
            return false;
        }
        BlockPos anchor = scope.anchor();
        Direction face = scope.face();
        // Column and row are offsets from the anchor; the final equality test rejects any position
        // whose offsets fall in 0..2 but which is not exactly that grid cell.
        int column = NativeLargeDoorLifecycle.distance(anchor, pos, face.getCounterClockWise());
        int row = NativeLargeDoorLifecycle.distance(anchor, pos, NativeLargeDoorLifecycle.rows(face, scope.horizontal()));
        return column >= 0 && column < 3 && row >= 0 && row < 3
                && pos.equals(NativeLargeDoorLifecycle.cell(anchor, face, scope.horizontal(), column, row));
    }

    /**
     * With a null tag this uses fresh defaults and layout 0; otherwise settings come from the tag
     * and an invalid layout throws instead of being clamped.
     */
    public static NativeDoorSettings choices(CompoundTag configured, int depth) {
        NativeDoorSettings settings = configured == null
                ? NativeDoorSettings.fresh(true, false)
                : NativeDoorSettings.read(configured);
        // An int DoorTextureLayout wins; without it, the boolean DoorTileTexture maps true to 1
        // and false to 0.
        int layout = configured == null ? 0
                : configured.contains("DoorTextureLayout", Tag.TAG_INT) ? configured.getInt("DoorTextureLayout")
                : configured.getBoolean("DoorTileTexture") ? 1 : 0;
        if (!TextureLayoutMode.valid(layout)) {
            throw new IllegalArgumentException("Invalid configured Large Door texture layout");
        }
        SpaceDoorData door = settings.door();
        int panelMode = settings.rawPanelMode();
        // Panel mode 2 is only kept for flush doors; recessed doors fall back to mode 1.
        if (depth != 0 && panelMode == 2) {
            panelMode = 1;
        }
        // The door data is rebuilt so its flush flag equals depth == 0, and the tile flag is set
        // only for layout 1; for example depth 2 with panel mode 2 yields a recessed door with
        // panel mode 1.
        return new NativeDoorSettings(
                new SpaceDoorData(door.design, door.detail, door.framed, door.direction, depth == 0, door.sliding,
                        door.hinges, door.trigger, door.panel),
                settings.faceTexture(), layout, layout == 1, depth, panelMode,
                settings.securityMode(), settings.securityAllowed(), settings.frames(), settings.glass(),
                settings.irisBlades(), settings.diagonalFrameCorners());
    }

    /**
     * A null tag gives no channels; otherwise the channel list is read from the tag.
     */
    static ChannelList channels(CompoundTag tag) {
        if (tag == null) {
            return ChannelList.EMPTY;
        }
        // The single SpaceDoorChannel value is clamped to at least 0 and becomes a one-entry
        // fallback.
        ChannelList legacy = ChannelList.of(Math.max(0, tag.getInt("SpaceDoorChannel")));
        try {
            // A RedstoneChannels int array takes priority; if ChannelList.of rejects it, the
            // legacy single channel is used instead.
            return tag.contains("RedstoneChannels", Tag.TAG_INT_ARRAY) ? ChannelList.of(tag.getIntArray("RedstoneChannels")) : legacy;
        } catch (IllegalArgumentException malformed) {
            return legacy;
        }
    }

    /**
     * Vertical placement: delegates with horizontal set to false.
     */
    static boolean install(
            BlockPlaceContext context,
            NativeLargeDoorBlock block,
            BlockPos anchor,
            Direction face,
            NativeDoorSettings settings,
            ChannelList channels,
            CompoundTag recovery,
            Runnable transfer
    ) {
        return install(context, block, anchor, face, false, settings, channels, recovery, transfer);
    }

    /**
     * Delegates with join set to false.
     */
    static boolean install(
            BlockPlaceContext context,
            NativeLargeDoorBlock block,
            BlockPos anchor,
            Direction face,
            boolean horizontal,
            NativeDoorSettings settings,
            ChannelList channels,
            CompoundTag recovery,
            Runnable transfer
    ) {
        return install(context, block, anchor, face, horizontal, settings, channels, recovery, transfer, false);
    }

    /**
     * Returns false without throwing when the level is not a server level, a gear seat changed, a
     * cell write did not stick, a joined member refused the player, or recovery data could not be
     * restored; in every one of these cases transfer is not run.
     */
    static boolean install(
            BlockPlaceContext context,
            NativeLargeDoorBlock block,
            BlockPos anchor,
            Direction face,
            boolean horizontal,
            NativeDoorSettings settings,
            ChannelList channels,
            CompoundTag recovery,
            Runnable transfer,
            boolean join
    ) {
        if (!(context.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        BlockState state = block.defaultBlockState().setValue(NativeLargeDoorBlock.FACING, face);
        // Seated gear sections are captured along Y for a horizontal door and along the face axis
        // otherwise.
        Direction.Axis normal = horizontal ? Direction.Axis.Y : face.getAxis();
        BlockPos[] cells = new BlockPos[9];
        BlockState[] previous = new BlockState[9];
        NativeLargeDoorEntity[] owners = new NativeLargeDoorEntity[9];
        NativeGearSeatedSection[] sections = new NativeGearSeatedSection[9];
        for (int x = 0; x < 3; x++) {
            for (int y = 0; y < 3; y++) {
                // index = x * 3 + y, so column 0, row 0 is index 0, and that cell's entity becomes
                // the root that receives the settings.
                int index = x * 3 + y;
                BlockPos pos = NativeLargeDoorLifecycle.cell(anchor, face, horizontal, x, y);
                cells[index] = pos;
                previous[index] = level.getBlockState(pos);
                if (previous[index].getBlock() instanceof NativeGearBlock) {
                    try {
                        // A failed capture returns before any block is written or the scope is
                        // set, so nothing needs to be undone.
                        sections[index] = NativeGearSeatedSection.capture(level, pos, normal);
                    } catch (IllegalArgumentException changed) {
                        return false;
                    }
                }
            }
        }
        Scope old = ACTIVE.get();
        ACTIVE.set(new Scope(level, anchor, face, horizontal));
        boolean success = false;
        Throwable original = null;
        try {
            for (int i = 0; i < cells.length; i++) {
                BlockPos pos = cells[i];
                NativeGearSeatedSection section = sections[i];
                // Gear cells go through the seated section, which wraps the same stagePart call.
                boolean written = section == null
                        ? block.stagePart(level, pos, state)
                        : section.placeDoor(level, state, () -> block.stagePart(level, pos, state));
                // A write counts only if it reported success, the cell holds exactly the staged
                // state and its entity is a large door part.
                if (!written || level.getBlockState(pos) != state
                        || !(level.getBlockEntity(pos) instanceof NativeLargeDoorEntity part)) {
                    return false;
                }
                owners[i] = part;
                part.assign(anchor, horizontal);
                if (section != null) {
                    part.seatArm(section);
                }
                // Only the root carries join, settings and channels; the other eight parts just
                // point back to the anchor.
                if (i == 0) {
                    part.setJoin(join);
                    part.installPlacement(settings, channels);
                }
            }
            // Every cell must still hold the entity written for it.
            for (int i = 0; i < cells.length; i++) {
                if (level.getBlockEntity(cells[i]) != owners[i]) {
                    return false;
                }
            }
            // When joining, every other member of the resulting group must permit this player, or
            // the whole placement is undone.
            if (join) {
                LargeDoorJoin.Group<NativeLargeDoorEntity> group = NativeLargeDoorJoins.group(owners[0]);
                for (NativeLargeDoorEntity member : group.members) {
                    if (member != owners[0] && !NativeLargeDoorLifecycle.permitted(level, member, context.getPlayer())) {
                        return false;
                    }
                }
            }
            if (recovery != null && !owners[0].restoreOpaqueCredentialRecovery(recovery, level.registryAccess())) {
                return false;
            }
            // transfer runs last, only after every check has passed.
            transfer.run();
            success = true;
            return true;
        } catch (RuntimeException | Error failure) {
            // The thrown failure is kept so that rollback errors can be attached to it as
            // suppressed instead of hiding it.
            original = failure;
            throw failure;
        } finally {
            Throwable rollbackFailure = null;
            try {
                if (!success) {
                    // Undo the written cells in reverse order, collecting any failures.
                    for (int i = cells.length - 1; i >= 0; i--) {
                        BlockPos pos = cells[i];
                        try {
                            // A cell is restored only if it still holds this block and either the
                            // entity written for it or, for a cell with no recorded entity, the
                            // exact staged state; cells changed by anything else are left alone.
                            if (level.getBlockState(pos).is(block) && (owners[i] == null ? level.getBlockState(pos) == state : level.getBlockEntity(pos) == owners[i])) {
                                // A refused restorePart is accepted when the cell already matches
                                // its earlier state.
                                if (!block.restorePart(level, pos, previous[i]) && level.getBlockState(pos) != previous[i]) {
                                    throw new IllegalStateException("Large Door placement rollback refused at " + pos);
                                }
                                if (sections[i] != null) {
                                    // The gear tile is restored after the block cell is put back.
                                    sections[i].restoreTile(level);
                                }
                            }
                        } catch (RuntimeException | Error failure) {
                            if (rollbackFailure == null) {
                                rollbackFailure = failure;
                            } else {
                                rollbackFailure.addSuppressed(failure);
                            }
                        }
                    }
                    // A root that survived the rollback keeps the placement data.
                    if (level.getBlockState(anchor).is(block) && level.getBlockEntity(anchor) instanceof NativeLargeDoorEntity root
                            && (owners[0] == null || root == owners[0])) {
                        // The root is reconfigured here because rollback may have cleared its
                        // data; recovery is reapplied only if the root holds none, then kept for
                        // later.
                        root.assign(anchor, horizontal);
                        root.setJoin(join);
                        root.installPlacement(settings, channels);
                        if (recovery != null && root.opaqueCredentialRecovery().isEmpty()) {
                            root.restoreOpaqueCredentialRecovery(recovery, level.registryAccess());
                        }
                        root.retainPlacementRecovery();
                    }
                }
            } finally {
                // The scope is cleared only after the rollback, so the rollback's own writes still
                // count as mutating.
                if (old == null) {
                    ACTIVE.remove();
                } else {
                    ACTIVE.set(old);
                }
            }
            if (rollbackFailure != null) {
                if (original == null) {
                    // With no original exception, this throw replaces the false return; otherwise
                    // the rollback failure is attached to the original, which keeps propagating.
                    throw new IllegalStateException("Large Door rollback failed; surviving root retains ownership",
                            rollbackFailure);
                }
                original.addSuppressed(rollbackFailure);
            }
            // The follow-up work runs after the scope is cleared, in this order: gear controllers,
            // join cache invalidation and flush, fluid geometry for each part, then publishing
            // each cell.
            if (success) {
                for (NativeGearSeatedSection section : sections) {
                    if (section != null) {
                        section.updateController(level, true);
                    }
                }
                NativeLargeDoorJoins.invalidate(owners[0]);
                NativeLargeDoorJoins.flush(level);
                for (NativeLargeDoorEntity owner : owners) {
                    owner.refreshFluidGeometry();
                }
                for (BlockPos cell : cells) {
                    block.publishPart(level, cell, state);
                }
            }
        }
    }
}
