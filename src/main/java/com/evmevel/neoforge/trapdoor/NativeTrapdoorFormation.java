/*
 * Groups neighbouring trapdoor block entities into pairs, two-by-two squares and larger
 * rectangular or free-form assemblies, and writes the shared hinge, travel, facing, channel and
 * open state that lets them move as one panel. The public entry points (placed, complete, unpair,
 * inherit) each gather touched entities in an insertion-ordered changed set, run the private
 * search and link steps, and end with NativeTrapdoorEntity.publishFormation on that set. Placement
 * tries pairing first, then complete tries assemblies before squares. Rewrites go through links
 * and motion, which rebuild records while keeping each entity's own texture, power and signal
 * fields.
 */
package com.evmevel.neoforge.trapdoor;

import com.evmevel.neoforge.redstone.NativeRedstoneChannels;
import com.evmevel.persistence.TrapdoorData;
import com.evmevel.redstone.ChannelList;
import com.evmevel.render.DiagonalPanelContact;
import com.evmevel.render.TrapdoorGroupMotion;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;

public final class NativeTrapdoorFormation {
    private NativeTrapdoorFormation() {
    }

    /**
     * Returns 0 for no shared direction, or 3 to 6 when every member shares the root's facing: 3
     * north, 4 east, 5 south, 6 for any other facing. Single entities and roots with no assembly
     * always give 0.
     */
    static int opening(NativeTrapdoorEntity root, List<NativeTrapdoorEntity> members) {
        if (root.links().assembly().isEmpty() || members.size() < 2) {
            return 0;
        }
        Direction facing = root.facing();
        return members.stream().allMatch(tile -> tile.facing() == facing)
                ? facing == Direction.NORTH ? 3 : facing == Direction.EAST ? 4 : facing == Direction.SOUTH ? 5 : 6 : 0;
    }

    /**
     * Mode 0 to 2 keeps the root's facing as the reference, while 3 to 6 force north, east, south
     * or west. Diagonal roots, groups under two and modes outside 0..6 are left untouched.
     */
    static void setOpening(NativeTrapdoorEntity root, List<NativeTrapdoorEntity> members, int mode) {
        if (root.diagonal() || members.size() < 2 || mode < 0 || mode >= 7) {
            return;
        }
        Direction original = mode >= 3
                ? mode == 3 ? Direction.NORTH : mode == 4 ? Direction.EAST : mode == 5 ? Direction.SOUTH : Direction.WEST
                : root.facing();
        // When every member sits at the root's depth along the reference facing, the row runs
        // sideways to it, so the clockwise turn is taken as the span direction.
        Direction along = mode < 3 && members.stream().allMatch(member -> axis(member.position(), original)
                == axis(root.position(), original)) ? original.getClockWise() : original;
        Direction positive = along.getAxis() == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        // Columns are counted along east or south. Members at x 10, 11 and 12 give min 10, max 12,
        // so columns 0, 1, 2 and width 3. The sorted positions become the shared assembly list.
        int min = members.stream().mapToInt(member -> axis(member.position(), positive)).min().orElseThrow();
        int max = members.stream().mapToInt(member -> axis(member.position(), positive)).max().orElseThrow();
        List<BlockPos> cells = members.stream().map(member -> member.position().immutable()).sorted().toList();
        for (NativeTrapdoorEntity tile : members) {
            updateOpening(tile, mode, axis(tile.position(), positive) - min, max - min + 1, positive, cells);
        }
    }

    /**
     * Turns a column and width into hinge and travel through TrapdoorGroupMotion, points the tile
     * toward the high or low end, and stores the assembly with partner and square cleared.
     */
    private static void updateOpening(NativeTrapdoorEntity tile, int mode, int column, int width, Direction positive, List<BlockPos> members) {
        TrapdoorGroupMotion motion = new TrapdoorGroupMotion(
                mode >= 3 ? mode == 3 || mode == 6 ? 1 : 2 : mode, column, width);
        tile.formationFacing(motion.high ? positive : positive.getOpposite());
        links(tile, null, null, members, motion.hinge, motion.travel, tile.links().groupFacing(), false);
    }
    /**
     * Neighbour probing order for placed(); the first compatible, unpartnered neighbour that pairs
     * ends the probe. The diagonal list also covers up and down.
     */
    private static final Direction[] REGULAR = {Direction.SOUTH, Direction.WEST, Direction.NORTH, Direction.EAST};
    private static final Direction[] DIAGONAL = {Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST};

    /**
     * Projects a position onto a face's unit step. For (3, 5, -2), east gives 3, north gives 2,
     * because north steps z by -1.
     */
    private static int axis(BlockPos pos, Direction face) {
        return pos.getX() * face.getStepX() + pos.getY() * face.getStepY() + pos.getZ() * face.getStepZ();
    }

