/*
 * Computes a diagonal wall's pose from its surroundings: corner joins with side-facing diagonals
 * or flat panels, straight continuations, ends covered by the next row, flat-panel edges meeting
 * an end, and clip planes and solid boxes from adjacent cells. Level reads go through Access, so
 * capture runs on a live Level through LevelAccess or on any other implementation. refresh
 * captures a pose for a wall entity and publishes rebuilt geometry with the next revision only
 * when that pose differs from the current one. Settings come from the NativeWallEntity at each
 * position, falling back to all-false, all-zero defaults. The mode is derived from the half-height
 * and full-width settings.
 */
package com.evmevel.neoforge.shape;

import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.neoforge.glass.NativeGlassBlock;
import com.evmevel.neoforge.glass.NativeGlassEntity;
import com.evmevel.neoforge.glass.NativeGlassService;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.DiagonalPanelContact;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.render.PanelDepthPolicy;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

/**
 * Derives a diagonal wall's pose (corner joins, flat-panel contacts, covered ends and clipping) from
 * its neighbours.
 */
public final class NativeDiagonalWallTopology {
    /**
     * Used for any position whose block entity is not a NativeWallEntity, including empty or
     * unloaded lookups that return no entity.
     */
    private static final WallSettings DEFAULT = new WallSettings(false, false, 0, 0, false, 0);

    /**
     * Dot product of the offset with the facing's unit step, giving the signed distance along that
     * facing; e.g. delta (0,0,2) with a facing stepping (0,0,1) gives 2, and with its opposite
     * gives -2.
     */
    public static int axis(BlockPos delta, Direction facing) {
        return delta.getX() * facing.getStepX() + delta.getY() * facing.getStepY()
                + delta.getZ() * facing.getStepZ();
    }

    public static WallSettings settings(BlockGetter level, BlockPos pos) {
        return levelSettings(level, pos);
    }

    private static WallSettings levelSettings(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof NativeWallEntity wall
                ? wall.wallSettings()
                : DEFAULT;
    }

    /**
     * Public counterpart of the Access-based mode, reading settings straight from a BlockGetter.
     */
    public static int mode(BlockGetter level, BlockPos pos) {
        WallSettings settings = levelSettings(level, pos);
        return WallSettings.geometry(settings.halfHeight, settings.fullWidth);
    }

    /**
     * A pose with no neighbour data: fill 0, no join, NaN flat ends, uncovered ends, no clip and
     * the unit layout.
     */
    public static NativeDiagonalWallGeometry.Pose initial(BlockState state, int mode) {
        return new NativeDiagonalWallGeometry.Pose(state.getValue(NativePanelBlock.FACING),
                state.getValue(NativeDiagonalWallBlock.INVERTED), mode, 0, null, Double.NaN,
                Double.NaN, false, false, NativeDiagonalWallGeometry.Clip.NONE,
                NativePanelLayout.UNIT);
    }

    /**
     * Read interface used by every topology query. flatJoin defaults to allowing joins and
     * transparent defaults to opaque, so implementations that skip them treat every panel as
     * joinable and every block as opaque.
     */
    interface Access {
        boolean loaded(BlockPos pos);

        BlockState state(BlockPos pos);

        WallSettings settings(BlockPos pos);

        boolean fullBlock(BlockPos pos, BlockState state);

        default boolean flatJoin(BlockPos pos) { return true; }
        default boolean transparent(BlockPos pos, BlockState state) { return false; }
    }

    private record LevelAccess(Level level) implements Access {
        public boolean loaded(BlockPos pos) { return NativeFluidWorld.loaded(level, pos); }
        public BlockState state(BlockPos pos) { return level.getBlockState(pos); }
        public WallSettings settings(BlockPos pos) { return levelSettings(level, pos); }
        /**
         * Glass blocks and diagonals made of glass count as transparent, which decides whether
         * ends can cover each other and whether a flat contact is hidden.
         */
        @Override public boolean transparent(BlockPos pos, BlockState state) {
            return state.getBlock() instanceof NativeGlassBlock
                    || state.getBlock() instanceof NativeDiagonalWallBlock diagonal
                    && diagonal.isGlass();
        }
        public boolean fullBlock(BlockPos pos, BlockState state) {
            return state.isCollisionShapeFullBlock(level, pos);
        }
        @Override public boolean flatJoin(BlockPos pos) {
            // Cells without a glass entity always join. A glass entity joins only when it is
            // available and its glass settings have the join flag set.
            return !(level.getBlockEntity(pos) instanceof NativeGlassEntity glass)
                    || glass.available() && glass.settings().glass().join;
        }
    }

