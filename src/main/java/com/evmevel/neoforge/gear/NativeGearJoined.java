/*
 * Works out which neighbouring arms join with a starting arm, which platform cells the joined arms
 * carry, and, when enabled, the load stacked on that platform. columns runs a breadth-first search
 * from the starting arm across four sides rotated by its mount. A neighbour is accepted only when
 * its definition, mount and controller settings match and its rear, column and tip checks pass,
 * with caps of 64 arms and a 64-block span. platform tests every cell of the columns' local
 * bounding rectangle at the floor layer and keeps the cells JoinedPlatform.connected links to the
 * columns. selected then grows that platform through touching solid blocks inside a
 * loadHeight-tall cuboid, using touches for contact.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearMotion;
import com.evmevel.gear.core.JoinedPlatform;
import com.evmevel.neoforge.door.NativeLargeDoorLifecycle;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.SignBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Joining of neighbouring arms and selection of the platform they carry. */
public final class NativeGearJoined {
    /**
     * Search sides before rotation; NativeGearOrientation.vector turns them into the mount's
     * plane, so they are horizontal only in the arm's local frame.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

    private NativeGearJoined() {
    }

    /**
     * Two arms join only when every setting listed here is equal; channels is compared with equals
     * and the rest with ==. A setting not compared here may differ between joined arms.
     */
    private static boolean matching(NativeGearSettings a, NativeGearSettings b) {
        return a.trigger() == b.trigger() && a.direction() == b.direction()
                && a.hingeMode() == b.hingeMode() && a.kinkDirection() == b.kinkDirection()
                && a.pushBlocks() == b.pushBlocks() && a.rotatePayload() == b.rotatePayload()
                && a.activeAngle() == b.activeAngle() && a.startAngle() == b.startAngle()
                && a.activeExtension() == b.activeExtension() && a.join() == b.join()
                && a.joinRange() == b.joinRange() && a.carryLoad() == b.carryLoad()
                && a.loadHeight() == b.loadHeight()
                && a.legacyAnyChannels() == b.legacyAnyChannels()
                && a.channels().equals(b.channels());
    }

