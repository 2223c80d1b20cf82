/*
 * Plans and checks an arm's push of ordinary solid blocks one cell along its mount direction, with
 * at most twelve blocks and bounded scans. preflight simulates the whole outward travel of a
 * materialized payload before motion starts. prepare calls contact whenever the arm is about to
 * advance; contact turns blocks hit by its new collision boxes into a Plan of before/after cells
 * plus a PUSH action tag, which is handed to NativeGearJournal. validate checks such a recipe
 * against the arm's current phase, payload and sections, beforeInstall re-checks its sources in
 * the world, and stillContact rebuilds the plan to confirm it is unchanged. Each failure is an
 * IllegalArgumentException carrying a readable message.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearMotion;
import com.evmevel.neoforge.door.NativeLargeDoorLifecycle;
import com.evmevel.neoforge.ramp.NativeRampHeldOwners;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.BlockEvent;

final class NativeGearPushing {
    /**
     * Cap on distinct blocks moved by one push. A footprint holds each source plus the cell beyond
     * it, so validate allows up to twice this many cells.
     */
    private static final int MAX_BLOCKS = 12;
    /**
     * Cap on block positions examined by one contact scan, and on payload size times travel
     * distance in preflight.
     */
    private static final int MAX_SCAN = 8192;

    /**
     * before holds the current world state of every footprint cell, after holds the planned state
     * at the same index, and action records direction, target phase and source positions.
     */
    record Plan(List<NativeGearSnapshot.Cell> before, List<NativeGearSnapshot.Cell> after, CompoundTag action) {}

    private static boolean enabled(NativeGearEntity arm) { return arm.canPushBlocks() && arm.settings().pushBlocks(); }

    /**
     * Accepts only blocks a piston could move normally that have a full collision cube, no fluid,
     * no block entity and a finite hardness; a negative destroy speed means unbreakable. Shape and
     * hardness are read from an empty getter, so they ignore the block's neighbours.
     */
    private static boolean ordinary(BlockState state) {
        return !state.isAir() && !state.hasBlockEntity() && state.getFluidState().isEmpty()
            && state.getPistonPushReaction() == PushReaction.NORMAL
            && state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO)
            && state.getDestroySpeed(EmptyBlockGetter.INSTANCE, BlockPos.ZERO) >= 0f;
    }

    /**
     * Rejects unloaded or out-of-border positions and anything more than 64 blocks from the arm on
     * any axis. The differences are taken in long, so extreme coordinates cannot overflow the
     * comparison.
     */
    private static void loaded(NativeGearEntity arm, BlockPos at) {
        ServerLevel level = (ServerLevel) arm.getLevel();
        if (!NativeGearFormation.loaded(level, at) || !level.getWorldBorder().isWithinBounds(at)
            || Math.abs((long) at.getX() - arm.getBlockPos().getX()) > 64L
            || Math.abs((long) at.getY() - arm.getBlockPos().getY()) > 64L
            || Math.abs((long) at.getZ() - arm.getBlockPos().getZ()) > 64L) {
            throw new IllegalArgumentException("Load the complete push path inside the world border");
        }
    }

    private static void permission(NativeGearEntity arm, BlockPos at) {
        permission(arm, at, true);
    }

    /**
     * The actor must be a live, non-spectating player in the arm's level who may interact at the
     * position and use the held item against the mount face. Because && binds tighter than ||, the
     * ramp hold check applies only when checkHold is true; beforeInstall passes false to skip it.
     */
    private static void permission(NativeGearEntity arm, BlockPos at, boolean checkHold) {
        loaded(arm, at);
        ServerPlayer actor = arm.actor(); ServerLevel level = (ServerLevel) arm.getLevel();
        if (actor == null || !actor.isAlive() || actor.isSpectator() || actor.level() != level
            || !level.mayInteract(actor, at)
            || !actor.mayUseItemAt(at, arm.mount(), actor.getMainHandItem())
            || checkHold && NativeRampHeldOwners.blocked(level, at)) throw new IllegalArgumentException("You cannot push blocks here");
    }

    /**
     * Also refuses stored sections and the arm's own member cells, and requires permission at both
     * the block and the cell it moves into. When event is true, a cancelled BreakEvent aborts the
     * push.
     */
    private static void movable(NativeGearEntity arm, NativeGearSnapshot.Cell cell, boolean event) {
        if (!ordinary(cell.state) || cell.tile() != null || cell.section || arm.members().contains(cell.pos))
            throw new IllegalArgumentException("Push up to twelve ordinary solid blocks; tile entities and immovable blocks stay protected");
        permission(arm, cell.pos); permission(arm, cell.pos.relative(arm.mount()));
        if (event && NeoForge.EVENT_BUS.post(new BlockEvent.BreakEvent((ServerLevel) arm.getLevel(), cell.pos, cell.state, arm.actor())).isCanceled())
            throw new IllegalArgumentException("A protection rule prevented pushing the block");
    }

    /**
     * Runs only at progress 0 with a materialized payload. For each whole step of travel it shifts
     * the payload cells forward, follows chains of blocks they would shove, and updates a virtual
     * overlay so later steps see blocks already moved.
     */
    static void preflight(NativeGearEntity arm) {
        if (!enabled(arm) || !arm.target() || arm.progress() != 0 || arm.payload() == null || !arm.payload().materialized()) return;
        ServerLevel world = (ServerLevel) arm.getLevel();
        Set<BlockPos> own = new HashSet<>(); arm.payload().cells().forEach(cell -> own.add(cell.pos));
        Set<BlockPos> originals = new HashSet<>(); Map<BlockPos, NativeGearSnapshot.Cell> virtual = new HashMap<>();
        // Travel is the foot height change between the start and end poses, rounded up; offsets of
        // 0.0 and 2.5 give three steps.
        int distance = (int) Math.ceil(Math.abs(arm.pose(0.0).footOffsetY() - arm.pose(1.0).footOffsetY()));
        if ((long) own.size() * distance > MAX_SCAN) throw new IllegalArgumentException("Push path exceeds the bounded arm scan");
        for (int step = 1; step <= distance; step++) {
            ArrayDeque<BlockPos> pending = new ArrayDeque<>(); for (BlockPos source : own) pending.add(source.relative(arm.mount(), step));
            Map<BlockPos, NativeGearSnapshot.Cell> pushed = new LinkedHashMap<>(); Set<BlockPos> visited = new HashSet<>();
            while (!pending.isEmpty()) {
                // Visited is reset each step, so a position revisited by two chains in the same
                // step is handled once.
                BlockPos at = pending.removeFirst(); if (!visited.add(at) || arm.members().contains(at)) continue;
                loaded(arm, at); NativeGearSnapshot.Cell cell;
                // The overlay wins over the world: a null entry marks a cell vacated by an earlier
                // step, and payload cells count as empty because the payload itself is moving.
                if (virtual.containsKey(at)) cell = virtual.get(at);
                else if (own.contains(at)) cell = null;
                else {
                    BlockState state = world.getBlockState(at); boolean free = state.isAir()
                        || NativeLargeDoorLifecycle.isOpenPassage(world, at, state);
                    if (!free && (!ordinary(state) || world.getBlockEntity(at) != null))
                        throw new IllegalArgumentException("The complete outward push path must contain at most twelve movable solid blocks");
                    cell = free ? null : new NativeGearSnapshot.Cell(at, state, null);
                }
                if (cell == null) continue;
                // Overlay cells keep their starting position, so the twelve-block cap and the
                // break event apply once per real block, not once per step it moves.
                if (originals.add(cell.pos)) {
                    if (originals.size() > MAX_BLOCKS)
                        throw new IllegalArgumentException("The complete outward push path must contain at most twelve movable solid blocks");
                    movable(arm, cell, true);
                }
                // Permission is re-checked on every step, because a moved block reaches new cells.
                permission(arm, at);
                permission(arm, at.relative(arm.mount())); pushed.put(at, cell);
                pending.add(at.relative(arm.mount()));
            }
            // All pushed cells are cleared before any are placed one cell forward, so in a chain A
            // then B the slot B leaves is refilled by A instead of being erased.
            for (BlockPos at : pushed.keySet()) virtual.put(at, null);
            for (Map.Entry<BlockPos, NativeGearSnapshot.Cell> entry : pushed.entrySet()) virtual.put(entry.getKey().relative(arm.mount()), entry.getValue());
        }
    }

    /**
     * Returns true when motion may continue unhindered: pushing is off, the arm is not advancing,
     * or nothing is touched. Otherwise the plan goes to the journal and false holds the arm this
     * tick, recording a wait on PENDING and a failure on REFUSED.
     */
    static boolean prepare(NativeGearEntity arm, double next, List<AABB> before, List<AABB> after) {
        if (!enabled(arm) || next <= arm.progress()) return true;
        Plan plan = contact(arm, next, true, before, after);
        if (plan == null) return true;
        NativeGearJournal.Status status = NativeGearJournal.push(arm, arm.actor(), plan);
        if (status == NativeGearJournal.Status.PENDING) arm.journalWaiting("Preparing native block contact");
        else if (status == NativeGearJournal.Status.REFUSED) arm.pushFailure(arm.error());
        return false;
    }

    private static Plan contact(NativeGearEntity arm, double next, boolean events) {
        return contact(arm, next, events, arm.collisionBoxes(), NativeGearGeometry.boxes(arm, next));
    }

    /**
     * Boxes are compared by index, so before and after must list the same parts in the same order
     * for an unchanged part to be recognised and skipped.
     */
    private static Plan contact(NativeGearEntity arm, double next, boolean events,
        List<AABB> before, List<AABB> after) {
        ServerLevel world = (ServerLevel) arm.getLevel();
        LinkedHashSet<BlockPos> sources = new LinkedHashSet<>(); int scanned = 0;
        for (int n = 0; n < after.size(); n++) {
            AABB box = after.get(n);
            if (n < before.size() && box.equals(before.get(n))) continue;
            // Shrinking the box by a millionth keeps a box that only touches a block boundary from
            // claiming the neighbouring cell.
            AABB inside = box.deflate(1.0E-6);
            int x0 = (int) Math.floor(inside.minX), x1 = (int) Math.floor(inside.maxX), y0 = (int) Math.floor(inside.minY), y1 = (int) Math.floor(inside.maxY);
            int z0 = (int) Math.floor(inside.minZ), z1 = (int) Math.floor(inside.maxZ);
            long count = (long) (x1 - x0 + 1) * (y1 - y0 + 1) * (z1 - z0 + 1);
            // The running total is bounded across all boxes; a negative count is also rejected.
            if (count < 0L || count > MAX_SCAN - scanned) throw new IllegalArgumentException("Push contact scan bound");
            scanned += count;
            for (BlockPos raw : BlockPos.betweenClosed(x0, y0, z0, x1, y1, z1)) {
                BlockPos at = raw.immutable(); loaded(arm, at); if (arm.members().contains(at)) continue;
                BlockState state = world.getBlockState(at); if (state.isAir()) continue;
                boolean intersects = false;
                for (AABB collision : state.getCollisionShape(world, at, CollisionContext.empty()).toAabbs())
                    if (collision.move(at).intersects(inside)) { intersects = true; break; }
                if (intersects) sources.add(at);
            }
        }
        if (sources.isEmpty()) return null;
        // From each touched block the queue follows the mount direction until it meets air, so
        // every block in a line ahead of a source is pushed too.
        ArrayDeque<BlockPos> pending = new ArrayDeque<>(sources); LinkedHashMap<BlockPos, NativeGearSnapshot.Cell> saved = new LinkedHashMap<>();
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst(); if (saved.containsKey(at)) continue; loaded(arm, at);
            BlockState state = world.getBlockState(at); if (state.isAir()) continue;
            // Checked before adding, so at most twelve blocks are saved.
            if (saved.size() >= MAX_BLOCKS) throw new IllegalArgumentException("Push up to twelve ordinary solid blocks");
            if (!ordinary(state) || world.getBlockEntity(at) != null)
                throw new IllegalArgumentException("Tile entities and immovable blocks stay protected");
            NativeGearSnapshot.Cell cell = new NativeGearSnapshot.Cell(at, state, null);
            movable(arm, cell, events); saved.put(at, cell); pending.add(at.relative(arm.mount()));
        }
        // Footprint is each saved block plus the cell one step ahead; insertion order keeps the
        // plan deterministic, which stillContact relies on.
        LinkedHashSet<BlockPos> footprint = new LinkedHashSet<>(saved.keySet()); saved.keySet().forEach(at -> footprint.add(at.relative(arm.mount())));
        List<NativeGearSnapshot.Cell> original = new ArrayList<>(), result = new ArrayList<>();
        for (BlockPos at : footprint) {
            permission(arm, at); BlockState state = world.getBlockState(at);
            if (state.hasBlockEntity() || world.getBlockEntity(at) != null)
                throw new IllegalArgumentException("Push destination has a tile owner");
            original.add(new NativeGearSnapshot.Cell(at, state, null));
            // Each cell receives the state of the saved block behind it, or air. Pushing A at x=0
            // and B at x=1 east gives x=0 air, x=1 A's state and x=2 B's state.
            NativeGearSnapshot.Cell source = saved.get(at.relative(arm.mount().getOpposite()));
            result.add(new NativeGearSnapshot.Cell(at, source == null ? Blocks.AIR.defaultBlockState() : source.state, null));
        }
        CompoundTag action = new CompoundTag();
        action.putString("Type", "PUSH"); action.putString("Direction", arm.mount().getName());
        action.putDouble("NextPhase", next); action.putLongArray("Sources", saved.keySet().stream().mapToLong(BlockPos::asLong).toArray());
        return new Plan(List.copyOf(original), List.copyOf(result), action);
    }

    /**
     * Requires an unmaterialized payload, an action tag with exactly the four keys of the expected
     * NBT types (8 string, 6 double, 12 long array) and a direction matching the mount.
     */
    static void validate(NativeGearEntity arm, List<NativeGearSnapshot.Cell> before, List<NativeGearSnapshot.Cell> after,
        NativeGearPayload payload, NativeGearStoredSections sections, CompoundTag action) {
        if (!enabled(arm) || !arm.target() || payload != null && payload.materialized() || !action.getAllKeys().equals(Set.of("Type", "Direction", "NextPhase", "Sources"))
            || !action.getString("Type").equals("PUSH") || !action.contains("Direction", 8) || !action.getString("Direction").equals(arm.mount().getName())
            || !action.contains("NextPhase", 6) || !action.contains("Sources", 12)) throw new IllegalArgumentException("Malformed native push recipe");
        double next = action.getDouble("NextPhase");
        // The target phase must equal the arm's next motion step from its current progress, within
        // 1.0E-12, so a recipe built for another phase is refused.
        if (!Double.isFinite(next) || next <= arm.progress() || next > 1d || Math.abs(next - GearMotion.advance(arm.progress(), true, 1d, 24d)) > 1.0E-12)
            throw new IllegalArgumentException("Push phase changed");
        // Payload and sections are compared in serialized form against the arm's own, so a push
        // cannot alter what the arm carries.
        if (!Objects.equals(payload == null ? null : payload.write(), arm.payload() == null ? null : arm.payload().write()) || !NativeGearStoredSections.write(sections, arm.identity()).equals(NativeGearStoredSections.write(arm.sections(), arm.identity())))
            throw new IllegalArgumentException("Push cannot change arm payload ownership");
        long[] positions = action.getLongArray("Sources"); if (positions.length == 0 || positions.length > MAX_BLOCKS || before.size() > MAX_BLOCKS * 2 || before.size() != after.size())
            throw new IllegalArgumentException("Push footprint bound");
        Map<BlockPos, NativeGearSnapshot.Cell> originals = new HashMap<>(), destinations = new HashMap<>();
        for (NativeGearSnapshot.Cell cell : before) if (originals.put(cell.pos, cell) != null || cell.tile() != null || cell.section || arm.members().contains(cell.pos))
            throw new IllegalArgumentException("Push original ownership");
        for (NativeGearSnapshot.Cell cell : after) if (destinations.put(cell.pos, cell) != null || cell.tile() != null || cell.section)
            throw new IllegalArgumentException("Push destination ownership");
        Set<BlockPos> sources = new HashSet<>(), footprint = new HashSet<>();
        for (long position : positions) { BlockPos at = BlockPos.of(position); NativeGearSnapshot.Cell source = originals.get(at);
            if (!sources.add(at) || source == null || !ordinary(source.state)) throw new IllegalArgumentException("Push source identity"); footprint.add(at); footprint.add(at.relative(arm.mount())); }
        // Originals and destinations must cover exactly the sources and the cells one step ahead
        // of them, with nothing extra.
        if (!originals.keySet().equals(footprint) || !destinations.keySet().equals(footprint)) throw new IllegalArgumentException("Push footprint correspondence");
        for (BlockPos at : footprint) {
            NativeGearSnapshot.Cell prior = originals.get(at);
            // A footprint cell that is not a source must start as air, so only listed blocks can
            // be displaced.
            if (!sources.contains(at) && !prior.state.isAir()) throw new IllegalArgumentException("Push overwrites another block");
            BlockPos incoming = at.relative(arm.mount().getOpposite());
            BlockState state = sources.contains(incoming) ? originals.get(incoming).state : Blocks.AIR.defaultBlockState();
            // Block states are shared canonical instances, so identity comparison checks that each
            // destination holds exactly the source state shifted one cell, or air.
            if (destinations.get(at).state != state) throw new IllegalArgumentException("Push must translate each source exactly once");
        }
    }

    /**
     * Re-checks each recorded source just before installation, without the ramp hold check:
     * permission at source and destination, an ordinary block still present with no block entity,
     * and a break post through the journal whose true result aborts.
     */
    static void beforeInstall(NativeGearEntity arm, CompoundTag action) {
        ServerLevel level = (ServerLevel) arm.getLevel();
        for (long position : action.getLongArray("Sources")) {
            BlockPos at = BlockPos.of(position); permission(arm, at, false);
            permission(arm, at.relative(arm.mount()), false); BlockState state = level.getBlockState(at);
            if (!ordinary(state) || level.getBlockEntity(at) != null) throw new IllegalArgumentException("Push source changed before contact");
            if (NativeGearJournal.postPushBreak(arm, at, state)) throw new IllegalArgumentException("A protection rule prevented pushing the block");
        }
    }

    /**
     * Recomputes contact from the arm's current collision boxes toward the recorded phase; false
     * means the world or arm no longer matches the recorded plan.
     */
    static boolean stillContact(NativeGearEntity arm, List<NativeGearSnapshot.Cell> before,
        List<NativeGearSnapshot.Cell> after, CompoundTag action) {
        Plan fresh = contact(arm, action.getDouble("NextPhase"), true);
        if (fresh == null || !fresh.action.equals(action) || fresh.before.size() != before.size()) return false;
        // Cells are compared pairwise by index in serialized form, which works because contact
        // builds its footprint in a fixed insertion order.
        for (int i = 0; i < before.size(); i++) if (!fresh.before.get(i).write().equals(before.get(i).write()) || !fresh.after.get(i).write().equals(after.get(i).write())) return false;
        return true;
    }

    private NativeGearPushing() {}
}