    static Access access(Level level) { return new LevelAccess(level); }

    private static WallSettings settings(Access level, BlockPos pos) { return level.settings(pos); }

    private static int mode(Access level, BlockPos pos) {
        WallSettings settings = settings(level, pos);
        return WallSettings.geometry(settings.halfHeight, settings.fullWidth);
    }

    static NativeDiagonalWallGeometry.Pose capture(Access level, BlockPos pos, BlockState state,
            NativePanelLayout layout) {
        // Callers must pass a loaded cell holding a diagonal; anything else is rejected with an
        // exception instead of producing a pose.
        if (!level.loaded(pos) || !(state.getBlock() instanceof NativeDiagonalWallBlock)) {
            throw new IllegalArgumentException("Loaded diagonal root required");
        }
        int mode = mode(level, pos);
        int fill = settings(level, pos).fill;
        double bottom = flatEnd(level, pos, state, mode, false);
        double top = flatEnd(level, pos, state, mode, true);
        // An end also counts as covered when fill is 0 and a flat panel meets it in the hidden
        // sense of the production flag. That second test only matters when coveredEnd is false,
        // because flatEnd returns NaN for covered ends.
        return new NativeDiagonalWallGeometry.Pose(
                state.getValue(NativePanelBlock.FACING),
                state.getValue(NativeDiagonalWallBlock.INVERTED), mode, fill,
                corner(level, pos, state, mode), bottom, top,
                coveredEnd(level, pos, state, mode, false)
                        || fill == 0
                        && !Double.isNaN(flatEnd(level, pos, state, mode, false, true)),
                coveredEnd(level, pos, state, mode, true)
                        || fill == 0
                        && !Double.isNaN(flatEnd(level, pos, state, mode, true, true)),
                clip(level, pos, state, mode), layout);
    }

    public static void refresh(NativeWallEntity wall) {
        // Nothing is published for entities not installed in the fluid world or whose block is no
        // longer a diagonal.
        if (!NativeFluidWorld.installed(wall)) return;
        Level level = wall.getLevel();
        BlockPos pos = wall.getBlockPos();
        BlockState state = wall.getBlockState();
        if (!(state.getBlock() instanceof NativeDiagonalWallBlock)) return;
        NativeDiagonalWallGeometry.Pose pose =
                capture(new LevelAccess(level), pos, state, NativeWallLayouts.layout(wall));
        // An equal pose is skipped so the geometry revision grows only when the shape really
        // changes.
        if (wall.wallAppearance().geometry()
                instanceof NativeDiagonalWallGeometry.Geometry current
                && current.pose().equals(pose)) return;
        wall.publishGeometry(NativeDiagonalWallGeometry.build(pose),
                wall.fluidGeometryRevision() + 1L);
    }

    static boolean solid(Level level, BlockPos pos, BlockState state) {
        return solid(new LevelAccess(level), pos, state);
    }

    static boolean solid(Access level, BlockPos pos, BlockState state) {
        // A porthole counts as solid only in mode 1 with join setting 0. It also needs a derived
        // corner whose front and back neighbours turn to opposite sides and where exactly one side
        // continues straight.
        if (!(state.getBlock() instanceof NativeDiagonalWallBlock block) || !block.isPorthole()
                || mode(level, pos) != 1
                || settings(level, pos).join != 0) return false;
        NativeDiagonalWallGeometry.Join join =
                corner(level, pos, state, 1);
        return join != null && join.frontRight() != null && join.backRight() != null
                && !join.frontRight().equals(join.backRight())
                && join.straightLeft() != join.straightRight();
    }

    private static boolean flat(BlockState state) { return NativeGlassService.flat(state); }

    private static Direction flatFacing(BlockState state) {
        return NativeGlassService.canonicalFacing(state);
    }

    private static int flatDepth(BlockState state) { return NativeGlassService.depth(state); }

    private static boolean diagonal(BlockState state) {
        return state.getBlock() instanceof NativeDiagonalWallBlock;
    }

    private static boolean plainDiagonal(BlockState state) {
        return state.getBlock() instanceof NativeDiagonalWallBlock block
                && !block.isPorthole();
    }

    private static boolean enabled(Access level, BlockPos pos) {
        return level.loaded(pos);
    }

    /**
     * Diagonals outside mode 2 take part in corner joins; portholes only in mode 1.
     */
    private static boolean cornerParticipant(Access level, BlockPos pos, BlockState state) {
        return diagonal(state)
                && mode(level, pos) != 2
                && (!(state.getBlock() instanceof NativeDiagonalWallBlock block)
                || !block.isPorthole()
                || mode(level, pos) == 1);
    }