    /**
     * Returns the sorted positions of every arm joined with start, start included. length is the
     * column length handed to columnMembers and used to find each candidate's tip. Any
     * IllegalArgumentException aborts the whole rebuild.
     */
    static List<BlockPos> columns(NativeGearEntity start, int length) {
        BlockPos root = start.getBlockPos();
        Level level = start.getLevel();
        // With join off the arm stands alone and no neighbour is searched.
        if (!start.settings().join()) {
            return List.of(root);
        }
        // An arm already in a multi-arm group may only rebuild while every old member is loaded,
        // so the new group is never computed from a partial view of the old one.
        NativeGearEntity oldController = start.controllerEntity();
        if (oldController != null && oldController.columns().size() > 1) {
            for (BlockPos old : oldController.members()) {
                if (!NativeGearFormation.loaded(level, old)) {
                    throw new IllegalArgumentException("Load every joined arm before rebuilding");
                }
            }
        }
        // columns keeps insertion order and rejects duplicates; pending is the FIFO queue of the
        // breadth-first search.
        LinkedHashSet<BlockPos> columns = new LinkedHashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        columns.add(root);
        pending.add(root);
        while (!pending.isEmpty()) {
            BlockPos column = pending.removeFirst();
            NativeGearEntity left = NativeGearFormation.at(level, column);
            // Every queued position is root or an accepted arm, so a null here means its block
            // entity is not available yet.
            if (left == null) {
                throw new IllegalArgumentException("Joined arm data is still loading");
            }
            for (Direction side : SIDES) {
                // Rotating arms join only along axes their motion uses: east/west sides need a
                // nonzero axisX, north/south sides need a nonzero axisZ.
                if (start.definition().kind == NativeGearDefinition.Kind.ROTATING) {
                    boolean allowed = side.getAxis() == Direction.Axis.X
                            ? GearMotion.Direction.values()[start.settings().direction()].axisX() != 0
                            : GearMotion.Direction.values()[start.settings().direction()].axisZ() != 0;
                    if (!allowed) {
                        continue;
                    }
                }
                Vec3 rotated = NativeGearOrientation.vector(
                        start.mount(), side.getStepX(), 0.0, side.getStepZ());
                // Scans outward up to the current arm's joinRange. An unloaded block ends the scan
                // on this side, a rejected candidate lets it go further, and the first accepted
                // arm stops it.
                for (int distance = 1; distance <= left.settings().joinRange(); distance++) {
                    BlockPos next = column.offset((int) rotated.x * distance,
                            (int) rotated.y * distance, (int) rotated.z * distance);
                    if (!NativeGearFormation.loaded(level, next)) {
                        break;
                    }
                    NativeGearEntity right = NativeGearFormation.at(level, next);
                    // The candidate must also reach back: arms 3 blocks apart join only if both
                    // joinRange values are at least 3.
                    if (right == null || right.definition() != start.definition()
                            || right.mount() != start.mount() || !right.settings().join()
                            || distance > right.settings().joinRange()) {
                        continue;
                    }
                    // Settings are compared between the two groups' controllers, or the arms
                    // themselves when they have none. A candidate already in another group must
                    // therefore match that group's controller.
                    NativeGearEntity leftController = right.controllerEntity();
                    if (leftController == null) {
                        leftController = right;
                    }
                    NativeGearEntity startController = start.controllerEntity();
                    if (startController == null) {
                        startController = start;
                    }
                    if (!matching(startController.settings(), leftController.settings())) {
                        continue;
                    }
                    // A candidate with a same-mounted arm in the section behind it, opposite the
                    // mount direction, is skipped.
                    BlockPos coinciding = NativeGearFormation.nextSection(
                            level, next, start.mount().getOpposite(), right);
                    NativeGearEntity rear = NativeGearFormation.at(level, coinciding);
                    if (rear != null && rear.definition().arm()
                            && rear.mount() == start.mount()) {
                        continue;
                    }
                    // columnMembers serves only as a validity test here; its rejection skips the
                    // candidate instead of failing the search.
                    try {
                        NativeGearFormation.columnMembers(level, next, start, length);
                    } catch (IllegalArgumentException rejected) {
                        continue;
                    }
                    // The section beyond the candidate's last block, length - 1 steps along the
                    // mount, must be loaded and must not be a foot or another same-mounted arm.
                    BlockPos tip = NativeGearFormation.nextSection(level,
                            next.relative(start.mount(), length - 1), start.mount(), right);
                    if (!NativeGearFormation.loaded(level, tip)) {
                        continue;
                    }
                    NativeGearEntity tipSegment = NativeGearFormation.at(level, tip);
                    if (tipSegment != null && (tipSegment.definition().foot()
                            || tipSegment.definition().arm() && tipSegment.mount() == start.mount())) {
                        continue;
                    }
                    // Only new positions are queued. Re-finding an already joined arm still ends
                    // this side's scan. The count of 64 includes start.
                    if (columns.add(next)) {
                        if (columns.size() > 64) {
                            throw new IllegalArgumentException("Join at most 64 arms");
                        }
                        pending.addLast(next);
                    }
                    break;
                }
            }
        }
        // BlockPos natural order makes the result independent of the search order.
        List<BlockPos> sorted = columns.stream().sorted().toList();
        int minU = Integer.MAX_VALUE;
        int minV = Integer.MAX_VALUE;
        int maxU = Integer.MIN_VALUE;
        int maxV = Integer.MIN_VALUE;
        // The span is measured in the mount's local u/v plane relative to root. The long
        // subtraction cannot overflow; u from 0 to 64 passes and 0 to 65 fails.
        for (BlockPos column : sorted) {
            BlockPos local = NativeGearOrientation.inverse(
                    start.mount(), column.subtract(root));
            minU = Math.min(minU, local.getX());
            minV = Math.min(minV, local.getZ());
            maxU = Math.max(maxU, local.getX());
            maxV = Math.max(maxV, local.getZ());
        }
        if ((long) maxU - minU > 64L || (long) maxV - minV > 64L) {
            throw new IllegalArgumentException("A joined platform may span at most 64 blocks per axis");
        }
        return sorted;
    }

    /** Occupied platform cells connected to the joined arm columns. */
    public static Set<BlockPos> platform(NativeGearEntity entity) {
        // The identity mapping tests and returns world positions unchanged.
        return platform(entity, position -> position);
    }

    /** Occupied platform cells, mapped through the supplied position function. */
    public static Set<BlockPos> platform(
            NativeGearEntity entity, Function<BlockPos, BlockPos> positions) {
        // A cell counts only if it is loaded, not air and not an open large-door passage. An arm
        // member also counts when it has a section at that position. An unloaded cell fails the
        // whole call.
        return platform(entity, positions, position -> {
            if (!NativeGearFormation.loaded(entity.getLevel(), position)) {
                throw new IllegalArgumentException("Load the entire joined platform");
            }
            BlockState state = entity.getLevel().getBlockState(position);
            return !state.isAir()
                    && !NativeLargeDoorLifecycle.isOpenPassage(
                    entity.getLevel(), position, state)
                    && (!entity.members().contains(position)
                    || entity.sections() != null
                    && entity.sections().at(position) != null);
        });
    }

