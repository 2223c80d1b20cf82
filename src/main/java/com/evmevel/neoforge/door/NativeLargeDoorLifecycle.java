/*
 * Keeps the 3x3 large door's nine cells together as one unit, addressed from an anchor cell
 * through cell(), whose block entity (the root) holds the facing, settings and join state. Block
 * callbacks route into removed, neighbor/check and restoreDisplaced, which test whether the door
 * is complete and supported and tear down or restore cells. Per-thread REMOVING and RESTORING
 * scopes mark cascades that are already running, so that re-entrant callbacks return early instead
 * of recursing. Open and power changes always go through setGroupState for the whole join group,
 * which can hold a door open while an arm blocks the opening. breaking and toggle enforce that
 * same rule for players.
 */
package com.evmevel.neoforge.door;

import com.evmevel.neoforge.NativeConfigurationAccess;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.gear.NativeGearSeatedSection;
import com.evmevel.neoforge.gear.NativeGearTargets;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;
import com.evmevel.persistence.SpaceDoorData;
import com.evmevel.render.LargeDoorJoin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.event.level.BlockEvent;

/** Cell-aware lifecycle of 3x3 large doors: support, removal, power and open state. */
@EventBusSubscriber(modid = "evmevel")
public final class NativeLargeDoorLifecycle {
    private NativeLargeDoorLifecycle() {}
    /**
     * Scope set by removed() while it clears sibling cells, so the removal callbacks those cells
     * trigger skip the cascade. Each caller restores the previous value in finally, so an outer
     * scope survives nested removals.
     */
    private static final ThreadLocal<Removal> REMOVING = new ThreadLocal<>();

    private record Removal(Level level, BlockPos anchor) {}

    private record Restoring(Level level, BlockPos pos) {}

    /**
     * Scope set by removePart while it writes a seated section's state at one position, so
     * restoreDisplaced skips that exact position.
     */
    private static final ThreadLocal<Restoring> RESTORING = new ThreadLocal<>();

    /**
     * Direction in which rows advance: a vertical door stacks its rows upward, and a horizontal
     * door extends them along its facing.
     */
    static Direction rows(Direction face, boolean horizontal) {
        return horizontal ? face : Direction.UP;
    }

    /**
     * Columns step counter-clockwise of the facing and rows step along rows(). For example, a
     * vertical NORTH door at column 2, row 1 gives anchor + 2 west + 1 up. Row -1 is the support
     * line and row -3 is the anchor of a door directly below.
     */
    static BlockPos cell(BlockPos anchor, Direction face, boolean horizontal,
                          int column, int row) {
        return anchor.relative(face.getCounterClockWise(), column)
                .relative(rows(face, horizontal), row);
    }

    /**
     * Signed offset from anchor to cell along a unit axis, as a dot product. For example, anchor
     * (0,0,0), cell (0,2,0) and UP give 2.
     */
    static int distance(BlockPos anchor, BlockPos cell, Direction axis) {
        return (cell.getX() - anchor.getX()) * axis.getStepX()
                + (cell.getY() - anchor.getY()) * axis.getStepY()
                + (cell.getZ() - anchor.getZ()) * axis.getStepZ();
    }

    public static boolean loaded(LevelReader level, BlockPos pos) {
        return NativeDoorLifecycle.loaded(level, pos);
    }

    /**
     * Only returns an entity that is its own anchor. The anchor must be loaded and hold the same
     * block as pos, so a part pointing at a missing or replaced anchor yields null.
     */
    public static NativeLargeDoorEntity root(Level level, BlockPos pos) {
        if (!loaded(level, pos)
                || !(level.getBlockState(pos).getBlock() instanceof NativeLargeDoorBlock block)
                || !(level.getBlockEntity(pos) instanceof NativeLargeDoorEntity part)) return null;
        BlockPos anchor = part.anchorPos();
        return loaded(level, anchor) && level.getBlockState(anchor).is(block)
                && level.getBlockEntity(anchor) instanceof NativeLargeDoorEntity root && root.isAnchor()
                ? root : null;
    }