    /**
     * A loaded cell may join corners unless it is in mode 1 with join setting 1, or is a mode-1
     * porthole whose settings do not allow porthole joins.
     */
    private static boolean cornerEnabled(Access level, BlockPos pos) {
        // Unloaded cells never join, and cells outside mode 1 always may.
        if (!enabled(level, pos)) return false;
        if (mode(level, pos) != 1) return true;
        WallSettings settings = settings(level, pos);
        return settings.join != 1
                && (!(level.state(pos).getBlock() instanceof NativeDiagonalWallBlock diagonal)
                || !diagonal.isPorthole() || settings.joinPortholes);
    }

    private static NativeDiagonalWallGeometry.Join corner(Access level, BlockPos pos,
            BlockState state, int mode) {
        // Join setting 0 derives the join from neighbours and 1 disables it. Higher values force a
        // join: an odd value turns right, values 2, 3, 6 and 7 set the front side and the rest set
        // the back side, values 6 and up mark both sides straight, and values 10 and up set both
        // sides right and straight. Example: 5 gives back right with no straight sides; 7 gives
        // front right with both sides straight.
        if (!cornerParticipant(level, pos, state) || !cornerEnabled(level, pos)) return null;
        int override = settings(level, pos).join;
        if (override == 1) return null;
        if (override > 1) {
            boolean right = (override & 1) != 0;
            boolean front = override < 4 || override == 6 || override == 7;
            return override >= 10
                    ? new NativeDiagonalWallGeometry.Join(right, right, true, true, null, null)
                    : new NativeDiagonalWallGeometry.Join(
                    front ? right : null, front ? null : right,
                    override >= 6, override >= 6, null, null);
        }
        Direction facing = state.getValue(NativePanelBlock.FACING);
        Boolean frontRight = null;
        Boolean backRight = null;
        Double frontArm = null;
        Double backArm = null;
        for (boolean front : new boolean[]{true, false}) {
            // The front neighbour is one step along the facing and the back neighbour one step
            // against it.
            BlockPos other = pos.relative(front ? facing : facing.getOpposite());
            if (!cornerEnabled(level, other)) continue;
            BlockState otherState = level.state(other);
            // Flat panels take priority over diagonals in that cell. A panel parallel to this
            // wall's axis is ignored.
            if (flat(otherState)) {
                if (!level.flatJoin(other)) continue;
                Direction otherFacing = flatFacing(otherState);
                if (otherFacing.getAxis() == facing.getAxis()) continue;
                // A panel facing clockwise joins on the right. Its arm length is mirrored from the
                // panel's near edge, so a near edge of 4 gives an arm of 8 on the right and 4 on
                // the left.
                boolean right = otherFacing == facing.getClockWise();
                double near = PanelDepthPolicy.start(flatDepth(otherState));
                double arm = right ? 12.0 - near : near;
                if (front) {
                    frontRight = right;
                    frontArm = arm;
                } else {
                    backRight = right;
                    backArm = arm;
                }
                continue;
            }
            // Diagonal neighbours must themselves take part in corners and share this mode and
            // inversion. The side they turn to follows their facing, and a parallel neighbour
            // yields null for that end.
            if (!cornerParticipant(level, other, otherState)
                    || mode(level, other) != mode
                    || otherState.getValue(NativeDiagonalWallBlock.INVERTED)
                    != state.getValue(NativeDiagonalWallBlock.INVERTED)) continue;
            Direction diff = otherState.getValue(NativePanelBlock.FACING);
            Boolean right = diff == facing.getClockWise() ? Boolean.TRUE
                    : diff == facing.getCounterClockWise() ? Boolean.FALSE : null;
            if (front) frontRight = right;
            else backRight = right;
        }
        // No join is built unless at least one end found a turning neighbour.
        if (frontRight == null && backRight == null) return null;
        // Straight flags are checked on the counterclockwise (left) and clockwise (right) sides.
        return new NativeDiagonalWallGeometry.Join(frontRight, backRight,
                straight(level, pos, state, mode, facing.getCounterClockWise()),
                straight(level, pos, state, mode, facing.getClockWise()),
                frontArm, backArm);
    }