    /**
     * Needs at least two joined columns. Every cell of the columns' local (u, v) bounding
     * rectangle is tested, not only those under arms: columns at u=0 and u=2 also test u=1.
     * positions remaps each world position before both the test and the result.
     */
    static Set<BlockPos> platform(
            NativeGearEntity entity, Function<BlockPos, BlockPos> positions,
            Predicate<BlockPos> supported) {
        if (entity.columns().size() < 2) {
            throw new IllegalArgumentException("Enable compatible neighbouring arms first");
        }
        ArrayList<JoinedPlatform.Cell> supports = new ArrayList<>();
        int minU = Integer.MAX_VALUE;
        int minV = Integer.MAX_VALUE;
        int maxU = Integer.MIN_VALUE;
        int maxV = Integer.MIN_VALUE;
        for (BlockPos column : entity.columns()) {
            BlockPos local = NativeGearOrientation.inverse(entity.mount(), column);
            supports.add(new JoinedPlatform.Cell(local.getX(), local.getZ()));
            minU = Math.min(minU, local.getX());
            minV = Math.min(minV, local.getZ());
            maxU = Math.max(maxU, local.getX());
            maxV = Math.max(maxV, local.getZ());
        }
        LinkedHashSet<JoinedPlatform.Cell> platform = new LinkedHashSet<>();
        // The platform layer sits the assembly's column height below the arm block, in local
        // coordinates.
        int floorY = -entity.assembly().columnHeight();
        for (int u = minU; u <= maxU; u++) {
            for (int v = minV; v <= maxV; v++) {
                BlockPos world = entity.getBlockPos().offset(NativeGearOrientation.vector(
                        entity.mount(), new BlockPos(u, floorY, v)));
                // The mapping function must not return null.
                world = Objects.requireNonNull(positions.apply(world));
                if (supported.test(world)) {
                    platform.add(new JoinedPlatform.Cell(u, v));
                }
            }
        }
        // No supported cell yields an empty set, which selected returns unchanged.
        if (platform.isEmpty()) {
            return Set.of();
        }
        List<BlockPos> adopted = new ArrayList<>();
        // Connectivity is decided on local cells; each kept cell is turned back into a world
        // position through the same rotation and positions function.
        for (JoinedPlatform.Cell cell : JoinedPlatform.connected(supports, platform)) {
            BlockPos actual = NativeGearOrientation.vector(
                    entity.mount(), new BlockPos(cell.u, floorY, cell.v));
            adopted.add(positions.apply(entity.getBlockPos().offset(actual)));
        }
        // Sorting before building the LinkedHashSet gives a stable iteration order, and the
        // returned set is unmodifiable.
        Collections.sort(adopted);
        return Collections.unmodifiableSet(new LinkedHashSet<>(adopted));
    }

    /** Whether an arm can lift/lower loads: only vertically mounted extenders can. */
    public static boolean canCarry(NativeGearEntity entity) {
        return entity.definition().kind == NativeGearDefinition.Kind.EXTENDER
                && entity.mount().getAxis() == Direction.Axis.Y;
    }