    /**
     * A null player, as with non-player placers, is always allowed. Otherwise the level and the
     * item both have to permit use at that cell.
     */
    private static boolean permitted(NativeTrapdoorEntity root, BlockPos pos, Player player, Direction side, ItemStack stack) {
        return player == null
                || root.getLevel().mayInteract(player, pos) && player.mayUseItemAt(pos, side, stack);
    }

    /**
     * Facings must share an axis. The height gap and the offset measured against a's facing are
     * then judged by DiagonalPanelContact.
     */
    private static boolean samePlane(NativeTrapdoorEntity a, NativeTrapdoorEntity b) {
        return a.facing().getAxis() == b.facing().getAxis()
                && DiagonalPanelContact.samePlane(
                a.geometryPosition(),
                a.inverted(),
                b.inverted(),
                a.facing() != b.facing(),
                b.position().getY() - a.position().getY(),
                axis(b.position().subtract(a.position()), a.facing().getOpposite()));
    }

    /**
     * Diagonal mode and geometry position must match first. Plain trapdoors are compatible unless
     * either is a cover. Diagonal ones go through the offset and plane tests below.
     */
    public static boolean compatible(NativeTrapdoorEntity a, NativeTrapdoorEntity b) {
        if (a.diagonal() != b.diagonal() || a.geometryPosition() != b.geometryPosition()) {
            return false;
        }
        if (!a.diagonal()) {
            return !a.cover() && !b.cover();
        }
        BlockPos delta = b.position().subtract(a.position());
        // For geometry 2 an offset along the facing counts. Otherwise a height difference counts,
        // and for geometry 0 a facing offset does too.
        if (a.facing().getAxis() == b.facing().getAxis()
                && (a.geometryPosition() == 2
                ? axis(delta, a.facing()) != 0
                : a.position().getY() != b.position().getY()
                || a.geometryPosition() == 0 && axis(delta, a.facing()) != 0)) {
            return true;
        }
        // Otherwise the panels need matching facing and inversion, or they must lie in one plane.
        return a.facing() == b.facing() && a.inverted() == b.inverted() || samePlane(a, b);
    }

    /**
     * Adapts the root's level to the lifecycle lookup interface, so repair and mate can test
     * loading and fetch entities.
     */
    private static NativeTrapdoorLifecycle.Loaded access(NativeTrapdoorEntity root) {
        return new NativeTrapdoorLifecycle.Loaded() {
            @Override
            public boolean loaded(BlockPos pos) {
                return NativeTrapdoorEntity.loaded(root.getLevel(), pos);
            }
            @Override
            public NativeTrapdoorLifecycle.Leaf leaf(BlockPos pos) {
                return NativeTrapdoorEntity.at(root.getLevel(), pos);
            }
        };
    }

    /**
     * Every entity that lifecycle repair returns is recorded as changed so it gets republished.
     */
    private static void repair(NativeTrapdoorEntity root, Set<NativeTrapdoorEntity> changed) {
        for (var leaf : NativeTrapdoorLifecycle.repair(root, access(root))) {
            changed.add((NativeTrapdoorEntity) leaf);
        }
    }

    /**
     * Replaces only the relation fields (partner, square, assembly, hinge, travel, basis,
     * reverse). Inversion, channel signal and the power-known and last-power fields are carried
     * over from the current links.
     */
    private static void links(
            NativeTrapdoorEntity target,
            BlockPos partner,
            BlockPos square,
            List<BlockPos> assembly,
            double hinge,
            double travel,
            Direction basis,
            boolean reverse) {
        NativeTrapdoorLinks current = target.links();
        target.installLinks(new NativeTrapdoorLinks(
                partner, square, assembly, hinge, travel, basis, reverse,
                current.inverted(), current.channelSignal(), current.powerKnown(), current.lastPower()));
    }

    /**
     * Target keeps its texture, position, layout, tile texture and cover, but adopts the
     * reference's trigger and sliding. Into-wall and over-surface are copied only when their flags
     * are set.
     */
    private static void motion(
            NativeTrapdoorEntity target,
            NativeTrapdoorEntity reference,
            boolean intoWall,
            boolean overSurface) {
        NativeTrapdoorSettings targetSettings = target.settings();
        NativeTrapdoorSettings referenceSettings = reference.settings();
        TrapdoorData ownChoices = targetSettings.choices();
        TrapdoorData refChoices = referenceSettings.choices();
        target.formationSettings(new NativeTrapdoorSettings(
                new TrapdoorData(ownChoices.texture, ownChoices.position, ownChoices.rawLayout, refChoices.trigger,
                        ownChoices.tileTexture, ownChoices.cover, refChoices.sliding,
                        intoWall ? refChoices.intoWall : ownChoices.intoWall,
                        overSurface ? refChoices.overSurface : ownChoices.overSurface),
                targetSettings.channels(), targetSettings.facing(),
                targetSettings.hingeSide(), targetSettings.rotationFlipped(), targetSettings.diagonal()));
    }