    /** Whether the neighbour on the given side continues this diagonal with the same facing, slope and mode. */
    private static boolean straight(Access level, BlockPos pos, BlockState state,
            int mode, Direction side) {
        BlockPos otherPos = pos.relative(side);
        if (!enabled(level, otherPos)) return false;
        BlockState other = level.state(otherPos);
        // In mode 1, any two corner participants with joins enabled at both cells may continue
        // each other. Other modes need the same block or two plain, non-porthole diagonals.
        if (mode == 1) {
            if (!cornerParticipant(level, otherPos, other)
                    || !cornerEnabled(level, pos) || !cornerEnabled(level, otherPos)) return false;
        } else if (other.getBlock() != state.getBlock()
                && (!plainDiagonal(state) || !plainDiagonal(other))) return false;
        return diagonal(other)
                && other.getValue(NativePanelBlock.FACING) == state.getValue(NativePanelBlock.FACING)
                && other.getValue(NativeDiagonalWallBlock.INVERTED)
                == state.getValue(NativeDiagonalWallBlock.INVERTED)
                && mode(level, otherPos) == mode;
    }

    /**
     * Reports whether a compatible diagonal in the next row, at any lateral offset of up to one block,
     * meets this diagonal's upper or lower end.
     */
    static boolean coveredEnd(Access level, BlockPos pos, BlockState state, int mode,
            boolean top) {
        // In mode 2 the next row lies against the facing and candidates shift vertically.
        // Otherwise the next row lies above or below and candidates shift toward the back,
        // checking offsets -1, 0 and 1.
        Direction facing = state.getValue(NativePanelBlock.FACING);
        Direction along = mode == 2
                ? facing.getOpposite() : Direction.UP;
        Direction side = mode == 2
                ? Direction.UP : facing.getOpposite();
        for (int offset = -1; offset <= 1; offset++) {
            BlockPos other = pos.relative(along, top ? 1 : -1).relative(side, offset);
            if (!enabled(level, other)) continue;
            BlockState otherState = level.state(other);
            if (mode == 1
                    && (!cornerEnabled(level, pos) || !cornerEnabled(level, other))) continue;
            // Neighbours must be the same block or both plain diagonals. Mode 1 also accepts any
            // pair of corner participants.
            if (otherState.getBlock() != state.getBlock()
                    && (!plainDiagonal(state) || !plainDiagonal(otherState))
                    && (mode != 1
                    || !cornerParticipant(level, pos, state)
                    || !cornerParticipant(level, other, otherState)))
                continue;
            if (mode(level, other) != mode) continue;
            // Different fill settings never cover each other.
            if (settings(level, pos).fill != settings(level, other).fill) continue;
            // An opaque diagonal is not covered by a transparent one, while a transparent diagonal
            // may be covered by an opaque one.
            if (!level.transparent(pos, state) && level.transparent(other, otherState)) continue;
            Direction otherFacing = otherState.getValue(NativePanelBlock.FACING);
            if (otherFacing.getAxis() != facing.getAxis()) continue;
            // Facings on the same axis may be equal or opposite. DiagonalPanelContact decides the
            // meeting from both inversions, the vertical step and the offset measured toward the
            // back.
            boolean opposite = otherFacing != facing;
            if (DiagonalPanelContact.endsMeet(mode,
                    state.getValue(NativeDiagonalWallBlock.INVERTED),
                    otherState.getValue(NativeDiagonalWallBlock.INVERTED), opposite,
                    other.getY() - pos.getY(),
                    axis(other.subtract(pos), facing.getOpposite()), top)) return true;
        }
        return false;
    }

    /**
     * Returns the near edge of a joining flat panel above or below the diagonal that lies closest to the
     * diagonal's end, or NaN when there is none.
     */
    public static double glassContactEnd(Level level, BlockPos pos, BlockState diagonal,
            boolean top) {
        return flatEnd(new LevelAccess(level), pos, diagonal,
                mode(level, pos), top);
    }

    private static double flatEnd(Access level, BlockPos pos, BlockState diagonal, int mode,
            boolean top) {
        // Returns the contact position itself, without the hidden test.
        return flatEnd(level, pos, diagonal, mode, top, false);
    }