    /** Shared carry selection: support blocks plus the attached cuboid above the platform. */
    public static Set<BlockPos> selected(
            NativeGearEntity entity, Function<BlockPos, BlockPos> positions) {
        // Returns the platform alone when it is empty or carryLoad is off. Otherwise it adds every
        // block attached to it inside the cuboid that rises loadHeight blocks above the platform's
        // x/z bounding box.
        Set<BlockPos> platform = platform(entity, positions);
        if (platform.isEmpty() || !entity.settings().carryLoad()) {
            return platform;
        }
        if (!canCarry(entity)) {
            throw new IllegalArgumentException("Carry load requires vertical movement");
        }
        // The first platform block fixes the floor height; any other height fails, so a mapping
        // that tilts the platform is rejected.
        int floor = platform.iterator().next().getY();
        int minX = Integer.MAX_VALUE;
        int minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE;
        int maxZ = Integer.MIN_VALUE;
        for (BlockPos position : platform) {
            if (position.getY() != floor) {
                throw new IllegalArgumentException("The carried platform must be horizontal");
            }
            minX = Math.min(minX, position.getX());
            minZ = Math.min(minZ, position.getZ());
            maxX = Math.max(maxX, position.getX());
            maxZ = Math.max(maxZ, position.getZ());
        }
        // Breadth-first search across all six faces, seeded with the platform itself.
        LinkedHashSet<BlockPos> selection = new LinkedHashSet<>(platform);
        ArrayDeque<BlockPos> pending = new ArrayDeque<>(platform);
        while (!pending.isEmpty()) {
            BlockPos current = pending.removeFirst();
            for (Direction side : Direction.values()) {
                BlockPos next = current.relative(side);
                // Arm member blocks without a section are never crossed or selected.
                if (entity.members().contains(next)
                        && (entity.sections() == null || entity.sections().at(next) == null)) {
                    continue;
                }
                // The block is inside if it is part of the platform or lies above the floor within
                // loadHeight and the bounding box. With floor 10 and loadHeight 3, heights 11 to
                // 13 are inside.
                boolean inside = platform.contains(next) || (next.getY() > floor
                        && next.getY() <= (long) floor + entity.settings().loadHeight()
                        && next.getX() >= minX && next.getX() <= maxX
                        && next.getZ() >= minZ && next.getZ() <= maxZ);
                // Neighbours outside the volume are also checked, because the boundary must be
                // inspected too.
                if (!NativeGearFormation.loaded(entity.getLevel(), next)) {
                    throw new IllegalArgumentException(
                            "Load the complete carried volume and its boundary");
                }
                BlockState state = entity.getLevel().getBlockState(next);
                // Air, open passages and blocks whose collision boxes do not meet current across
                // the shared face are not attached.
                if (state.isAir() || NativeLargeDoorLifecycle.isOpenPassage(
                        entity.getLevel(), next, state)
                        || !touches(entity.getLevel(), current, next, side)) {
                    continue;
                }
                // An attached block outside the volume is ignored when it hangs off a platform
                // block, such as one below the floor. Touching it from any load block aborts.
                if (!inside) {
                    if (platform.contains(current)) {
                        continue;
                    }
                    throw new IllegalArgumentException(
                            "Load extends beyond the selected platform or height");
                }
                // The cap of 8192 counts the platform blocks too.
                if (selection.add(next)) {
                    if (selection.size() > 8192) {
                        throw new IllegalArgumentException(
                                "Arm attachment exceeds 8192 blocks");
                    }
                    pending.addLast(next);
                }
            }
        }
        return Collections.unmodifiableSet(selection);
    }

    /**
     * Returns the block's collision boxes relative to its own position.
     */
    private static List<AABB> contactBoxes(Level level, BlockPos position) {
        BlockState state = level.getBlockState(position);
        VoxelShape collision = state.getCollisionShape(level, position);
        if (collision.isEmpty() && state.getBlock() instanceof SignBlock) {
            // Signs have no collision shape, so their outline shape is used instead.
            collision = state.getShape(level, position);
        }
        return collision.toAabbs();
    }

    /**
     * The target's boxes are moved one block along side into from's frame, then each pair is
     * tested. Flush faces, overlapping within 1.0e-7 along the side axis, count as contact. Boxes
     * that share only an edge do not, since the other two axes need positive overlap.
     */
    private static boolean touches(Level level, BlockPos from, BlockPos to, Direction side) {
        List<AABB> source = contactBoxes(level, from);
        List<AABB> target = contactBoxes(level, to);
        for (AABB a : source) {
            for (AABB base : target) {
                AABB b = base.move(side.getStepX(), side.getStepY(), side.getStepZ());
                double overlapX = Math.min(a.maxX, b.maxX) - Math.max(a.minX, b.minX);
                double overlapY = Math.min(a.maxY, b.maxY) - Math.max(a.minY, b.minY);
                double overlapZ = Math.min(a.maxZ, b.maxZ) - Math.max(a.minZ, b.minZ);
                // Boxes touch when they meet along the side's axis and overlap on the other two.
                if (side.getAxis() == Direction.Axis.X) {
                    if (overlapX >= -1.0e-7 && overlapY > 1.0e-7 && overlapZ > 1.0e-7) return true;
                } else if (side.getAxis() == Direction.Axis.Y) {
                    if (overlapY >= -1.0e-7 && overlapX > 1.0e-7 && overlapZ > 1.0e-7) return true;
                } else if (overlapZ >= -1.0e-7 && overlapX > 1.0e-7 && overlapY > 1.0e-7) {
                    return true;
                }
            }
        }
        return false;
    }
}
