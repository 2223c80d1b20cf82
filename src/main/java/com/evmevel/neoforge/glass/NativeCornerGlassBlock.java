/*
 * Defines a glass block that fills one corner of a cell, in a flat form with 12 layouts chosen by
 * turn and depth, or a sloped form with 48 layouts chosen by corner size and a 4-bit metadata
 * code. The constructor precomputes one Shape per layout. Every outline, collision, ray-trace and
 * fluid query maps the block state through slot() to that cached entry. Placement reads the
 * clicked support, the four horizontal neighbours and any matching block above or below, then
 * hands them to CornerGlassGeometry to pick the layout. frameMask and the join helpers decide
 * which frame edges are hidden where this glass meets other glass or diagonal walls.
 */
package com.evmevel.neoforge.glass;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.NativeTextureJoins;
import com.evmevel.neoforge.fluid.NativeFluidVolume;
import com.evmevel.neoforge.shape.NativeDiagonalWallBlock;
import com.evmevel.neoforge.shape.NativeDiagonalWallTopology;
import com.evmevel.neoforge.shape.NativeFlatWallGeometry;
import com.evmevel.neoforge.shape.NativePanelBlock;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.render.DiagonalCornerRules;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeCornerGlassBlock extends NativeGlassBlock {
    /**
     * Cached data for one layout: the authored box list used for ray tracing and the fluid volume,
     * the merged collision shape, the single-box outline, and a fluid snapshot built on first use.
     */
    private static final class Shape {
        final CornerGlassGeometry geometry;
        final List<AABB> boxes;
        final VoxelShape collision;
        final VoxelShape outline;
        /**
         * Null until fluidGeometry() first runs, and guarded by the Shape's monitor.
         */
        private NativeGlassGeometry.Snapshot fluidGeometry;

        Shape(
            CornerGlassGeometry geometry,
            List<AABB> boxes,
            VoxelShape collision,
            VoxelShape outline
        ) {
            this.geometry = geometry;
            this.boxes = boxes;
            this.collision = collision;
            this.outline = outline;
        }

        /**
         * Builds the snapshot on the first call and returns the same instance afterwards. It is
         * synchronized, so concurrent first callers cannot build two snapshots.
         */
        synchronized NativeGlassGeometry.Snapshot fluidGeometry() {
            if (fluidGeometry == null) {
                fluidGeometry = new NativeGlassGeometry.Snapshot(
                        NativeGlassGeometry.straight(false, 0).scalar(), boxes,
                        geometry.bounds(AABB::new),
                        NativeFluidVolume.build(boxes, geometry::side),
                        outline);
            }
            return fluidGeometry;
        }
    }

    /**
     * TURN is the quarter-turn orientation 0..3 that rotate and mirror change. CORNER_SIZE 0..2
     * only affects slot() on sloped blocks; flat blocks ignore it.
     */
    public static final IntegerProperty TURN = IntegerProperty.create("corner", 0, 3);
    public static final IntegerProperty CORNER_SIZE = IntegerProperty.create("corner_size", 0, 2);

    /**
     * Horizontal directions in the index order that side() returns: NORTH 0, EAST 1, SOUTH 2, WEST
     * 3.
     */
    private static final Direction[] SIDES = {
        Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST
    };
    /**
     * Indexed by slot(). Sloped blocks fill all 48 entries (3 sizes × 16 metadata codes). Flat
     * blocks fill only the first 12 (3 depths × 4 turns) and leave the rest null.
     */
    private final Shape[] shapes = new Shape[48];
    private final MapCodec<NativeCornerGlassBlock> codec;
    private final boolean sloped;

    public NativeCornerGlassBlock(
        BlockBehaviour.Properties properties,
        Supplier<BlockEntityType<?>> type,
        boolean sloped
    ) {
        super(properties, type);
        this.sloped = sloped;
        // The codec rebuilds a block with the same entity-type supplier and sloped flag, so a
        // decoded block keeps its shape family.
        this.codec = simpleCodec(value -> new NativeCornerGlassBlock(value, type, sloped));
        registerDefaultState(defaultBlockState().setValue(TURN, 0).setValue(CORNER_SIZE, 1));
        // Index decoding mirrors slot(). Sloped index 37 splits into size 37>>4 = 2 and metadata
        // 37&15 = 5. Flat index 9 splits into turn 9&3 = 1 and depth 9>>2 = 2.
        for (int index = 0; index < (sloped ? 48 : 12); index++) {
            CornerGlassGeometry geometry = sloped
                ? CornerGlassGeometry.diagonal(index >> 4, index & 15)
                : new CornerGlassGeometry(index & 3, index >> 2, false);
            // The authored boxes feed the merged collision shape and are also kept for ray tracing
            // and the fluid volume. The outline is a single box over the geometry's bounds.
            List<AABB> collision = geometry.collision(AABB::new);
            shapes[index] = new Shape(
                geometry,
                collision,
                NativeFlatWallGeometry.collision(collision),
                Shapes.create(geometry.bounds(AABB::new))
            );
        }
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return codec;
    }

    @Override
    protected MenuType<NativeGlassMenu> menuType() {
        return NativeGlassRegistrations.MENU.get();
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(TURN, CORNER_SIZE);
    }

    public boolean sloped() {
        return sloped;
    }

    /**
     * Packs the state into the sloped geometry's code: legacyMetadata combines TURN and DEPTH, and
     * the 4 bit carries ROTATED. diagonalState reads the same layout back.
     */
    public static int metadata(BlockState state) {
        return DiagonalCornerRules.legacyMetadata(state.getValue(TURN), state.getValue(DEPTH))
            | (state.getValue(ROTATED) ? 4 : 0);
    }

    /**
     * Inverse of metadata(). The low two bits give TURN, the 4 bit sets ROTATED, and the 8 bit
     * gives DEPTH 2 (otherwise 0). Example: code 13 gives TURN 1, ROTATED true and DEPTH 2.
     */
    public BlockState diagonalState(BlockState base, int metadata, int size) {
        return base.setValue(TURN, metadata & 3)
            .setValue(ROTATED, (metadata & 4) != 0)
            .setValue(DEPTH, (metadata & 8) != 0 ? 2 : 0)
            .setValue(CORNER_SIZE, size);
    }

    /**
     * Must agree with the constructor's index decoding. A flat block relies on DEPTH staying at
     * most 2 so the slot stays below 12. Example: a sloped state with CORNER_SIZE 2 and metadata 5
     * gives slot 2 × 16 + 5 = 37.
     */
    private int slot(BlockState state) {
        return sloped
            ? state.getValue(CORNER_SIZE) * 16 + metadata(state)
            : state.getValue(DEPTH) * 4 + state.getValue(TURN);
    }

    private Shape shape(BlockState state) {
        return shapes[slot(state)];
    }

    /**
     * Exposes the cached geometry so that neighbouring corner blocks can compare layouts during
     * placement and joining.
     */
    public CornerGlassGeometry projection(BlockState state) {
        return shape(state).geometry;
    }

    /**
     * The selection outline is the single bounding box, while collision uses the merged authored
     * boxes, so collision can be tighter than the outline.
     */
    @Override
    protected VoxelShape getShape(
        BlockState state,
        BlockGetter level,
        BlockPos position,
        CollisionContext context
    ) {
        return shape(state).outline;
    }

    @Override
    protected VoxelShape getCollisionShape(
        BlockState state,
        BlockGetter level,
        BlockPos position,
        CollisionContext context
    ) {
        return shape(state).collision;
    }

    @Override
    public BlockHitResult traceAuthored(
        BlockState state,
        BlockGetter level,
        BlockPos position,
        Vec3 start,
        Vec3 end
    ) {
        // Clips against each authored box rather than the outline, so a ray through the empty part
        // of the bounding box can miss.
        return AABB.clip(shape(state).boxes, start, end, position);
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        // Rotation ordinals run NONE, CLOCKWISE_90, CLOCKWISE_180, COUNTERCLOCKWISE_90, so adding
        // the ordinal modulo 4 turns clockwise. Example: TURN 3 rotated 180 degrees gives (3+2)&3
        // = 1. Only TURN changes.
        return state.setValue(TURN, (state.getValue(TURN) + rotation.ordinal()) & 3);
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // LEFT_RIGHT swaps 0↔3 and 1↔2 through 3 - turn. FRONT_BACK swaps 0↔1 and 2↔3 through (1 -
        // turn) & 3, where turn 2 gives -1 & 3 = 3. Any other mirror keeps TURN.
        int turn = state.getValue(TURN);
        return state.setValue(
            TURN,
            mirror == Mirror.LEFT_RIGHT
                ? 3 - turn
                : mirror == Mirror.FRONT_BACK
                    ? ((1 - turn) & 3)
                    : turn
        );
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction clicked = context.getClickedFace();
        Level level = context.getLevel();
        BlockPos position = context.getClickedPos();
        // The support is the block whose face was clicked.
        BlockState supporting =
            level.getBlockState(position.relative(clicked.getOpposite()));
        // Placing on the top or bottom face of the same block copies its whole layout, so a column
        // stays aligned. This path skips the neighbour, stacking and player checks.
        if (clicked.getAxis().isVertical() && supporting.getBlock() == this) {
            return defaultBlockState()
                .setValue(TURN, supporting.getValue(TURN))
                .setValue(DEPTH, supporting.getValue(DEPTH))
                .setValue(ROTATED, supporting.getValue(ROTATED))
                .setValue(CORNER_SIZE, supporting.getValue(CORNER_SIZE));
        }

        // Neighbour summaries in SIDES order, so index k describes the cell on side k.
        CornerGlassGeometry.Neighbor[] neighbors =
            new CornerGlassGeometry.Neighbor[4];
        for (int side = 0; side < 4; side++) {
            BlockPos pane = position.relative(SIDES[side]);
            neighbors[side] = neighbor(level, pane, level.getBlockState(pane));
        }

        // Holds the layout code of the first same block found below, then above, or -1 when
        // neither exists. Sloped blocks pass their metadata; flat blocks pass depth × 4 + turn.
        int stacked = -1;
        for (Direction vertical : new Direction[]{
            Direction.DOWN,
            Direction.UP
        }) {
            BlockState state = level.getBlockState(position.relative(vertical));
            if (state.getBlock() == this) {
                stacked = sloped
                    ? metadata(state)
                    : state.getValue(DEPTH) * 4 + state.getValue(TURN);
                break;
            }
        }

        Vec3 hit = context.getClickLocation();
        Player actor = context.getPlayer();
        // The player's offset from the block's north-west corner on X and Z. With no player, both
        // offsets default to 0.5, the cell centre.
        double horizontal =
            actor == null ? 0.5D : actor.getX() - position.getX();
        double vertical = actor == null ? 0.5D : actor.getZ() - position.getZ();
        // supportSide is the SIDES index of the clicked block for a wall-face click and -1 for a
        // top or bottom click. faceX and faceY are the hit point's X and Z within the cell.
        int supportSide =
            clicked.getAxis().isHorizontal() ? side(clicked.getOpposite()) : -1;
        double faceX = hit.x - (double) position.getX();
        double faceY = hit.z - (double) position.getZ();
        // Sloped blocks take their size from the support, then decode the chosen metadata code
        // through diagonalState.
        if (sloped) {
            int size = placementSize(
                level,
                position.relative(clicked.getOpposite()),
                supporting
            );
            return diagonalState(
                defaultBlockState(),
                CornerGlassGeometry.placementDiagonal(
                    size,
                    supportSide,
                    faceX,
                    faceY,
                    neighbors,
                    stacked,
                    horizontal,
                    vertical
                ),
                size
            );
        }
        // Flat placement returns a combined code that is split into TURN (low two bits) and DEPTH
        // (code / 4). Example: 9 gives TURN 1 and DEPTH 2. CORNER_SIZE keeps its default.
        int turn = CornerGlassGeometry.placement(
            false,
            supportSide,
            faceX,
            faceY,
            neighbors,
            stacked,
            horizontal,
            vertical
        );
        return defaultBlockState()
            .setValue(TURN, turn & 3)
            .setValue(DEPTH, turn / 4);
    }

    /**
     * Shifts the 2D data value (SOUTH 0, WEST 1, NORTH 2, EAST 3) by two to reach the SIDES index.
     * Examples: NORTH gives (2+2)&3 = 0 and EAST gives (3+2)&3 = 1.
     */
    static int side(Direction direction) {
        return (direction.get2DDataValue() + 2) & 3;
    }

    private static boolean diagonalWall(BlockState state) {
        return state.getBlock() instanceof NativeDiagonalWallBlock;
    }

    private static int wallSize(Level level, BlockPos position) {
        return NativeDiagonalWallTopology.mode(level, position);
    }

    private static int placementSize(
        Level level,
        BlockPos supportPosition,
        BlockState supportState
    ) {
        // The raw size is the diagonal wall's topology mode, a sloped corner's CORNER_SIZE, or -1
        // for anything else. DiagonalCornerRules.placementSize turns it into the size used.
        int size = diagonalWall(supportState)
            ? wallSize(level, supportPosition)
            : supportState.getBlock() instanceof NativeCornerGlassBlock corner
                    && corner.sloped
                ? supportState.getValue(CORNER_SIZE)
                : -1;
        return DiagonalCornerRules.placementSize(size, -1);
    }

    private CornerGlassGeometry.Neighbor neighbor(
        Level level,
        BlockPos position,
        BlockState state
    ) {
        // Corner glass is tested first because it is also a NativeGlassBlock and would otherwise
        // be summarised as straight glass. This check applies to flat and sloped corners alike.
        if (state.getBlock() instanceof NativeCornerGlassBlock corner) {
            return CornerGlassGeometry.Neighbor.corner(corner.projection(state));
        }
        // Only sloped blocks treat diagonal walls as diagonal neighbours. For flat blocks such a
        // wall falls through to the later checks.
        if (sloped && diagonalWall(state)) {
            return CornerGlassGeometry.Neighbor.diagonal(
                side(state.getValue(NativePanelBlock.FACING)),
                wallSize(level, position),
                state.getValue(NativeDiagonalWallBlock.INVERTED)
            );
        }
        if (state.getBlock() instanceof NativeGlassBlock) {
            return CornerGlassGeometry.Neighbor.straight(
                state.getValue(ROTATED),
                state.getValue(DEPTH)
            );
        }
        return CornerGlassGeometry.Neighbor.NONE;
    }

    /**
     * A bit is cleared where the frame edge is hidden: 1 and 2 are the ends named by first(turn)
     * and second(turn), 4 is the bottom and 8 the top. The result is 15 (every edge framed) when
     * the service is off here or tiled frames are chosen. Example: both ends join and nothing
     * stacks, giving 15 & ~1 & ~2 = 12.
     */
    public int frameMask(NativeGlassEntity source) {
        Level level = source.getLevel();
        BlockPos position = source.getBlockPos();
        BlockState state = source.getBlockState();
        if (!NativeGlassService.enabled(level, position)
            || source.settings().frames().tile) {
            return 15;
        }
        int mask = 15;
        int turn = state.getValue(TURN);
        for (int side = 0; side < 2; side++) {
            int local = side == 0
                ? CornerGlassGeometry.first(turn)
                : CornerGlassGeometry.second(turn);
            Direction direction = SIDES[local];
            BlockPos adjacent = position.relative(direction);
            // Both cells need the service enabled and a texture edge between them before the
            // geometry is checked.
            if (!NativeGlassService.enabled(level, adjacent)
                || !NativeTextureJoins.edge(source, position, adjacent)) {
                continue;
            }
            BlockState other = level.getBlockState(adjacent);
            if (joinsEnd(level, position, state, direction, adjacent, other)) {
                mask &= ~(1 << side);
            }
        }
        for (Direction direction : new Direction[]{
            Direction.DOWN,
            Direction.UP
        }) {
            BlockPos adjacent = position.relative(direction);
            if (!NativeGlassService.enabled(level, adjacent)
                || !NativeTextureJoins.edge(source, position, adjacent)) {
                continue;
            }
            BlockState other = level.getBlockState(adjacent);
            // Vertical joins count only between corner blocks whose layouts line up; other glass
            // above or below keeps that edge framed.
            if (other.getBlock() instanceof NativeCornerGlassBlock corner
                && projection(state).joinsVertical(
                    direction == Direction.UP,
                    corner.projection(other)
                )) {
                mask &= ~(direction == Direction.DOWN ? 0b0100 : 0b1000);
            }
        }
        return mask;
    }

    /**
     * Decides whether the end facing direction meets the neighbour. A diagonal wall goes through
     * continuesWall, corner glass through joinsEdge, and straight glass through joinsStraight with
     * its ROTATED and DEPTH. Any other block never joins.
     */
    private boolean joinsEnd(
        Level level,
        BlockPos position,
        BlockState state,
        Direction direction,
        BlockPos adjacent,
        BlockState other
    ) {
        int side = side(direction);
        CornerGlassGeometry current = projection(state);
        // Diagonal walls are checked before the glass test, so a wall is judged by its own
        // settings.
        if (sloped && diagonalWall(other)) {
            return continuesWall(
                state,
                direction,
                other,
                NativeDiagonalWallTopology.settings(level, adjacent),
                NativeGlassService.enabled(level, position)
            );
        }
        if (!(other.getBlock() instanceof NativeGlassBlock)) {
            return false;
        }
        if (other.getBlock() instanceof NativeCornerGlassBlock corner) {
            return current.joinsEdge(side, corner.projection(other));
        }
        return current.joinsStraight(
            side,
            other.getValue(ROTATED),
            other.getValue(DEPTH)
        );
    }

    /**
     * Public entry point that requires the service at both cells and accepts only a one-block
     * horizontal offset. fromDelta yields null for any other offset, which returns false.
     */
    public boolean joinsStraight(
        Level level,
        BlockPos position,
        BlockState state,
        BlockPos adjacent,
        BlockState other
    ) {
        if (!NativeGlassService.enabled(level, position)
            || !NativeGlassService.enabled(level, adjacent)) {
            return false;
        }
        Direction direction = Direction.fromDelta(
            adjacent.getX() - position.getX(),
            adjacent.getY() - position.getY(),
            adjacent.getZ() - position.getZ()
        );
        return direction != null
            && direction.getAxis().isHorizontal()
            && joinsEnd(level, position, state, direction, adjacent, other);
    }

    /**
     * Static, so callers can test a corner and wall pair from their states and the wall's
     * settings. The result is false unless the corner is sloped corner glass, the wall is a
     * diagonal wall and the direction is horizontal.
     */
    public static boolean continuesWall(
        BlockState corner,
        Direction direction,
        BlockState wall,
        WallSettings settings,
        boolean joins
    ) {
        if (!(corner.getBlock() instanceof NativeCornerGlassBlock diagonal)
            || !diagonal.sloped
            || !diagonalWall(wall)
            || direction.getAxis().isVertical()) {
            return false;
        }
        // The wall's size comes from its half-height and full-width settings. Its porthole flag
        // feeds the rule that decides whether the wall accepts a corner at all.
        int size = WallSettings.geometry(
            settings.halfHeight,
            settings.fullWidth
        );
        boolean portholeTarget =
            ((NativeDiagonalWallBlock) wall.getBlock()).isPorthole();
        return DiagonalCornerRules.continues(
            diagonal.projection(corner),
            joins,
            side(direction),
            side(wall.getValue(NativePanelBlock.FACING)),
            size,
            wall.getValue(NativeDiagonalWallBlock.INVERTED),
            DiagonalCornerRules.wallAcceptsCorner(
                size,
                settings.join,
                portholeTarget,
                settings.joinPortholes
            )
        );
    }

    /**
     * Package-level access to the lazily built fluid snapshot for this state's layout.
     */
    NativeGlassGeometry.Snapshot fluidGeometry(BlockState state) {
        return shape(state).fluidGeometry();
    }
}