    /**
     * Copies the reference's channel list. When the lists are already equal it returns without
     * marking anything, so repeated calls don't churn.
     */
    private static void channels(NativeTrapdoorEntity target, NativeTrapdoorEntity reference, Set<NativeTrapdoorEntity> changed) {
        NativeTrapdoorSettings targetSettings = target.settings();
        ChannelList next = reference.settings().channels();
        if (targetSettings.channels().equals(next)) {
            return;
        }
        target.formationSettings(new NativeTrapdoorSettings(targetSettings.choices(), next, targetSettings.facing(),
                targetSettings.hingeSide(), targetSettings.rotationFlipped(), targetSettings.diagonal()));
        // On the server the stored channel level becomes the strongest level among the new
        // channels, or 0 for an empty list.
        if (target.getLevel() instanceof ServerLevel server) {
            int maximum = 0;
            for (int i = 0; i < next.size(); i++) {
                maximum = Math.max(maximum, NativeRedstoneChannels.level(server, target.position(), next.get(i)));
            }
            target.setChannelLevel(maximum);
        }
        changed.add(target);
        NativeTrapdoorEntity.formationPower(target, changed);
    }

    /**
     * Sets the open state on every entity in root's group and marks each one changed.
     */
    private static void move(NativeTrapdoorEntity root, boolean value, Set<NativeTrapdoorEntity> changed) {
        for (NativeTrapdoorEntity tile : root.group()) {
            tile.installOpen(value);
            changed.add(tile);
        }
    }

    /**
     * Links two face-adjacent (squared distance exactly 1), compatible, server-side entities that
     * are both unpartnered. Any failed check leaves both untouched.
     */
    private static void pair(NativeTrapdoorEntity first, NativeTrapdoorEntity second, Set<NativeTrapdoorEntity> changed) {
        if (first.getLevel() == null || first.getLevel().isClientSide || first.getLevel() != second.getLevel()
                || first.links().partner() != null || second.links().partner() != null
                || first.position().distSqr(second.position()) != 1 || !compatible(first, second)) {
            return;
        }
        // The direction points from second toward first; first is tested, and for plain panels
        // faced, along it.
        BlockPos delta = first.position().subtract(second.position());
        Direction direction = Direction.getNearest(delta.getX(), delta.getY(), delta.getZ());
        // A diagonal pair must sit beside each other across the panel (counter-clockwise axis) or
        // along it (opposite facing for geometry 2, otherwise vertical). A plain pair must share
        // height.
        if (first.diagonal()) {
            if (direction.getAxis() != first.facing().getCounterClockWise().getAxis()
                    && direction.getAxis() != (first.geometryPosition() == 2 ? first.facing().getOpposite() : Direction.UP).getAxis()) {
                return;
            }
        } else if (first.position().getY() != second.position().getY()) {
            return;
        }
        NativeTrapdoorLinks firstLinks = first.links();
        NativeTrapdoorLinks secondLinks = second.links();
        // Reverse is set only on diagonal panels whose partner is not on their counter-clockwise
        // side, judged from each side's own view.
        links(first, second.position(), firstLinks.square(), firstLinks.assembly(), firstLinks.hinge(),
                firstLinks.travel(), firstLinks.groupFacing(),
                first.diagonal() && direction != first.facing().getCounterClockWise());
        links(second, first.position(), secondLinks.square(), secondLinks.assembly(), secondLinks.hinge(),
                secondLinks.travel(), secondLinks.groupFacing(),
                second.diagonal() && direction.getOpposite() != second.facing().getCounterClockWise());
        // First takes second's trigger, sliding and channels; over-surface is taken only for plain
        // pairs.
        motion(first, second, true, !first.diagonal());
        channels(first, second, changed);
        // Plain partners face away from each other: first along the second-to-first direction,
        // second opposite.
        if (!first.diagonal()) {
            first.formationFacing(direction);
            second.formationFacing(direction.getOpposite());
        }
        changed.add(first);
        changed.add(second);
        // The joined group takes second's open state, so placing beside an open door opens the new
        // one.
        move(first, second.open(), changed);
        NativeTrapdoorEntity.formationPower(first, changed);
    }

    /**
     * Cell order matters to callers: index 0 base, 1 one step across, 2 one step along, 3 diagonal
     * corner. Plain squares use east and south.
     */
    private static List<BlockPos> square(NativeTrapdoorEntity root, BlockPos base) {
        Direction across = root.diagonal() ? root.facing().getCounterClockWise() : Direction.EAST;
        Direction along = root.diagonal() ? root.geometryPosition() == 2 ? root.facing().getOpposite() : Direction.UP : Direction.SOUTH;
        return List.of(base, base.relative(across), base.relative(along), base.relative(across).relative(along));
    }

