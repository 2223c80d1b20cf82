/*
 * Finds and checks a landing-gear assembly from any gear block entity in it. scan first climbs
 * from a foot or strut to the top of its strut column, then walks back down to count sections,
 * then floods across the connected feet to collect every column and foot. The height, foot kind
 * and foot offsets go to GearTopology.validate. Complete door cells may sit inside a column;
 * nextSection and columnMembers step over them. Each failure becomes a Scan with no assembly and
 * an error message, and pending is true only for failures caused by positions that are not loaded,
 * so a later rescan may succeed.
 */
package com.evmevel.neoforge.gear;

import com.evmevel.gear.core.GearTopology;
import com.evmevel.neoforge.door.NativeLargeDoorEntity;
import com.evmevel.neoforge.door.NativeLargeDoorLifecycle;
import com.evmevel.neoforge.gear.track.NativeTrackEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public final class NativeGearFormation {
    /**
     * root is the primary column top, members holds every strut and foot position, and columns
     * holds column tops as offsets from root; refused scans carry empty lists and a null root.
     */
    public record Scan(
        BlockPos root,
        GearTopology.Assembly assembly,
        List<BlockPos> members,
        List<BlockPos> columns,
        String error,
        boolean pending
    ) {
        public boolean valid() {
            return this.assembly != null;
        }
    }

    /**
     * Shifting by 4 turns block coordinates into chunk coordinates (16 blocks per chunk);
     * getChunkNow only returns an already loaded chunk, so the check never loads one.
     */
    public static boolean loaded(Level world, BlockPos pos) {
        return world != null
            && !world.isOutsideBuildHeight(pos)
            && world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4) != null;
    }

    /**
     * Reads the chunk's block-entity map directly after the loaded check, returning null for empty
     * cells, other block-entity types or removed tiles.
     */
    public static NativeGearEntity at(Level world, BlockPos pos) {
        if (!loaded(world, pos)) return null;
        LevelChunk chunk = world.getChunkSource().getChunkNow(pos.getX() >> 4, pos.getZ() >> 4);
        return chunk.getBlockEntities().get(pos) instanceof NativeGearEntity tile && !tile.isRemoved() ? tile : null;
    }

    private static Scan refused(String why, boolean pending) {
        return new Scan(null, null, List.of(), List.of(), why, pending);
    }

    /**
     * A strut section is either an arm definition or a MOUNT kind, so both count as column cells
     * throughout the scan.
     */
    private static boolean column(NativeGearEntity tile) {
        return tile != null && (tile.definition().arm() || tile.definition().kind == NativeGearDefinition.Kind.MOUNT);
    }

    /**
     * A cell only counts as a door when a door root is found for it and that door reports itself
     * complete.
     */
    static boolean doorCell(Level world, BlockPos pos) {
        NativeLargeDoorEntity door = NativeLargeDoorLifecycle.root(world, pos);
        return door != null && NativeLargeDoorLifecycle.complete(world, door);
    }

    // Skips over up to eight complete door cells; the far cell only counts if it continues the same column.
    static BlockPos nextSection(Level world, BlockPos from, Direction direction, NativeGearEntity section) {
        // If adjacent is not a door, the loop never runs and adjacent is returned as is, even when
        // unloaded. With doors at the next two cells, next lands three cells away; it is kept only
        // when it holds a matching strut, otherwise adjacent is returned so callers stop at the
        // door.
        BlockPos adjacent = from.relative(direction);
        BlockPos next = adjacent;
        for (int i = 0; i < 8 && doorCell(world, next); i++) next = next.relative(direction);
        if (next.equals(adjacent) || !loaded(world, next)) return next;
        NativeGearEntity peer = at(world, next);
        return column(peer) && peer.mount() == section.mount() && peer.definition() == section.definition() ? next : adjacent;
    }

    /**
     * Walks height cells from start toward the mount face, using the source's definition and mount
     * as the reference; any mismatch throws IllegalArgumentException, which callers turn into a
     * refused Scan.
     */
    static List<BlockPos> columnMembers(Level world, BlockPos start, NativeGearEntity source, int height) {
        Direction mount = source.mount();
        List<BlockPos> members = new ArrayList<>();
        for (int n = 0; n < height; n++) {
            BlockPos pos = start.relative(mount, n);
            if (!loaded(world, pos)) throw new IllegalArgumentException("Load every mounting column");
            NativeGearEntity part = at(world, pos);
            // Interior cells of the column may be occupied by a door instead of a strut.
            if (part == null && n > 0 && n < height - 1 && doorCell(world, pos)) continue;
            // FACING must match only for ROTATING arms; other kinds ignore it.
            if (!column(part) || part.definition() != source.definition() || part.mount() != mount
                || source.definition().kind == NativeGearDefinition.Kind.ROTATING
                && part.getBlockState().getValue(NativeGearBlock.FACING)
                != source.getBlockState().getValue(NativeGearBlock.FACING)) {
                throw new IllegalArgumentException("Connected struts must have the same type, alignment and height");
            }
            members.add(pos);
        }
        return members;
    }

    /**
     * Only constrains pairs where both are tracks; any non-track on either side is always
     * compatible.
     */
    private static boolean compatibleTrack(NativeGearEntity first, NativeGearEntity next) {
        return !(first instanceof NativeTrackEntity a) || !(next instanceof NativeTrackEntity b)
            || a.style() == b.style()
            && a.getBlockState().getValue(NativeGearBlock.FACING)
            == b.getBlockState().getValue(NativeGearBlock.FACING);
    }

    public static Scan scan(NativeGearEntity requested) {
        Level world = requested.getLevel();
        BlockPos top = requested.getBlockPos();
        NativeGearEntity current = requested;
        // A non-column start is treated as a foot: a breadth-first search over connected feet on
        // the same mount face looks for one with a strut directly above it.
        if (!column(current)) {
            ArrayDeque<BlockPos> feetToCheck = new ArrayDeque<>();
            Set<BlockPos> visited = new HashSet<>();
            feetToCheck.add(top);
            BlockPos found = null;
            Direction face = current.mount();
            while (!feetToCheck.isEmpty()) {
                BlockPos cell = feetToCheck.removeFirst();
                if (!visited.add(cell)) {
                    continue;
                }
                // The visited set includes the start cell and every queued neighbor, so 64 caps
                // cells examined, not only feet.
                if (visited.size() > 64) {
                    return refused("Landing group exceeds 64 feet", false);
                }
                NativeGearEntity foot = at(world, cell);
                if (foot == null || !foot.definition().foot() || foot.mount() != face) continue;
                // above is one step away from the mounting face, where a strut attached to this
                // foot would sit.
                BlockPos above = cell.relative(face.getOpposite());
                if (!loaded(world, above)) return refused("Load every mounting column", true);
                NativeGearEntity strut = at(world, above);
                if (column(strut) && strut.mount() == face) {
                    found = above;
                    break;
                }
                for (Direction side : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST)) {
                    // The four horizontal steps are mapped through the mount face, so neighbors
                    // are taken in the plane of the feet.
                    BlockPos next = cell.offset(NativeGearOrientation.vector(face, new BlockPos(side.getStepX(), 0, side.getStepZ())));
                    if (!loaded(world, next)) return refused("Load the complete landing group boundary", true);
                    NativeGearEntity neighbor = at(world, next);
                    // Compatibility is checked against the requested tile, not the current cell.
                    if (neighbor != null && neighbor.definition().foot() && compatibleTrack(requested, neighbor)) {
                        feetToCheck.add(next);
                    }
                }
            }
            if (found == null) return refused("Complete the mounting struts first", false);
            top = found;
            current = at(world, top);
        }
        // Climbs away from the mount face to the top section; upper adds each step's distance, so
        // skipped door cells count, and reaching 8 is refused.
        int upper = 0;
        while (true) {
            BlockPos next = nextSection(world, top, current.mount().getOpposite(), current);
            if (!loaded(world, next)) return refused("Load the complete mounting column", true);
            NativeGearEntity above = at(world, next);
            if (!column(above) || above.mount() != current.mount()) break;
            upper += top.distManhattan(next);
            if (upper >= 8) return refused("A strut column may contain at most eight sections", false);
            top = next;
            current = above;
        }
        NativeGearDefinition definition = current.definition();
        Direction mount = current.mount();
        List<BlockPos> members = new ArrayList<>();
        int height = 0;
        BlockPos cursor = top;
        // Walks from the top back toward the mount face. With the top and two struts directly
        // below it, the cursor ends three cells below the top and height is 3.
        while (true) {
            if (!loaded(world, cursor)) return refused("Load the complete arm and its boundary", true);
            NativeGearEntity tile = at(world, cursor);
            if (!column(tile) || tile.mount() != mount) break;
            if (tile.definition() != definition) return refused("Do not mix arm types in a column", false);
            if (definition.kind == NativeGearDefinition.Kind.ROTATING
                && tile.getBlockState().getValue(NativeGearBlock.FACING) != current.getBlockState().getValue(NativeGearBlock.FACING)) {
                return refused("Align connected Rotating Arms", false);
            }
            BlockPos next = nextSection(world, cursor, mount, tile);
            height += cursor.distManhattan(next);
            if (height > 8) return refused("A strut column may contain at most eight sections", false);
            members.add(cursor.immutable());
            cursor = next;
        }
        // cursor is now the first non-column cell below the lowest section, where a foot may sit.
        NativeGearEntity foot = at(world, cursor);
        if (foot == null || !foot.definition().foot()) {
            // A column with no foot is validated as a single cell height blocks below the top,
            // with FootKind.NONE.
            GearTopology.Result result = GearTopology.validate(height, GearTopology.FootKind.NONE, List.of(new GearTopology.Cell(0, -height, 0)));
            if (!result.isValid()) return refused(result.error(), false);
            try {
                // The first joined column becomes the primary, and every column's offset is taken
                // from it.
                List<BlockPos> joined = NativeGearJoined.columns(current, height);
                BlockPos primary = joined.getFirst();
                List<BlockPos> joinedMembers = new ArrayList<>();
                for (BlockPos column : joined) joinedMembers.addAll(columnMembers(world, column, current, height));
                return new Scan(primary, result.assembly(), List.copyOf(joinedMembers), joined.stream().map(pos -> pos.subtract(primary)).toList(), "", false);
            } catch (IllegalArgumentException unavailable) {
                return refused(unavailable.getMessage(), false);
            }
        }
        // Only WHEEL feet must match the arm size.
        if (foot.definition().kind == NativeGearDefinition.Kind.WHEEL && foot.definition().size != definition.size) {
            return refused("Wheel and arm sizes must match", false);
        }
        NativeGearDefinition footDefinition = foot.definition();
        Direction footFacing = foot.getBlockState().getValue(NativeGearBlock.FACING);
        GearTopology.FootKind kind = footDefinition.footKind();
        // feet doubles as the visited set and keeps discovery order; columns starts with the
        // column that was walked.
        Set<BlockPos> feet = new LinkedHashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(cursor);
        Set<BlockPos> columns = new LinkedHashSet<>();
        columns.add(top);
        Direction[] sides = {Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};
        while (!queue.isEmpty()) {
            BlockPos pos = queue.removeFirst();
            if (!feet.add(pos)) continue;
            if (feet.size() > 64) return refused("Landing group exceeds 64 feet", false);
            NativeGearEntity tile = at(world, pos);
            if (tile == null || tile.definition() != footDefinition) return refused("Use one landing-foot type", false);
            // PLATE feet may face any way; skis and wheels must share the first foot's FACING.
            if (kind != GearTopology.FootKind.PLATE && tile.getBlockState().getValue(NativeGearBlock.FACING) != footFacing) {
                return refused("Align connected skis and wheels", false);
            }
            if (!NativeGearComponents.intact(world, pos)) {
                return refused("Complete the Large Wheel footprint first", false);
            }
            if (tile.mount() != mount) return refused("Align the landing feet mounting face", false);
            // column is the top of a strut that would sit above this foot, height cells away from
            // the mount face.
            BlockPos column = pos.relative(mount.getOpposite(), height);
            if (!loaded(world, column)) return refused("Load every mounting column", true);
            NativeGearEntity strut = at(world, column);
            // Only feet with a strut directly above need a full matching column; other feet are
            // added as members alone.
            if (column(at(world, pos.relative(mount.getOpposite())))) {
                if (!column(strut) || strut.definition() != definition || strut.mount() != mount) {
                    return refused("Connected struts must have the same type and height", false);
                }
                NativeGearEntity below = at(world, pos.relative(mount.getOpposite()));
                if (below == null || below.definition() != definition || below.mount() != mount) {
                    return refused("Connected struts must meet the foot plane", false);
                }
                columns.add(column);
                try {
                    for (BlockPos member : columnMembers(world, column, current, height)) {
                        if (!members.contains(member)) members.add(member.immutable());
                    }
                } catch (IllegalArgumentException invalid) {
                    // A failed column read is pending only if some cell in it is unloaded, so it
                    // can be retried; otherwise the shape itself is wrong.
                    for (int step = 0; step < height; step++) {
                        if (!loaded(world, column.relative(mount, step))) {
                            return refused(invalid.getMessage(), true);
                        }
                    }
                    return refused(invalid.getMessage(), false);
                }
                // A strut beyond this column's top would make it taller than the first column.
                if (column(at(world, nextSection(world, column, mount.getOpposite(), strut)))) {
                    return refused("Connected struts must have the same height", false);
                }
                // A Large Wheel is accepted only when the foot under the arm is the wheel's own
                // root.
                if (footDefinition == NativeGearDefinition.LARGE_WHEEL
                    && !NativeGearComponents.root(world, pos).equals(pos)) {
                    return refused("Align each Large Wheel root beneath its Large arm", false);
                }
            }
            if (!members.contains(pos)) members.add(pos.immutable());
            for (Direction side : sides) {
                BlockPos next = pos.offset(NativeGearOrientation.vector(mount, new BlockPos(side.getStepX(), 0, side.getStepZ())));
                if (!loaded(world, next)) return refused("Load the complete landing group boundary", true);
                NativeGearEntity candidate = at(world, next);
                if (candidate != null && candidate.definition().foot() && compatibleTrack(foot, candidate)) queue.add(next);
            }
        }
        // Sorting column tops by BlockPos ordering makes the primary the same whichever block
        // started the scan.
        List<BlockPos> orderedColumns = columns.stream().sorted().toList();
        BlockPos primary = orderedColumns.getFirst();
        List<GearTopology.Cell> offsets = new ArrayList<>();
        for (BlockPos pos : feet) {
            // Foot offsets are turned back into mount-local coordinates so validation sees one
            // fixed orientation.
            BlockPos local = NativeGearOrientation.inverse(mount, pos.subtract(primary));
            offsets.add(new GearTopology.Cell(local.getX(), local.getY(), local.getZ()));
        }
        GearTopology.Result result = GearTopology.validate(height, kind, offsets);
        if (!result.isValid()) return refused(result.error(), false);
        List<BlockPos> relative = orderedColumns.stream().map(pos -> pos.subtract(primary)).toList();
        return new Scan(primary.immutable(), result.assembly(), List.copyOf(members), relative, "", false);
    }

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private NativeGearFormation() {
    }
}