    /**
     * Three conditions must all hold: this cell is OPEN, the root is OPEN, and an iris door has
     * reached irisStep(true) == 16. A cell whose OPEN flag is out of sync with its root therefore
     * does not count as a passage.
     */
    public static boolean isOpenPassage(Level level, BlockPos pos, BlockState state) {
        if (!(state.getBlock() instanceof NativeLargeDoorBlock)
                || !state.getValue(NativeLargeDoorBlock.OPEN)) return false;
        NativeLargeDoorEntity root = root(level, pos);
        return root != null && root.getBlockState().getValue(NativeLargeDoorBlock.OPEN)
                && (!root.settings().iris() || root.irisStep(true) == 16);
    }

    public static boolean isOpenHorizontal(Level level, BlockPos pos, BlockState state) {
        // Calling root() again here cannot return null, because isOpenPassage has just found a
        // root.
        return isOpenPassage(level, pos, state) && root(level, pos).isHorizontal();
    }

    /**
     * The entity at the anchor must be this exact instance, so a stale root object is rejected.
     * All nine cells must then be loaded, hold the same block and point back to this anchor.
     */
    public static boolean complete(Level level, NativeLargeDoorEntity root) {
        BlockPos anchor = root.getBlockPos();
        if (!loaded(level, anchor) || !root.isAnchor()
                || !(level.getBlockState(anchor).getBlock() instanceof NativeLargeDoorBlock block)
                || level.getBlockEntity(anchor) != root) return false;
        Direction face = root.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
            BlockPos cell = cell(anchor, face, root.isHorizontal(), x, y);
            if (!loaded(level, cell) || !level.getBlockState(cell).is(block)
                    || !(level.getBlockEntity(cell) instanceof NativeLargeDoorEntity part)
                    || !part.anchorPos().equals(anchor)) return false;
        }
        return true;
    }

    /**
     * Produces vanilla door properties for rendering. Only the root's own cell reports LOWER, and
     * every other cell reports UPPER. Without a root the fallback state is used, and its half is
     * UPPER even at the anchor position.
     */
    public static BlockState resolved(Level level, BlockPos pos, BlockState fallback) {
        NativeLargeDoorEntity root = root(level, pos);
        return (root == null ? fallback : root.getBlockState())
                .setValue(NativeLargeDoorBlock.PAIRED, true)
                .setValue(NativeLargeDoorBlock.HINGE, DoorHingeSide.RIGHT)
                .setValue(NativeLargeDoorBlock.HALF, root != null && pos.equals(root.getBlockPos())
                        ? DoubleBlockHalf.LOWER : DoubleBlockHalf.UPPER);
    }

    public static boolean supported(Level level, BlockPos anchor, Direction face) {
        return supported(level, anchor, face, false);
    }

    /**
     * A door is supported by a sturdy row beneath it or by a supported door three rows below. An
     * installed door with joining enabled is also supported when a joining door sits beside it. No
     * settings are passed, so a neighbour's compatibility is not checked here.
     */
    public static boolean supported(Level level, BlockPos anchor, Direction face, boolean horizontal) {
        return solidSupport(level, anchor, face, horizontal)
                || supportDoor(level, anchor, face, horizontal) != null
                || loaded(level, anchor)
                && level.getBlockEntity(anchor) instanceof NativeLargeDoorEntity installed
                && (installed.joinEnabled() && besideJoining(level, anchor, face, horizontal, null));
    }

    /**
     * Looks exactly three blocks to either side along the column axis, which is where an adjacent
     * 3x3 anchor would be. A null settings skips the compatibility test.
     */
    static boolean besideJoining(Level level, BlockPos anchor, Direction face,
                                boolean horizontal, NativeDoorSettings settings) {
        for (Direction step : new Direction[]{face.getCounterClockWise(), face.getClockWise()}) {
            NativeLargeDoorEntity neighbour = NativeLargeDoorJoins.anchor(
                    level, anchor.relative(step, 3), face, horizontal);
            if (neighbour != null && neighbour.joinEnabled()
                    && (settings == null
                    || NativeLargeDoorJoins.compatible(neighbour.settings(), settings))) return true;
        }
        return false;
    }

    /**
     * All three cells of row -1 must be loaded and sturdy on the face toward the door. A single
     * missing or unloaded block fails the whole check.
     */
    static boolean solidSupport(Level level, BlockPos anchor, Direction face, boolean horizontal) {
        Direction side = rows(face, horizontal);
        for (int x = 0; x < 3; x++) {
            BlockPos support = cell(anchor, face, horizontal, x, -1);
            if (!loaded(level, support)
                    || !level.getBlockState(support).isFaceSturdy(level, support, side)) return false;
        }
        return true;
    }

    /**
     * Only returns the door below when that door has its own solid support. Support therefore
     * passes down through one stacked door, not an unbounded chain.
     */
    static NativeLargeDoorEntity supportDoor(Level level, BlockPos anchor, Direction face, boolean horizontal) {
        BlockPos below = cell(anchor, face, horizontal, 0, -3);
        NativeLargeDoorEntity support = NativeLargeDoorJoins.anchor(level, below, face, horizontal);
        return support != null && solidSupport(level, below, face, horizontal) ? support : null;
    }

    /**
     * Without join, only solid support counts. With join, a side neighbour or a door below must
     * also accept these settings. The door below must also be mutable before a new door may rest
     * on it.
     */
    static boolean placementSupported(Level level, BlockPos anchor, Direction face,
                                      boolean horizontal, NativeDoorSettings settings, boolean join) {
        if (solidSupport(level, anchor, face, horizontal)) return true;
        if (!join) return false;
        if (besideJoining(level, anchor, face, horizontal, settings)) return true;
        NativeLargeDoorEntity support = supportDoor(level, anchor, face, horizontal);
        return support != null && support.joinEnabled()
                && NativeLargeDoorJoins.compatible(support.settings(), settings)
                && NativeLargeDoorJoins.mutable(level, support);
    }

    /**
     * Only the level is compared, so every cell in the level counts while a removal is running on
     * this thread.
     */
    public static boolean removing(Level level) {
        return REMOVING.get() != null && REMOVING.get().level() == level;
    }

    static boolean restoring(Level level, BlockPos pos) {
        Restoring scope = RESTORING.get();
        return scope != null && scope.level() == level && scope.pos().equals(pos);
    }

    /**
     * A part retaining its seated arm is left in place and returns false. A plain part is removed
     * without drops. A part with a seated Extender section is replaced by that section's state and
     * tile instead of air.
     */
    static boolean removePart(Level level, BlockPos pos, NativeLargeDoorEntity part) {
        if (part.retainedSeatedArm()) return false;
        NativeGearSeatedSection section = part.seatedArm();
        if (section == null || !(level instanceof net.minecraft.server.level.ServerLevel world)) {
            return level.removeBlock(pos, false);
        }
        Restoring prior = RESTORING.get();
        // Flag 3 on the following setBlock fires neighbour and removal callbacks. Marking this
        // position first stops restoreDisplaced from undoing the write.
        RESTORING.set(new Restoring(level, pos));
        try {
            if (!level.setBlock(pos, section.state(), 3)) {
                return false;
            }
            section.restoreTile(world);
            return true;
        } finally {
            if (prior == null) RESTORING.remove();
            else RESTORING.set(prior);
        }
    }

    /**
     * Runs after a cell's block was replaced, except during our own section writes or placement
     * mutations. It puts back whatever the part holds: either the door itself, or its seated
     * section.
     */
    static void restoreDisplaced(Level level, BlockPos pos, BlockState old, NativeLargeDoorEntity part) {
        if (!(level instanceof net.minecraft.server.level.ServerLevel world)
                || restoring(level, pos) || NativeLargeDoorPlacement.mutating(level, pos)) return;
        if (part.retainedSeatedArm()) {
            // setBlock also returns false when the state is already old. The second check only
            // throws when the door state really failed to return.
            if (!level.setBlock(pos, old, 3)
                    && level.getBlockState(pos) != old) {
                throw new IllegalStateException("Retained seated Arm door could not be restored");
            }
            // The block entity was detached by the replacement. Clearing its removed mark and
            // reattaching it keeps the same part, and the arm it retains.
            part.clearRemoved();
            level.setBlockEntity(part);
        } else if (part.seatedArm() != null) {
            NativeGearSeatedSection section = part.seatedArm();
            // Skipping the write when the state is already in place avoids a false failure from
            // setBlock reporting no change.
            if (level.getBlockState(pos) != section.state()
                    && !level.setBlock(pos, section.state(), 3)) {
                throw new IllegalStateException("Seated Extender section could not be restored");
            }
            section.restoreTile(world);
        }
    }

    public static void removed(Level level, BlockPos pos, BlockState state, NativeLargeDoorBlock block) {
        if (NativeLargeDoorPlacement.mutating(level, pos)) return;
        BlockEntity raw = level.getBlockEntity(pos);
        NativeLargeDoorEntity removed = raw instanceof NativeLargeDoorEntity part ? part : null;
        // A nested call from a sibling cell removed during the cascade only updates the water
        // gush. The outer call is already removing the rest of the door.
        if (removing(level)) {
            if (!level.isClientSide && removed != null) {
                NativeDoorWaterGush.update(removed, true);
            }
            return;
        }
        // Without a part entity, the removed position itself is treated as the anchor, and the
        // door is taken as vertical.
        BlockPos anchor = removed == null ? pos : removed.anchorPos();
        Direction face = state.getValue(NativeLargeDoorBlock.FACING);
        boolean horizontal = removed != null && removed.isHorizontal();
        if (removed != null) NativeLargeDoorJoins.invalidate(removed);
        Removal previous = REMOVING.get();
        REMOVING.set(new Removal(level, anchor));
        try {
            if (!level.isClientSide && removed != null) {
                NativeDoorWaterGush.update(removed, true);
            }
            // Contents are dropped once, from the root, and only while the anchor entity still
            // exists. A cascade started by breaking a non-anchor cell therefore still drops them.
            if (!level.isClientSide && loaded(level, anchor)
                    && level.getBlockEntity(anchor) instanceof NativeLargeDoorEntity root
                    && root.isAnchor()) block.dropOwnedContents(level, pos, root);
            // The removed cell is skipped, and cells belonging to another anchor are left alone.
            // Each sibling goes through removePart, so seated sections come back rather than
            // vanishing.
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
                BlockPos at = cell(anchor, face, horizontal, x, y);
                if (!at.equals(pos) && loaded(level, at)
                        && level.getBlockState(at).is(block)
                        && level.getBlockEntity(at) instanceof NativeLargeDoorEntity part
                        && part.anchorPos().equals(anchor)) removePart(level, at, part);
            }
        } finally {
            if (previous == null) REMOVING.remove();
            else REMOVING.set(previous);
        }
    }

    public static void neighbor(Level level, BlockPos pos, NativeLargeDoorBlock block) {
        check(level, pos, block, false);
    }

    /**
     * Two-phase validation: the neighbour pass (settled false) only schedules a tick two ticks
     * later. The scheduled pass (settled true) acts, so a door is not destroyed by transient
     * states during multi-block edits.
     */
    static void check(Level level, BlockPos pos, NativeLargeDoorBlock block, boolean settled) {
        if (level.isClientSide || removing(level) || NativeLargeDoorPlacement.mutating(level, pos)) return;
        NativeLargeDoorEntity root = root(level, pos);
        if (root == null) {
            // An orphan part is only cleared when its anchor's chunk is loaded. A part whose
            // anchor is in an unloaded chunk is kept until it can be judged.
            if (level.getBlockEntity(pos) instanceof NativeLargeDoorEntity part
                    && loaded(level, part.anchorPos())) {
                if (settled) level.removeBlock(pos, false);
                else level.scheduleTick(pos, block, 2);
            }
            return;
        }
        BlockPos anchor = root.getBlockPos();
        Direction face = root.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        // Rows -1 to 2 cover the support row and the door. If any of these twelve cells is
        // unloaded, no verdict is reached and the door is left untouched.
        for (int x = 0; x < 3; x++) for (int y = -1; y < 3; y++) {
            if (!loaded(level, cell(anchor, face, root.isHorizontal(), x, y))) return;
        }
        // A sound door only reports an input change, and only on the neighbour pass. A broken door
        // is rechecked on the next tick and destroyed with drops if still broken, unless ramp
        // owners hold the anchor.
        if (complete(level, root) && supported(level, anchor, face, root.isHorizontal())) {
            if (!settled) root.localInputChanged();
        } else if (!settled) {
            level.scheduleTick(anchor, block, 2);
        } else if (!NativeRampHeldOwners.blocked(level, anchor)) {
            level.destroyBlock(anchor, true);
        }
    }

    /**
     * Server only. Tests every member of the join group and stops at the first one with an arm
     * collision box inside its opening.
     */
    private static boolean armPassesThrough(
            Level level, LargeDoorJoin.Group<NativeLargeDoorEntity> group) {
        if (level.isClientSide) return false;
        for (NativeLargeDoorEntity member : group.members) {
            BlockPos start = member.getBlockPos();
            Direction face = member.getBlockState().getValue(NativeLargeDoorBlock.FACING);
            BlockPos end = cell(start, face, member.isHorizontal(), 2, 2);
            // The box spans all nine cells. Deflating it by a tiny margin keeps arms that merely
            // touch the outer faces from counting.
            AABB aperture = new AABB(start).minmax(new AABB(end)).deflate(1.0e-7);
            // A one-element array lets the lambda record a hit. Later arms are not tested once one
            // matches.
            boolean[] occupied = {false};
            NativeGearTargets.visit(level, aperture, arm -> {
                        if (!occupied[0]) {
                            occupied[0] = arm.collisionBoxes().stream()
                                    .anyMatch(aperture::intersects);
                        }
            });
            if (occupied[0]) return true;
        }
        return false;
    }

    /**
     * True if any loaded cell keeps an unavailable seated arm, in which case the door must not be
     * broken.
     */
    private static boolean retainsArmReceipt(Level level, NativeLargeDoorEntity root) {
        BlockPos anchor = root.getBlockPos();
        Direction face = root.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
            BlockPos pos = cell(anchor, face, root.isHorizontal(), x, y);
            if (loaded(level, pos)
                    && level.getBlockEntity(pos) instanceof NativeLargeDoorEntity part
                    && part.retainedSeatedArm()) return true;
        }
        return false;
    }

    @SubscribeEvent
    public static void breaking(BlockEvent.BreakEvent event) {
        // Cancels three kinds of break. An orphan part retaining an arm, a door with any retaining
        // cell, or a group with an arm through its opening keeps its blocks, and the player sees
        // why.
        if (!(event.getLevel() instanceof net.minecraft.server.level.ServerLevel level)
                || !(event.getState().getBlock() instanceof NativeLargeDoorBlock)) return;
        NativeLargeDoorEntity door = root(level, event.getPos());
        if (door == null) {
            if (level.getBlockEntity(event.getPos())
                    instanceof NativeLargeDoorEntity part && part.retainedSeatedArm()) {
                event.setCanceled(true);
                event.getPlayer().displayClientMessage(Component.literal(
                        "This Large Door retains an unavailable Extender section"), true);
            }
            return;
        }
        if (retainsArmReceipt(level, door)) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.literal(
                    "This Large Door retains an unavailable Extender section"), true);
            return;
        }
        if (armPassesThrough(level, NativeLargeDoorJoins.group(door))) {
            event.setCanceled(true);
            event.getPlayer().displayClientMessage(Component.literal(
                    "Remove the arm from the doorway before breaking this Large Door"), true);
        }
    }

    public static boolean setState(Level level, NativeLargeDoorEntity root,
                                   boolean powered, boolean open) {
        return setGroupState(level, NativeLargeDoorJoins.group(root), powered, open);
    }

    /**
     * Every member must be mutable, or nothing changes and false is returned. A close request
     * while the anchor is open and an arm passes through is turned into staying open, and the
     * method returns false.
     */
    private static boolean setGroupState(
            Level level,
            LargeDoorJoin.Group<NativeLargeDoorEntity> group,
            boolean powered,
            boolean open
    ) {
        for (NativeLargeDoorEntity member : group.members) {
            if (!NativeLargeDoorJoins.mutable(level, member)) return false;
        }
        boolean heldOpen = !open
                && group.anchor.getBlockState().getValue(NativeLargeDoorBlock.OPEN)
                && armPassesThrough(level, group);
        if (heldOpen) open = true;
        boolean changed = false;
        for (NativeLargeDoorEntity member : group.members) {
            // The non-short-circuit |= applies writeState to every member even after one has
            // already reported a change.
            changed |= writeState(level, member, powered, open);
        }
        if (changed) {
            // One sound per group, at the leader, and only when some member actually changed OPEN.
            level.playSound(null, group.anchor.getBlockPos(),
                    open ? SoundEvents.IRON_DOOR_OPEN : SoundEvents.IRON_DOOR_CLOSE,
                    SoundSource.BLOCKS, 1.0F, 1.0F);
        }
        for (NativeLargeDoorEntity member : group.members) {
            BlockPos anchor = member.getBlockPos();
            Direction face = member.getBlockState().getValue(NativeLargeDoorBlock.FACING);
            for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
                if (level.getBlockEntity(cell(anchor, face, member.isHorizontal(), x, y))
                        instanceof NativeLargeDoorEntity part) {
                    // Every cell refreshes its fluid geometry. Only horizontal doors whose open
                    // state changed also get openingChanged.
                    if (changed && member.isHorizontal()) part.openingChanged();
                    part.refreshFluidGeometry();
                }
            }
        }
        return !heldOpen;
    }

    /**
     * changed reflects only OPEN. POWERED is still written to all nine cells. Flag 2 sends updates
     * to clients without neighbour updates, and each changed cell is queued for fluid
     * recalculation.
     */
    private static boolean writeState(Level level, NativeLargeDoorEntity root,
                                      boolean powered, boolean open) {
        BlockPos anchor = root.getBlockPos();
        Direction face = root.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        boolean changed = root.getBlockState().getValue(NativeLargeDoorBlock.OPEN) != open;
        // For an iris door, irisStep is called with the opposite of the target before the cell
        // writes. Afterwards it is called with the root's resulting OPEN value.
        if (changed && root.settings().iris()) root.irisStep(!open);
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
            BlockPos pos = cell(anchor, face, root.isHorizontal(), x, y);
            BlockState old = level.getBlockState(pos);
            BlockState next = old.setValue(NativeLargeDoorBlock.OPEN, open)
                    .setValue(NativeLargeDoorBlock.POWERED, powered);
            if (old != next) {
                level.setBlock(pos, next, 2);
                NativeFluidWorld.queueAt(level, pos);
            }
        }
        if (changed && root.settings().iris()) {
            root.irisStep(root.getBlockState().getValue(NativeLargeDoorBlock.OPEN));
        }
        return changed;
    }

    /**
     * The strongest redstone power over the loaded cells. For example, eight cells at 0 and one at
     * 7 give 7. A non-anchor entity reports 0.
     */
    public static int localPower(Level level, NativeLargeDoorEntity root) {
        if (!root.isAnchor()) return 0;
        int result = 0;
        Direction face = root.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
            BlockPos cell = cell(root.getBlockPos(), face, root.isHorizontal(), x, y);
            if (loaded(level, cell)) result = Math.max(result, NativeDoorLifecycle.power(level, cell));
        }
        return result;
    }

    public static void updatePower(NativeLargeDoorEntity root) {
        Level level = root.getLevel();
        // Server only. The entity must be its own root, the door must be complete, and no
        // placement recovery may be running.
        if (level == null || level.isClientSide || root(level, root.getBlockPos()) != root
                || !complete(level, root)
                || root.placementRecovery()) return;
        LargeDoorJoin.Group<NativeLargeDoorEntity> group = NativeLargeDoorJoins.group(root);
        boolean powered = false;
        for (NativeLargeDoorEntity member : group.members) {
            // The group is powered if any member has a channel signal or a positive local control
            // signal.
            powered |= member.channelSignal() || member.controlLocalSignal() > 0;
        }
        NativeLargeDoorEntity leader = group.anchor;
        NativeDoorSettings settings = leader.settings();
        // The leader's settings decide for the whole group. Security mode uses its security state,
        // and trigger 0 keeps the current open state for manual doors. Any other trigger maps the
        // combined power through SpaceDoorData.openForSignal.
        boolean open = settings.securityMode() > 0 ? leader.securityOpen()
                : settings.door().trigger == 0
                ? leader.getBlockState().getValue(NativeLargeDoorBlock.OPEN)
                : SpaceDoorData.openForSignal(settings.door().trigger, powered);
        setGroupState(level, group, powered, open);
    }

    public static boolean authorized(Level level, NativeLargeDoorEntity root, Player player) {
        return NativeConfigurationAccess.canEditDialog(player, root)
                && permitted(level, root, player);
    }

    /**
     * The door must be mutable, and the player must be allowed to interact and use the main-hand
     * item at all nine cells. The side checked is the rows direction.
     */
    static boolean permitted(Level level, NativeLargeDoorEntity root, Player player) {
        if (!NativeLargeDoorJoins.mutable(level, root)) return false;
        Direction face = root.getBlockState().getValue(NativeLargeDoorBlock.FACING);
        Direction side = rows(face, root.isHorizontal());
        for (int x = 0; x < 3; x++) for (int y = 0; y < 3; y++) {
            BlockPos pos = cell(root.getBlockPos(), face, root.isHorizontal(), x, y);
            if (!level.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, side, player.getMainHandItem())) return false;
        }
        return true;
    }

    public static void toggle(Level level, BlockPos pos) {
        toggle(level, pos, null);
    }

    /**
     * Only manual doors toggle: no security mode and trigger 0. Without a player, permission
     * checks are skipped. With a player, every group member must permit them.
     */
    public static boolean toggle(Level level, BlockPos pos, Player player) {
        NativeLargeDoorEntity root = root(level, pos);
        if (root == null || root.settings().securityMode() != 0
                || root.settings().door().trigger != 0) return false;
        LargeDoorJoin.Group<NativeLargeDoorEntity> group = NativeLargeDoorJoins.group(root);
        if (player != null) {
            for (NativeLargeDoorEntity member : group.members) {
                if (!permitted(level, member, player)) return false;
            }
        }
        BlockState state = group.anchor.getBlockState();
        // The current POWERED value is kept and only OPEN is flipped, using the leader's state.
        boolean toggled = setGroupState(level, group,
                state.getValue(NativeLargeDoorBlock.POWERED),
                !state.getValue(NativeLargeDoorBlock.OPEN));
        // The arm message appears only when a player tried to close an open door and an arm blocks
        // it. A refusal because a member was immutable shows no message.
        if (!toggled && player != null && state.getValue(NativeLargeDoorBlock.OPEN)
                && armPassesThrough(level, group)) {
            player.displayClientMessage(Component.literal(
                    "An arm is occupying the Large Door opening"), true);
        }
        return toggled;
    }

}