    /**
     * Skips the client and plain covers. After repair, an assembly takes priority, and an entity
     * already in a square is not regrouped.
     */
    private static void complete(NativeTrapdoorEntity root, Player player, ItemStack stack, Set<NativeTrapdoorEntity> changed) {
        if (root.getLevel() == null || root.getLevel().isClientSide || !root.diagonal() && root.cover()) {
            return;
        }
        repair(root, changed);
        if (assemblies(root, player, stack, changed) || root.links().square() != null) {
            return;
        }
        Direction across = root.diagonal() ? root.facing().getCounterClockWise() : Direction.EAST;
        Direction along = root.diagonal() ? root.geometryPosition() == 2 ? root.facing().getOpposite() : Direction.UP : Direction.SOUTH;
        // The four bases put root at each corner in turn. Root at (5, 64, 5) plain first tries
        // base (4, 64, 4), with cells (4,64,4), (5,64,4), (4,64,5), (5,64,5).
        for (int x = -1; x <= 0; x++) {
            for (int y = -1; y <= 0; y++) {
                BlockPos base = root.position().relative(across, x).relative(along, y);
                List<BlockPos> cells = square(root, base);
                ArrayList<NativeTrapdoorEntity> leaves = new ArrayList<>();
                for (BlockPos cell : cells) {
                    NativeTrapdoorEntity leaf = NativeTrapdoorEntity.at(root.getLevel(), cell);
                    if (leaf == null) {
                        break;
                    }
                    repair(leaf, changed);
                    // A square fails if any cell is empty, already squared, incompatible, not
                    // permitted, or partnered to a cell outside these four.
                    if (leaf.links().square() != null
                            || !compatible(root, leaf)
                            || leaf.links().partner() != null && !cells.contains(leaf.links().partner())
                            || !permitted(root, cell, player, Direction.UP, stack)) {
                        break;
                    }
                    leaves.add(leaf);
                }
                // Only the first base with all four leaves is used; the method returns after it.
                if (leaves.size() == 4) {
                    // Prefers a non-root leaf that already has a partner, so an existing pair's
                    // settings and open state win; otherwise the base cell is the reference.
                    NativeTrapdoorEntity reference = leaves.getFirst();
                    for (NativeTrapdoorEntity leaf : leaves) {
                        if (leaf != root && leaf.links().partner() != null) {
                            reference = leaf;
                            break;
                        }
                    }
                    boolean alongX = reference.facing().getAxis() == Direction.Axis.X;
                    boolean opened = reference.open();
                    for (NativeTrapdoorEntity leaf : leaves) {
                        NativeTrapdoorLinks current = leaf.links();
                        motion(leaf, reference, root.diagonal(), !root.diagonal());
                        links(leaf, null, base, current.assembly(), current.hinge(), current.travel(),
                                root.diagonal() ? root.facing() : current.groupFacing(), current.reverse());
                        channels(leaf, reference, changed);
                        changed.add(leaf);
                    }
                    // Diagonal squares and x-facing references pair across (1 with 0, 3 with 2);
                    // others pair along (2 with 0, 3 with 1). Cells already partnered are skipped
                    // by pair.
                    if (root.diagonal() || alongX) {
                        pair(leaves.get(1), leaves.get(0), changed);
                        pair(leaves.get(3), leaves.get(2), changed);
                    } else {
                        pair(leaves.get(2), leaves.get(0), changed);
                        pair(leaves.get(3), leaves.get(1), changed);
                    }
                    move(root, opened, changed);
                    NativeTrapdoorEntity.formationPower(root, changed);
                    return;
                }
            }
        }
    }

    /**
     * Diagonal panels not at geometry position 1 first try a free-form patch; then a staggered
     * grid is tried, and finally a straight grid.
     */
    private static boolean assemblies(NativeTrapdoorEntity root, Player player, ItemStack stack, Set<NativeTrapdoorEntity> changed) {
        if (root.diagonal() && root.geometryPosition() != 1 && patch(root, player, stack, changed)) {
            return true;
        }
        Direction facing = root.facing();
        // For plain panels the first grid axis is east or south, whichever shares the facing's
        // axis, and the second is its clockwise turn.
        Direction across = root.diagonal() ? facing.getClockWise() : facing.getAxis() == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        BlockPos acrossOffset = new BlockPos(across.getStepX(), across.getStepY(), across.getStepZ());
        BlockPos alongOffset = root.diagonal()
                ? root.geometryPosition() == 2 ? new BlockPos(facing.getOpposite().getStepX(), 0, facing.getOpposite().getStepZ()) : new BlockPos(0, 1, 0)
                : new BlockPos(across.getClockWise().getStepX(), 0, across.getClockWise().getStepZ());
        if (root.diagonal()) {
            // The stagger shifts each row one block vertically (geometry 2) or one block along the
            // facing, toward it when inverted, so steps that climb or recede are grouped.
            BlockPos stagger = root.geometryPosition() == 2
                    ? alongOffset.offset(0, root.inverted() ? -1 : 1, 0)
                    : alongOffset.relative(root.inverted() ? facing : facing.getOpposite());
            if (discover(root, player, stack, acrossOffset, stagger, true, changed)) {
                return true;
            }
        }
        return discover(root, player, stack, acrossOffset, alongOffset, false, changed);
    }

