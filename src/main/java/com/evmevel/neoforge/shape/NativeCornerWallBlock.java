/*
 * Defines a corner wall block in a flat and a sloped variant, with every shape it can take
 * computed up front. Block state (facing, depth, inverted) packs into a small metadata number. The
 * sloped variant also has a size, read from its wall entity's settings, and the metadata and size
 * together pick a slot in tables built once in the constructor. Placement gathers the four
 * horizontal neighbours, any corner directly above or below, the click point and the player's
 * position, then lets CornerGlassGeometry choose the metadata. At runtime joinedEnds tests the
 * corner's two ends against neighbouring walls, and topology returns the cached publication for
 * that slot and join mask.
 */
package com.evmevel.neoforge.shape;

import com.mojang.serialization.MapCodec;
import com.evmevel.neoforge.EvmeVelBootstrap;
import com.evmevel.neoforge.fluid.NativeFluidWorld;
import com.evmevel.persistence.WallSettings;
import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.render.DiagonalCornerRules;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class NativeCornerWallBlock extends NativePanelBlock {
    /**
     * These are the flat wall's own property objects, so reading DEPTH or INVERTED through
     * NativeFlatWallBlock also works on corner states.
     */
    public static final BooleanProperty INVERTED = NativeFlatWallBlock.INVERTED;
    public static final IntegerProperty DEPTH = NativeFlatWallBlock.DEPTH;
    /**
     * The order matters: side() maps a direction to its index here (north 0, east 1, south 2, west
     * 3), and the neighbour array passed to CornerGlassGeometry follows the same order.
     */
    private static final Direction[] SIDES = {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * The tables are sized for the sloped case, 3 sizes times 16 metadata values. The flat variant
     * fills only slots 0 to 11.
     */
    private final CornerGlassGeometry[] geometry = new CornerGlassGeometry[48];
    private final VoxelShape[] shapes = new VoxelShape[48];
    /**
     * The second index is the two-bit joined-ends mask from joinedEnds, so each filled slot has
     * one cached publication per combination of joined ends.
     */
    private final NativeCornerWallGeometry[][] published = new NativeCornerWallGeometry[48][4];
    private final boolean sloped;
    private final MapCodec<NativeCornerWallBlock> codec;

    public NativeCornerWallBlock(BlockBehaviour.Properties properties, boolean sloped) {
        super(properties);
        this.sloped = sloped;
        this.codec = simpleCodec(settings -> new NativeCornerWallBlock(settings, sloped));
        registerDefaultState(stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(DEPTH, 0)
                .setValue(INVERTED, false));
        // Sloped slots decode as size = at >> 4 and metadata = at & 15, matching slot(). Flat
        // slots decode as turn = at & 3 and depth = at >> 2, matching depth * 4 + turn. For
        // example, sloped slot 37 is size 2 with metadata 5, which is turn 1 and inverted.
        for (int at = 0; at < (sloped ? 48 : 12); at++) {
            geometry[at] = sloped
                    ? CornerGlassGeometry.diagonal(at >> 4, at & 15)
                    : new CornerGlassGeometry(at & 3, at >> 2, false);
            // Collision boxes and bounds are built once per slot and shared by the voxel shape and
            // all four publications.
            List<AABB> boxes = geometry[at].collision(AABB::new);
            shapes[at] = NativeFlatWallGeometry.collision(boxes);
            AABB bounds = geometry[at].bounds(AABB::new);
            for (int joined = 0; joined < 4; joined++)
                published[at][joined] = new NativeCornerWallGeometry(geometry[at], joined, boxes, bounds);
        }
    }

    public boolean sloped() {
        return sloped;
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return codec;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, DEPTH, INVERTED);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new NativeWallEntity(EvmeVelBootstrap.PROGRAMMABLE_ENTITY.get(), pos, state, NativePanelKind.WALL);
    }

    private static int turn(BlockState state) {
        return state.getValue(FACING).get2DDataValue();
    }

    /**
     * Flat corners encode depth * 4 + turn, giving 0 to 11. Sloped corners put turn in bits 0-1,
     * inverted in bit 2, and a single bit 3 for any nonzero depth, giving 0 to 15.
     */
    public int metadata(BlockState state) {
        if (!sloped) return state.getValue(DEPTH) * 4 + turn(state);
        return turn(state)
                | (state.getValue(INVERTED) ? 4 : 0)
                | (state.getValue(DEPTH) == 0 ? 0 : 8);
    }

    /**
     * Reverses metadata. For sloped values, bit 3 restores depth 2. Flat values keep the low two
     * bits as facing and clamp depth to 2, so 9 gives facing value 1 (west) at depth 2.
     */
    public BlockState stateFor(int metadata) {
        BlockState state = defaultBlockState().setValue(FACING, Direction.from2DDataValue(metadata & 3));
        if (sloped) return state
                .setValue(INVERTED, (metadata & 4) != 0)
                .setValue(DEPTH, (metadata & 8) == 0 ? 0 : 2);
        return state.setValue(DEPTH, Math.min(2, metadata >> 2));
    }

    /**
     * Null settings fall back to size 1, the same default the position-based overload uses when no
     * wall entity is found.
     */
    public static int size(WallSettings walls) {
        return walls == null ? 1 : WallSettings.geometry(walls.halfHeight, walls.fullWidth);
    }

    /**
     * Flat corners always report 1, and their slot ignores size anyway.
     */
    public int size(BlockGetter level, BlockPos pos) {
        return sloped && level.getBlockEntity(pos) instanceof NativeWallEntity wall
                ? size(wall.wallSettings()) : 1;
    }

    /**
     * The sloped slot is size * 16 + metadata, so size must be 0 to 2 to stay inside the 48-entry
     * tables. For example, size 1 with metadata 9 is slot 25.
     */
    private int slot(BlockState state, int size) {
        return sloped ? size * 16 + metadata(state) : metadata(state);
    }

    public CornerGlassGeometry geometry(BlockState state, int size) {
        return geometry[slot(state, size)];
    }

    public CornerGlassGeometry geometry(BlockGetter level, BlockPos pos, BlockState state) {
        return geometry(state, size(level, pos));
    }

    public NativeCornerWallGeometry publication(BlockState state, int size, int joined) {
        // The mask keeps joined to two bits, so any int selects one of the four cached
        // publications.
        return published[slot(state, size)][joined & 3];
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The selection shape depends on the block entity, because size() reads the wall settings
        // for sloped corners.
        return shapes[slot(state, size(level, pos))];
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos,
                                           CollisionContext context) {
        return getShape(state, level, pos, context);
    }

    /**
     * The corner neither blocks light nor offers occlusion or support faces to neighbours. Only
     * the selection and collision shapes come from the slot table.
     */
    @Override
    protected VoxelShape getOcclusionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    protected VoxelShape getBlockSupportShape(BlockState state, BlockGetter level, BlockPos pos) {
        return Shapes.empty();
    }

    @Override
    protected boolean useShapeForLightOcclusion(BlockState state) {
        return false;
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state, BlockGetter level, BlockPos pos) {
        return true;
    }

    /**
     * Waterlogging is refused both ways: no fluid can be placed into the block, and picking up a
     * fluid yields an empty stack.
     */
    @Override
    public boolean canPlaceLiquid(Player player, BlockGetter level, BlockPos pos, BlockState state, Fluid fluid) {
        return false;
    }

    @Override
    public boolean placeLiquid(LevelAccessor level, BlockPos pos, BlockState state, FluidState fluid) {
        return false;
    }

    @Override
    public ItemStack pickupBlock(Player player, LevelAccessor level, BlockPos pos, BlockState state) {
        return ItemStack.EMPTY;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Only facing changes here; depth and inverted are kept. Turns are 2D data values (south
        // 0, west 1, north 2, east 3). LEFT_RIGHT swaps 0 with 3 and 1 with 2. FRONT_BACK swaps 0
        // with 1 and 2 with 3, so north (2) becomes (1 - 2) & 3 = 3, east.
        int turn = turn(state);
        if (mirror == Mirror.LEFT_RIGHT) turn = 3 - turn;
        else if (mirror == Mirror.FRONT_BACK) turn = (1 - turn) & 3;
        return state.setValue(FACING, Direction.from2DDataValue(turn));
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        Direction side = context.getClickedFace();
        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        BlockPos supportPos = pos.relative(side.getOpposite());
        BlockState support = level.getBlockState(supportPos);
        // Clicking the top or bottom of an existing corner of this same block copies its
        // orientation through the metadata round trip, so stacked corners line up.
        if (side.getAxis().isVertical() && support.getBlock() == this)
            return stateFor(metadata(support));
        // Neighbour descriptions are gathered in SIDES order: north, east, south, west.
        CornerGlassGeometry.Neighbor[] neighbors = new CornerGlassGeometry.Neighbor[4];
        for (int at = 0; at < 4; at++) {
            BlockPos next = pos.relative(SIDES[at]);
            neighbors[at] = neighbor(level, next, level.getBlockState(next));
        }
        // Holds the metadata of a matching corner directly below, else directly above, or -1 if
        // there is neither. The lower corner wins when both exist.
        int stacked = -1;
        for (Direction vertical : new Direction[]{Direction.DOWN, Direction.UP}) {
            BlockState other = level.getBlockState(pos.relative(vertical));
            if (other.getBlock() == this) {
                stacked = metadata(other);
                break;
            }
        }
        Vec3 hit = context.getClickLocation();
        var player = context.getPlayer();
        // Player position is taken relative to the block's minimum corner. Without a player, the
        // cell centre 0.5 is used.
        double playerX = player == null ? 0.5D : player.getX() - pos.getX();
        double playerZ = player == null ? 0.5D : player.getZ() - pos.getZ();
        // Index in SIDES of the direction from the new block toward the clicked block, or -1 for a
        // top or bottom face. Clicking a block's east face gives side(WEST) = 3.
        int clicked = side.getAxis().isHorizontal() ? side(side.getOpposite()) : -1;
        double cellX = hit.x - pos.getX();
        double cellZ = hit.z - pos.getZ();
        // Flat corners ignore size. Sloped corners also pass the size chosen from the clicked
        // block and the held item.
        if (!sloped) return stateFor(CornerGlassGeometry.placement(false, clicked, cellX, cellZ,
                neighbors, stacked, playerX, playerZ));
        return stateFor(CornerGlassGeometry.placementDiagonal(placementSize(level, supportPos,
                context.getItemInHand()), clicked, cellX, cellZ, neighbors, stacked, playerX, playerZ));
    }

    /**
     * Chooses a size for a new sloped corner from two sources, each -1 when absent. The first is
     * the clicked block: a non-glass diagonal wall's topology mode, or a sloped corner's own size.
     * The second is the held item's block-entity data, used when it has either diagonal key.
     * DiagonalCornerRules.placementSize combines the two.
     */
    public int placementSize(Level level, BlockPos support, ItemStack stack) {
        BlockState clicked = level.getBlockState(support);
        int clickedSize = diagonalWall(clicked) ? NativeDiagonalWallTopology.mode(level, support)
                : clicked.getBlock() instanceof NativeCornerWallBlock corner && corner.sloped
                ? corner.size(level, support) : -1;
        CustomData data = stack.isEmpty() ? null : stack.get(DataComponents.BLOCK_ENTITY_DATA);
        CompoundTag tag = data == null ? null : data.copyTag();
        int configured = tag != null && (tag.contains("DiagonalHalfHeight") || tag.contains("DiagonalFullWidth"))
                ? WallSettings.geometry(tag.getBoolean("DiagonalHalfHeight"), tag.getBoolean("DiagonalFullWidth"))
                : -1;
        return DiagonalCornerRules.placementSize(clickedSize, configured);
    }

    /**
     * Maps a horizontal direction to its SIDES index: north (2) gives 0, east (3) gives 1, south
     * (0) gives 2, west (1) gives 3.
     */
    static int side(Direction face) {
        return (face.get2DDataValue() + 2) & 3;
    }

    /**
     * Only non-glass diagonal walls count here; portholes still pass and are checked separately in
     * joinsEnd.
     */
    private static boolean diagonalWall(BlockState state) {
        return state.getBlock() instanceof NativeDiagonalWallBlock block && !block.isGlass();
    }

    private static boolean flatWall(BlockState state) {
        return state.getBlock() instanceof NativeFlatWallBlock block && !block.isPorthole();
    }

    /**
     * Mirrors depth for south and west facings so opposite facings compare on one scale. A
     * north-facing depth 0 and a south-facing depth 2 both give 0.
     */
    private static int glassDepth(BlockState wall) {
        Direction facing = wall.getValue(NativeFlatWallBlock.FACING);
        int depth = wall.getValue(NativeFlatWallBlock.DEPTH);
        return facing == Direction.NORTH || facing == Direction.EAST ? depth : 2 - depth;
    }

    /**
     * Sloped corners see only non-glass diagonal walls, and flat corners see only non-porthole
     * flat walls. Corners of either kind see each other, and anything else is NONE.
     */
    private CornerGlassGeometry.Neighbor neighbor(Level level, BlockPos at, BlockState state) {
        if (state.getBlock() instanceof NativeCornerWallBlock corner)
            return CornerGlassGeometry.Neighbor.corner(corner.geometry(level, at, state));
        if (sloped && diagonalWall(state))
            return CornerGlassGeometry.Neighbor.diagonal(side(state.getValue(NativeDiagonalWallBlock.FACING)),
                    NativeDiagonalWallTopology.mode(level, at), state.getValue(NativeDiagonalWallBlock.INVERTED));
        if (!sloped && flatWall(state))
            return CornerGlassGeometry.Neighbor.straight(state.getValue(NativeFlatWallBlock.FACING)
                    .getAxis() == Direction.Axis.X, glassDepth(state));
        return CornerGlassGeometry.Neighbor.NONE;
    }

    /**
     * Bit 0 is set when the end toward CornerGlassGeometry.first(turn) joins its neighbour, and
     * bit 1 for second(turn). The result, 0 to 3, indexes published. An end whose neighbour is not
     * loaded counts as unjoined.
     */
    public int joinedEnds(Level level, BlockPos pos, BlockState state, int size) {
        int mask = 0;
        int turn = turn(state);
        CornerGlassGeometry current = geometry(state, size);
        for (int end = 0; end < 2; end++) {
            Direction side = SIDES[end == 0 ? CornerGlassGeometry.first(turn)
                    : CornerGlassGeometry.second(turn)];
            BlockPos next = pos.relative(side);
            if (!NativeFluidWorld.loaded(level, next)) continue;
            if (joinsEnd(level, current, side, next, level.getBlockState(next))) mask |= 1 << end;
        }
        return mask;
    }

    private boolean joinsEnd(Level level, CornerGlassGeometry current, Direction side,
                             BlockPos next, BlockState other) {
        // Holds the SIDES index of the step from this corner to the neighbour.
        int direction = side(side);
        if (other.getBlock() instanceof NativeCornerWallBlock corner)
            return current.joinsEdge(direction, corner.geometry(level, next, other));
        // For a diagonal neighbour, that wall's own settings decide both its size and, through its
        // join flags and porthole state, whether it accepts a corner at all.
        if (sloped && diagonalWall(other)) {
            WallSettings settings = NativeDiagonalWallTopology.settings(level, next);
            int size = WallSettings.geometry(settings.halfHeight, settings.fullWidth);
            boolean porthole = ((NativeDiagonalWallBlock) other.getBlock()).isPorthole();
            return DiagonalCornerRules.continues(current, true, direction,
                    side(other.getValue(NativeDiagonalWallBlock.FACING)), size,
                    other.getValue(NativeDiagonalWallBlock.INVERTED),
                    DiagonalCornerRules.wallAcceptsCorner(size, settings.join, porthole, settings.joinPortholes));
        }
        if (!sloped && flatWall(other))
            return current.joinsStraight(direction,
                    other.getValue(NativeFlatWallBlock.FACING).getAxis() == Direction.Axis.X,
                    glassDepth(other));
        return false;
    }

    public static boolean joins(Level level, BlockPos corner, BlockPos wall) {
        BlockState state = level.getBlockState(corner);
        // Only a horizontally adjacent pair at the same height can join. A corner position holding
        // some other block returns false.
        if (!(state.getBlock() instanceof NativeCornerWallBlock block)
                || corner.distManhattan(wall) != 1 || corner.getY() != wall.getY()) return false;
        Direction side = Direction.fromDelta(wall.getX() - corner.getX(), 0, wall.getZ() - corner.getZ());
        return side != null && block.joinsEnd(level, block.geometry(level, corner, state), side, wall,
                level.getBlockState(wall));
    }

    NativeCornerWallGeometry topology(Level level, BlockPos pos, BlockState state, NativeWallEntity host) {
        // The size comes from the host entity's settings rather than another entity lookup. Each
        // call for the same slot and mask returns the same cached object.
        int size = sloped ? size(host.wallSettings()) : 1;
        return publication(state, size, joinedEnds(level, pos, state, size));
    }
}