    private static double flatEnd(Access level, BlockPos pos, BlockState diagonal, int mode,
            boolean top, boolean production) {
        // Mode 2 ends and ends already covered by a diagonal never report a flat contact.
        if (mode == 2
                || coveredEnd(level, pos, diagonal, mode, top)) return Double.NaN;
        Direction facing = diagonal.getValue(NativePanelBlock.FACING);
        // farY is where the diagonal's surface sits at its bottom (0) or top (1) edge, in block
        // units.
        double farY = DiagonalWallGeometry.near(mode,
                diagonal.getValue(NativeDiagonalWallBlock.INVERTED), top ? 1.0 : 0.0);
        double best = Double.NaN;
        // The tolerance sits just above 1/8 so a contact exactly an eighth of a block away still
        // matches.
        double bestError = 0.125000_1;
        boolean hidden = false;
        for (int offset = -1; offset <= 1; offset++) {
            BlockPos other = pos.relative(top ? Direction.UP : Direction.DOWN)
                    .relative(facing.getOpposite(), offset);
            if (!enabled(level, other)) continue;
            BlockState otherState = level.state(other);
            if (!flat(otherState) || !level.flatJoin(other)) continue;
            Direction otherFacing = flatFacing(otherState);
            if (otherFacing.getAxis() != facing.getAxis()) continue;
            // The panel's near edge is converted from sixteenths to blocks and mirrored as 0.75
            // minus it when the panel faces the other way. The offset is then added, so a start of
            // 4 gives 0.25, mirrored 0.5, and 1.5 one cell back.
            double near = PanelDepthPolicy.start(flatDepth(otherState)) / 16.0;
            if (otherFacing != facing) near = 0.75 - near;
            near += offset;
            // The closest candidate wins. Because the comparison is strict, an equal error keeps
            // the earlier offset.
            if (Math.abs(near - farY) < bestError) {
                best = near;
                bestError = Math.abs(near - farY);
                // A contact is hidden when the diagonal is transparent or the panel is opaque.
                hidden = level.transparent(pos, diagonal) || !level.transparent(other, otherState);
            }
        }
        // With production set, only hidden contacts are reported.
        return production && !hidden ? Double.NaN : best;
    }

    private static NativeDiagonalWallGeometry.Clip clip(Access level, BlockPos pos,
            BlockState state, int mode) {
        // Plane slots 0 to 2 hold the low bounds along right, up and back, and slots 3 to 5 the
        // high bounds. The defaults -2 and 3 lie outside the cell, so they cut nothing.
        double[] planes = {-2, -2, -2, 3, 3, 3};
        List<double[]> solids = new ArrayList<>();
        Direction facing = state.getValue(NativePanelBlock.FACING);
        boolean inverted = state.getValue(NativeDiagonalWallBlock.INVERTED);
        Direction[] axes = {facing.getClockWise(), Direction.UP, facing.getOpposite()};
        for (int a = 0; a < 3; a++) for (int side = 0; side < 2; side++) {
            Direction axis = side == 0 ? axes[a].getOpposite() : axes[a];
            BlockPos other = pos.relative(axis);
            if (!enabled(level, other)) continue;
            BlockState otherState = level.state(other);
            boolean handoff = false;
            // A handoff needs a same-mode diagonal along the slope direction (up in mode 2, back
            // otherwise) on the same facing axis. Its effective inversion (its own flag flipped
            // when it faces the other way) must differ from this one.
            if (diagonal(otherState) && mode(level, other) == mode
                    && (mode == 2 ? a == 1 : a == 2)) {
                Direction otherFacing = otherState.getValue(NativePanelBlock.FACING);
                if (otherFacing.getAxis() == facing.getAxis()) {
                    boolean required = otherState.getValue(NativeDiagonalWallBlock.INVERTED)
                            ^ (otherFacing != facing);
                    handoff = required != inverted;
                }
            }
            // The handoff side is clamped to the cell face, 0 on the negative side and 1 on the
            // positive side.
            if (handoff) planes[a + side * 3] = side == 0 ? 0.0 : 1.0;
            if (!level.fullBlock(other, otherState)) continue;
            // The neighbour's full cube, reaching 1/4096 into this cell.
            double[] solid = {0, 0, 0, 1, 1, 1};
            // A neighbour on the negative side spans -1 to 1/4096, and one on the positive side
            // spans 4095/4096 to 2, along that axis.
            solid[a] = side == 0 ? -1.0 : 0.999755859375;
            solid[a + 3] = side == 0 ? 1.0f / 4096.0f : 2.0f;
            solids.add(solid);
        }
        // The clip is encoded as the six planes followed by six values per solid box, in the order
        // neighbours were visited.
        double[] encoded = Arrays.copyOf(planes, 6 + 6 * solids.size());
        for (int i = 0; i < solids.size(); i++) {
            System.arraycopy(solids.get(i), 0, encoded, 6 + 6 * i, 6);
        }
        return new NativeDiagonalWallGeometry.Clip(encoded);
    }

    private NativeDiagonalWallTopology() {}
}