    /**
     * Flood-fills diagonal neighbours through all 26 surrounding cells. It returns true when it
     * formed or confirmed an assembly, and false to let square and grid logic run.
     */
    private static boolean patch(NativeTrapdoorEntity root, Player player, ItemStack stack, Set<NativeTrapdoorEntity> changed) {
        HashMap<BlockPos, NativeTrapdoorEntity> cells = new HashMap<>();
        HashSet<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        pending.add(root.position());
        int[] low = {Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE};
        int[] high = {Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
        while (!pending.isEmpty()) {
            BlockPos at = pending.removeFirst();
            // The visited set stops cells reached from several neighbours from being handled
            // twice; unloaded cells are skipped, not treated as failure.
            if (!visited.add(at) || !NativeTrapdoorEntity.loaded(root.getLevel(), at)) {
                continue;
            }
            NativeTrapdoorEntity leaf = NativeTrapdoorEntity.at(root.getLevel(), at);
            if (leaf == null || !leaf.diagonal() || !compatible(root, leaf)) {
                continue;
            }
            // One forbidden cell aborts the whole patch rather than forming a partial one.
            if (!permitted(root, at, player, Direction.UP, stack)) {
                return false;
            }
            cells.put(at.immutable(), leaf);
            // More than 64 cells, or a spread of 8 or more blocks on any world axis, aborts.
            if (cells.size() > 64) {
                return false;
            }
            int[] position = {at.getX(), at.getY(), at.getZ()};
            for (int i = 0; i < 3; i++) {
                low[i] = Math.min(low[i], position[i]);
                high[i] = Math.max(high[i], position[i]);
                if (high[i] - low[i] >= 8) {
                    return false;
                }
            }
            for (int dy = -1; dy <= 1; dy++) {
                for (int dz = -1; dz <= 1; dz++) {
                    for (int dx = -1; dx <= 1; dx++) {
                        if (dx != 0 || dy != 0 || dz != 0) {
                            pending.add(at.offset(dx, dy, dz));
                        }
                    }
                }
            }
        }
        if (cells.size() < 2) {
            return false;
        }
        Direction normal = root.facing();
        Direction along = root.geometryPosition() == 2 ? normal.getOpposite() : Direction.UP;
        Direction across = normal.getClockWise();
        int minCol = Integer.MAX_VALUE;
        int maxCol = Integer.MIN_VALUE;
        int minRow = Integer.MAX_VALUE;
        int maxRow = Integer.MIN_VALUE;
        boolean original = true;
        for (BlockPos at : cells.keySet()) {
            BlockPos delta = at.subtract(root.position());
            // Stays true only if every cell shares root's plane: same height for geometry 2,
            // otherwise zero depth along the facing.
            original &= root.geometryPosition() == 2 ? delta.getY() == 0 : axis(delta, normal) == 0;
            int col = axis(delta, across);
            int row = axis(delta, along);
            minCol = Math.min(minCol, col);
            maxCol = Math.max(maxCol, col);
            minRow = Math.min(minRow, row);
            maxRow = Math.max(maxRow, row);
        }
        // A flat, fully filled patch of at most 2 by 2 is a plain square or pair. Old assemblies
        // are dropped and false hands it to the square logic.
        if (original && maxCol - minCol <= 1 && maxRow - minRow <= 1 && cells.size() == (maxCol - minCol + 1) * (maxRow - minRow + 1)) {
            for (NativeTrapdoorEntity leaf : cells.values()) {
                if (!leaf.links().assembly().isEmpty()) {
                    clearRelations(leaf, true, false, changed);
                }
            }
            return false;
        }
        ArrayList<BlockPos> members = new ArrayList<>(cells.keySet());
        Collections.sort(members);
        List<BlockPos> shared = List.copyOf(members);
        boolean linked = true;
        // When every cell already holds exactly this sorted list, the patch is unchanged and true
        // is returned without rewriting.
        for (NativeTrapdoorEntity leaf : cells.values()) {
            linked &= shared.equals(leaf.links().assembly());
        }
        if (linked) {
            return true;
        }
        // The reference is the first position in sorted order. Columns are measured from its
        // clockwise direction in world coordinates.
        NativeTrapdoorEntity reference = cells.get(members.getFirst());
        across = reference.facing().getClockWise();
        minCol = Integer.MAX_VALUE;
        maxCol = Integer.MIN_VALUE;
        for (BlockPos at : members) {
            int col = axis(at, across);
            minCol = Math.min(minCol, col);
            maxCol = Math.max(maxCol, col);
        }
        int width = maxCol - minCol + 1;
        // Columns below split swing from the low edge, the rest from the high edge. Width 5 gives
        // split 3: columns 0 to 2 low, 3 and 4 high, distances 0,1,2 and 1,0.
        int split = (width + 1) / 2;
        boolean opened = reference.open();
        for (BlockPos at : members) {
            NativeTrapdoorEntity leaf = cells.get(at);
            int col = axis(at, across) - minCol;
            boolean highSide = col >= split;
            int distance = highSide ? width - 1 - col : col;
            boolean reversed = leaf.facing().getClockWise() == across ? highSide : !highSide;
            motion(leaf, reference, true, true);
            // With width 4 and split 2, a reversed high column 3 gets hinge 1 + 0 - 0.0625 =
            // 0.9375, and column 0 gets 0.0625; both travel 2 - 0.0625.
            links(leaf, null, null, shared, reversed ? 1 + distance - 0.0625 : -distance + 0.0625,
                    (highSide ? width - split : split) - 0.0625, leaf.links().groupFacing(), reversed);
            changed.add(leaf);
        }
        for (NativeTrapdoorEntity leaf : cells.values()) {
            channels(leaf, reference, changed);
        }
        move(root, opened, changed);
        NativeTrapdoorEntity.formationPower(root, changed);
        return true;
    }

    /**
     * Flood-fills a two-dimensional lattice whose x and y steps map to the given world offsets. A
     * full rectangle of compatible entities becomes one assembly.
     */
    private static boolean discover(NativeTrapdoorEntity root, Player player, ItemStack stack,
            BlockPos acrossOffset, BlockPos alongOffset, boolean stagger, Set<NativeTrapdoorEntity> changed) {
        HashMap<BlockPos, NativeTrapdoorEntity> cells = new HashMap<>();
        ArrayDeque<BlockPos> pending = new ArrayDeque<>();
        // Lattice coordinates are relative to root, so z stays 0 and coordinate (0, 0) is root's
        // cell.
        pending.add(BlockPos.ZERO);
        int minX = 0;
        int maxX = 0;
        int minY = 0;
        int maxY = 0;
        while (!pending.isEmpty()) {
            BlockPos coordinate = pending.removeFirst();
            if (cells.containsKey(coordinate)) {
                continue;
            }
            // Reaching more than 8 steps from root in either lattice direction aborts the search.
            if (Math.abs(coordinate.getX()) > 8 || Math.abs(coordinate.getY()) > 8) {
                return false;
            }
            BlockPos at = root.position().offset(
                    acrossOffset.getX() * coordinate.getX() + alongOffset.getX() * coordinate.getY(),
                    acrossOffset.getY() * coordinate.getX() + alongOffset.getY() * coordinate.getY(),
                    acrossOffset.getZ() * coordinate.getX() + alongOffset.getZ() * coordinate.getY());
            if (!NativeTrapdoorEntity.loaded(root.getLevel(), at)) {
                continue;
            }
            NativeTrapdoorEntity leaf = NativeTrapdoorEntity.at(root.getLevel(), at);
            if (leaf == null || !compatible(root, leaf)) {
                continue;
            }
            if (!permitted(root, at, player, Direction.UP, stack)) {
                return false;
            }
            cells.put(coordinate, leaf);
            if (cells.size() > 64) {
                return false;
            }
            minX = Math.min(minX, coordinate.getX());
            maxX = Math.max(maxX, coordinate.getX());
            minY = Math.min(minY, coordinate.getY());
            maxY = Math.max(maxY, coordinate.getY());
            pending.add(coordinate.east());
            pending.add(coordinate.west());
            pending.add(coordinate.above());
            pending.add(coordinate.below());
        }
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        // Rejects staggers under two rows, sides over 8, holes, fewer than 2 cells, and straight
        // grids of at most 2 by 2, which the square and pair logic handle.
        if (stagger && height < 2 || width > 8 || height > 8 || cells.size() != width * height
                || cells.size() < 2 || !stagger && width <= 2 && height <= 2) {
            return false;
        }
        ArrayList<BlockPos> members = new ArrayList<>();
        // Members are listed row by row, lowest lattice row first, giving every leaf the same
        // ordered list.
        for (int row = minY; row <= maxY; row++) {
            for (int col = minX; col <= maxX; col++) {
                members.add(cells.get(new BlockPos(col, row, 0)).position().immutable());
            }
        }
        List<BlockPos> shared = List.copyOf(members);
        NativeTrapdoorEntity reference = cells.get(new BlockPos(minX, minY, 0));
        boolean opened = reference.open();
        int split = (width + 1) / 2;
        // Plain grids keep an existing uniform facing as mode 3 to 6; diagonal grids always use
        // mode 0.
        int mode = reference.diagonal() ? 0 : opening(reference, reference.group());
        // A single column taller than one cell spans along the second offset; otherwise the first
        // offset sets the span. A uniform facing then forces south for modes 3 and 5, east for 4
        // and 6.
        Direction span = Direction.getNearest(width == 1 && height > 1 ? (float) alongOffset.getX() : acrossOffset.getX(), 0.0F,
                width == 1 && height > 1 ? (float) alongOffset.getZ() : acrossOffset.getZ());
        if (mode >= 3) {
            span = mode == 3 || mode == 5 ? Direction.SOUTH : Direction.EAST;
        }
        Direction positive = span.getAxis() == Direction.Axis.X ? Direction.EAST : Direction.SOUTH;
        int openingMin = shared.stream().mapToInt(cell -> axis(cell, positive)).min().orElseThrow();
        int openingWidth = shared.stream().mapToInt(cell -> axis(cell, positive)).max().orElseThrow() - openingMin + 1;
        for (Map.Entry<BlockPos, NativeTrapdoorEntity> entry : cells.entrySet()) {
            NativeTrapdoorEntity leaf = entry.getValue();
            int col = entry.getKey().getX() - minX;
            boolean high = col >= split;
            int distance = high ? width - 1 - col : col;
            motion(leaf, reference, true, true);
            boolean reversed = leaf.links().reverse();
            if (leaf.diagonal()) {
                Direction localX = leaf.facing().getClockWise();
                // A leaf is reversed on the high side when its clockwise direction matches the
                // lattice x step, otherwise on the low side, so both halves swing toward the
                // split.
                reversed = localX.getStepX() == acrossOffset.getX()
                        && localX.getStepY() == acrossOffset.getY()
                        && localX.getStepZ() == acrossOffset.getZ()
                        ? high : !high;
                double hinge = reversed ? 1 + distance - 0.0625 : -distance + 0.0625;
                links(leaf, null, null, shared, hinge, (high ? width - split : split) - 0.0625,
                        leaf.links().groupFacing(), reversed);
                changed.add(leaf);
                continue;
            }
            // Plain leaves get their column from a world projection over the whole assembly, not
            // from the lattice x.
            updateOpening(leaf, mode, axis(leaf.position(), positive) - openingMin, openingWidth, positive, shared);
            changed.add(leaf);
        }
        for (NativeTrapdoorEntity leaf : cells.values()) {
            channels(leaf, reference, changed);
        }
        move(root, opened, changed);
        NativeTrapdoorEntity.formationPower(root, changed);
        return true;
    }

    /**
     * Builds a fresh changed set, so a standalone call publishes only what this completion
     * touched.
     */
    public static void complete(NativeTrapdoorEntity root, Player player, ItemStack stack) {
        Set<NativeTrapdoorEntity> changed = new LinkedHashSet<>();
        complete(root, player, stack, changed);
        NativeTrapdoorEntity.publishFormation(changed);
    }

    /**
     * Skips the client and inert entities. Root is marked changed even if nothing links, so it is
     * always published.
     */
    public static void placed(NativeTrapdoorEntity root, LivingEntity placer, ItemStack stack) {
        if (root.getLevel() == null || root.getLevel().isClientSide || root.inert()) {
            return;
        }
        Player player = placer instanceof Player p ? p : null;
        Set<NativeTrapdoorEntity> changed = new LinkedHashSet<>();
        changed.add(root);
        for (Direction side : root.diagonal() ? DIAGONAL : REGULAR) {
            NativeTrapdoorEntity other = NativeTrapdoorEntity.at(root.getLevel(), root.position().relative(side));
            if (other == null
                    || other.links().partner() != null
                    || !compatible(root, other)
                    || !permitted(root, other.position(), player, side, stack)) {
                continue;
            }
            pair(root, other, changed);
            // Probing stops after the first successful pair; later neighbours can still join
            // through complete.
            if (root.links().partner() != null) {
                break;
            }
        }
        complete(root, player, stack, changed);
        NativeTrapdoorEntity.formationPower(root, changed);
        // A cover's whole group is forced open after formation.
        if (root.cover()) {
            move(root, true, changed);
        }
        NativeTrapdoorEntity.publishFormation(changed);
    }

    /**
     * Drops root's assembly and square with every fellow still sharing them, then clears the
     * partner link on both root and its mate.
     */
    public static void unpair(NativeTrapdoorEntity root, boolean removing) {
        Set<NativeTrapdoorEntity> changed = new LinkedHashSet<>();
        clearRelations(root, true, true, changed);
        NativeTrapdoorLifecycle.Leaf mate = NativeTrapdoorLifecycle.mate(root, access(root));
        NativeTrapdoorLinks current = root.links();
        root.installLinks(current.relations(null, current.square(), current.assembly()));
        changed.add(root);
        if (mate instanceof NativeTrapdoorEntity other) {
            current = other.links();
            other.installLinks(current.relations(null, current.square(), current.assembly()));
            changed.add(other);
            NativeTrapdoorEntity.formationPower(other, changed);
        }
        // A root being removed is left out of publishing, while its former fellows are still
        // published.
        if (removing) {
            changed.remove(root);
        }
        NativeTrapdoorEntity.publishFormation(changed);
    }

    /**
     * Only fellows whose stored assembly or square equals root's old one are cleared, so entities
     * already regrouped elsewhere keep their new links.
     */
    private static void clearRelations(
            NativeTrapdoorEntity root,
            boolean assembly,
            boolean square,
            Set<NativeTrapdoorEntity> changed) {
        NativeTrapdoorLinks old = root.links();
        if (assembly && !old.assembly().isEmpty()) {
            for (BlockPos at : old.assembly()) {
                NativeTrapdoorEntity leaf = NativeTrapdoorEntity.at(root.getLevel(), at);
                if (leaf != null && old.assembly().equals(leaf.links().assembly())) {
                    NativeTrapdoorLinks current = leaf.links();
                    leaf.installLinks(current.relations(current.partner(), current.square(), List.of()));
                    changed.add(leaf);
                }
            }
        }
        if (square && old.square() != null) {
            // Square cells come from the lifecycle helper; root's square is still set here,
            // because the assembly pass keeps it.
            for (BlockPos at : NativeTrapdoorLifecycle.squareCells(root)) {
                NativeTrapdoorEntity leaf = NativeTrapdoorEntity.at(root.getLevel(), at);
                if (leaf != null && old.square().equals(leaf.links().square())) {
                    NativeTrapdoorLinks current = leaf.links();
                    leaf.installLinks(current.relations(current.partner(), null, current.assembly()));
                    changed.add(leaf);
                }
            }
        }
        NativeTrapdoorLinks current = root.links();
        root.installLinks(current.relations(
                current.partner(), square ? null : current.square(), assembly ? List.of() : current.assembly()));
        changed.add(root);
    }

    /**
     * Carries the clicked diagonal panel and whether its hinge side and rotation should be copied
     * to the next placed panel.
     */
    public record Inheritance(NativeTrapdoorEntity reference, boolean hinge, boolean rotation, double clickedHinge) {
    }

    /**
     * Applies only when placing on a top or bottom face; the reference is the clicked block and
     * must be diagonal. Missing visuals count as hinge 0.
     */
    public static Inheritance captureInheritance(BlockPlaceContext context, CompoundTag raw) {
        if (context.getClickedFace().getAxis() != Direction.Axis.Y) return null;
        NativeTrapdoorEntity reference = NativeTrapdoorEntity.at(
                context.getLevel(),
                context.getClickedPos().relative(context.getClickedFace().getOpposite()));
        if (reference == null || !reference.diagonal()) return null;
        double hinge = reference.trapdoorVisual() == null ? 0.0
                : reference.trapdoorVisual().pose().hinge;
        // Hinge copying needs no int "DiagonalHingeSide" tag in the raw data, a non-sliding
        // reference outside geometry 2, and a hinge strictly between 0 and 1. Rotation needs no
        // byte "DiagonalRotationFlipped" tag.
        return new Inheritance(reference, (raw == null || !raw.contains("DiagonalHingeSide", 3))
                && !reference.sliding() && reference.geometryPosition() != 2
                && hinge > 0.0 && hinge < 1.0,
                raw == null || !raw.contains("DiagonalRotationFlipped", 1),
                hinge);
    }

    private static void hinge(NativeTrapdoorEntity target, int value) {
        NativeTrapdoorSettings settings = target.settings();
        target.formationSettings(new NativeTrapdoorSettings(
                settings.choices(), settings.channels(), settings.facing(), value,
                settings.rotationFlipped(), settings.diagonal()));
    }

    /**
     * Acts only for a diagonal owner with captured inheritance; the hinge and rotation steps each
     * publish their own changes.
     */
    public static void inherit(NativeTrapdoorEntity owner, Inheritance inheritance) {
        if (inheritance == null || !owner.diagonal()) return;
        NativeTrapdoorEntity reference = inheritance.reference;
        Set<NativeTrapdoorEntity> changed = new LinkedHashSet<>();
        if (inheritance.hinge) {
            hinge(reference, inheritance.clickedHinge < 0.5 ? 1 : 2);
            // Hinge side 1 covers clicked values below 0.5, 2 the rest. An owner facing the other
            // way mirrors it: 0.3 gives reference 1 but owner 0.7, so 2.
            double local = owner.facing() == reference.facing()
                    ? inheritance.clickedHinge : 1.0 - inheritance.clickedHinge;
            hinge(owner, local < 0.5 ? 1 : 2);
            changed.add(reference);
            changed.add(owner);
            NativeTrapdoorEntity.publishFormation(changed);
        }
        if (inheritance.rotation && !owner.sliding() && !reference.sliding()
                && owner.geometryPosition() != 2 && reference.geometryPosition() != 2
                && reference.trapdoorVisual() != null) {
            // Each panel's effective direction is its pose's reverse flag XOR its inversion; when
            // they differ the owner's rotation flag is flipped to match.
            boolean ownerReversed = owner.trapdoorVisual().pose().reverse ^ owner.inverted();
            boolean referenceReversed = reference.trapdoorVisual().pose().reverse ^ reference.inverted();
            if (ownerReversed != referenceReversed) {
                NativeTrapdoorSettings settings = owner.settings();
                owner.formationSettings(new NativeTrapdoorSettings(
                        settings.choices(), settings.channels(), settings.facing(),
                        settings.hingeSide(), !settings.rotationFlipped(), settings.diagonal()));
                changed.add(owner);
                NativeTrapdoorEntity.publishFormation(changed);
            }
        }
    }
}
