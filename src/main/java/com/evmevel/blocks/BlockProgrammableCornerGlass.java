/*
 * Defines a glass corner block whose shape comes from a table of CornerGlassGeometry objects built
 * once in the constructor and picked by a slot derived from the block state, plus a size read from
 * the tile entity for the sloped variant. The same slot selects the cached outer bounds and the
 * collision boxes, so collision and ray tracing use matching shapes. Placement gathers the clicked
 * block, the four horizontal neighbours and any corner glass above or below, then lets
 * CornerGlassGeometry choose a metadata value. frameMask and the joins methods decide, edge by
 * edge, whether this corner connects to neighbouring glass, diagonal walls or stacked corners.
 */
package com.evmevel.blocks;

import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.render.DiagonalCornerRules;
import com.evmevel.tiles.TileEntityProgrammableGlass;

import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.Rotation;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

public final class BlockProgrammableCornerGlass extends BlockProgrammableGlass {
    public static final PropertyInteger TURN = PropertyInteger.func_177719_a("corner", 0, 3);
    /**
     * Positions in this array serve as direction numbers (north 0, east 1, south 2, west 3),
     * matching what side() returns, so neighbour slots and direction arguments line up.
     */
    private static final EnumFacing[] SIDES = {EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST};

    /**
     * Sized for the sloped variant: 3 sizes times 16 state indices. The flat variant fills only
     * the first 12 entries.
     */
    private final CornerGlassGeometry[] geometry = new CornerGlassGeometry[48];
    private final List<AxisAlignedBB>[] boxes = new List[48];
    private final AxisAlignedBB[] bounds = new AxisAlignedBB[48];
    private final boolean sloped;

    @SuppressWarnings("unchecked")
    public BlockProgrammableCornerGlass(String name, boolean sloped) {
        super(name);
        this.sloped = sloped;
        func_180632_j(func_176223_P().func_177226_a(TURN, 0));
        // Sloped slots split as size = at >> 4 and state index = at & 15, e.g. at 37 gives size 2,
        // index 5 (turn 1, rotated). Flat slots split as turn = at & 3 and depth = at >> 2, e.g.
        // at 9 gives turn 1, depth 2.
        for (int at = 0; at < (sloped ? 48 : 12); at++) {
            geometry[at] = sloped
                    ? CornerGlassGeometry.diagonal(at >> 4, at & 15)
                    : new CornerGlassGeometry(at & 3, at >> 2, false);
            boxes[at] = geometry[at].collision(AxisAlignedBB::new);
            bounds[at] = geometry[at].bounds(AxisAlignedBB::new);
        }
    }

    public boolean sloped() { return sloped; }

    @Override protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, TURN, ROTATED, DEPTH, SIZE);
    }

    private int index(IBlockState state) {
        // Flat index is depth * 4 + turn, the same layout the constructor used; depth 2, turn 3
        // gives 11, the last cached flat entry.
        if (!sloped) return state.func_177229_b(DEPTH) * 4 + state.func_177229_b(TURN);
        // Sloped index packs turn into bits 0-1, ROTATED into bit 2 and depth 1 into bit 3; any
        // other depth leaves bit 3 clear. Turn 2, rotated, depth 1 gives 2 | 4 | 8 = 14.
        return state.func_177229_b(TURN)
                | (state.func_177229_b(ROTATED) ? 4 : 0)
                | (state.func_177229_b(DEPTH) == 1 ? 8 : 0);
    }

    /**
     * Falls back to size 1 when world or pos is null, or when the tile is missing or of another
     * type.
     */
    public static int size(IBlockAccess world, BlockPos pos) {
        TileEntity tile = world == null || pos == null ? null : world.func_175625_s(pos);
        return tile instanceof TileEntityProgrammableGlass
                ? ((TileEntityProgrammableGlass) tile).getCornerMode() : 1;
    }

    /**
     * Only the sloped variant uses the size, e.g. size 2 with state index 14 gives slot 46; flat
     * blocks ignore it.
     */
    private int slot(IBlockState state, int size) {
        return sloped ? size * 16 + index(state) : index(state);
    }

    /**
     * Without a world or tile the size defaults to 1, the same fallback size() uses.
     */
    public CornerGlassGeometry geometry(IBlockState state) { return geometry[slot(state, 1)]; }
    public CornerGlassGeometry geometry(IBlockAccess world, BlockPos pos, IBlockState state) {
        return geometry[slot(state, size(world, pos))];
    }
    public CornerGlassGeometry geometry(IBlockState state, TileEntityProgrammableGlass tile) {
        return geometry[slot(state, tile == null ? 1 : tile.getCornerMode())];
    }

    /**
     * Metadata is the state index itself, so a sloped block uses all four bits and a flat block
     * uses 0 to 11.
     */
    @Override public int func_176201_c(IBlockState state) { return index(state); }
    @Override public IBlockState func_176203_a(int meta) {
        if (sloped) {
            return func_176223_P()
                    .func_177226_a(TURN, meta & 3)
                    .func_177226_a(ROTATED, (meta & 4) != 0)
                    .func_177226_a(DEPTH, (meta & 8) != 0 ? 1 : 0);
        }
        // Flat metadata 12 to 15 would give depth 3, so depth is clamped to 2, e.g. meta 13
        // decodes to turn 1, depth 2.
        return func_176223_P().func_177226_a(TURN, meta & 3)
                .func_177226_a(DEPTH, Math.min(2, meta >> 2));
    }

    /**
     * Each Rotation ordinal step adds one to the turn, modulo 4; turn 3 with CLOCKWISE_180
     * (ordinal 2) becomes 5 & 3 = 1. ROTATED and DEPTH keep their values.
     */
    @Override public IBlockState func_185499_a(IBlockState state, Rotation rotation) {
        return state.func_177226_a(TURN, (state.func_177229_b(TURN) + rotation.ordinal()) & 3);
    }

    @Override public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        int turn = state.func_177229_b(TURN);
        // LEFT_RIGHT swaps turns 0 and 3 and turns 1 and 2. FRONT_BACK uses (1 - turn) & 3, which
        // swaps 0 and 1 and swaps 2 and 3 (2 gives -1 & 3 = 3).
        return state.func_177226_a(TURN, mirror == Mirror.LEFT_RIGHT ? 3 - turn
                : mirror == Mirror.FRONT_BACK ? (1 - turn) & 3 : turn);
    }

    /**
     * Uses the stack in the placing hand; the overload below uses the main-hand stack. Both pass
     * the empty stack when there is no placer.
     */
    @Override public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing side, float x, float y, float z, int meta, EntityLivingBase placer, EnumHand hand) {
        return placement(world, pos, side, x, z, placer, placer == null ? ItemStack.field_190927_a : placer.func_184586_b(hand));
    }

    @Override public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float x, float y, float z, int meta, EntityLivingBase placer) {
        return placement(world, pos, side, x, z, placer, placer == null ? ItemStack.field_190927_a : placer.func_184614_ca());
    }

    private IBlockState placement(World world, BlockPos pos, EnumFacing side, float x, float z, EntityLivingBase placer, ItemStack stack) {
        // The support is the block that was clicked, one step back against the clicked face.
        BlockPos supportPos = pos.func_177972_a(side.func_176734_d());
        IBlockState support = world.func_180495_p(supportPos);
        // Clicking the top or bottom of the same block copies its state through the metadata round
        // trip. The identity check means a sloped and a flat variant never copy each other.
        if (!side.func_176740_k().func_176722_c() && support.func_177230_c() == this) return func_176203_a(index(support));

        // Filled in SIDES order, so entry i describes the neighbour in direction i.
        CornerGlassGeometry.Neighbor[] neighbors = new CornerGlassGeometry.Neighbor[4];
        for (int at = 0; at < 4; at++) {
            BlockPos next = pos.func_177972_a(SIDES[at]);
            neighbors[at] = neighbor(world, next, world.func_180495_p(next));
        }

        // The block below wins; the block above is used only when the one below is not this block.
        // The value stays -1 when neither is.
        int stacked = -1;
        for (EnumFacing vertical : new EnumFacing[]{EnumFacing.DOWN, EnumFacing.UP}) {
            IBlockState other = world.func_180495_p(pos.func_177972_a(vertical));
            if (other.func_177230_c() == this) {
                stacked = index(other);
                break;
            }
        }

        // Hit coordinates are relative to the clicked block, so subtracting the face offset moves
        // them into the new cell: clicking an east face at x 1.0 gives cellX 0.0, the new block's
        // west edge.
        double cellX = x - side.func_82601_c();
        double cellZ = z - side.func_82599_e();
        // Player position relative to the new cell, defaulting to its centre when there is no
        // placer.
        double playerX = placer == null ? 0.5 : placer.field_70165_t - pos.func_177958_n();
        double playerZ = placer == null ? 0.5 : placer.field_70161_v - pos.func_177952_p();
        // For a side face this is the direction from the new block back to the support, e.g.
        // clicking an east face gives WEST, index 3. Top and bottom clicks give -1.
        int clicked = side.func_176740_k().func_176722_c() ? side(side.func_176734_d()) : -1;
        if (sloped) {
            return func_176203_a(CornerGlassGeometry.placementDiagonal(placementSize(world, supportPos, stack),
                    clicked, cellX, cellZ, neighbors, stacked, playerX, playerZ));
        }
        return func_176203_a(CornerGlassGeometry.placement(false, clicked, cellX, cellZ, neighbors, stacked, playerX, playerZ));
    }

    private static boolean diagonalWall(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape();
    }

    /**
     * Combines the size of a clicked diagonal wall or sloped corner (else -1) with a
     * CornerDiagonalMode value from the item's BlockEntityTag (else -1). NBT type 99 accepts any
     * numeric tag. DiagonalCornerRules resolves the pair.
     */
    public int placementSize(World world, BlockPos support, ItemStack stack) {
        IBlockState clicked = world.func_180495_p(support);
        int clickedSize = diagonalWall(clicked) ? BlockProgrammableWall.geometry(world, support)
                : clicked.func_177230_c() instanceof BlockProgrammableCornerGlass && ((BlockProgrammableCornerGlass) clicked.func_177230_c()).sloped
                ? size(world, support) : -1;
        NBTTagCompound tag = stack.func_190926_b() ? null : stack.func_179543_a("BlockEntityTag");
        int configured = tag != null && tag.func_150297_b("CornerDiagonalMode", 99) ? tag.func_74762_e("CornerDiagonalMode") : -1;
        return DiagonalCornerRules.placementSize(clickedSize, configured);
    }

    /**
     * Corner glass is tested before plain programmable glass because it is also a
     * BlockProgrammableGlass and would otherwise be described as straight. Only the sloped variant
     * treats diagonal walls as diagonal neighbours.
     */
    private CornerGlassGeometry.Neighbor neighbor(IBlockAccess world, BlockPos at, IBlockState state) {
        if (state.func_177230_c() instanceof BlockProgrammableCornerGlass) {
            return CornerGlassGeometry.Neighbor.corner(((BlockProgrammableCornerGlass) state.func_177230_c()).geometry(world, at, state));
        }
        if (sloped && diagonalWall(state)) {
            return CornerGlassGeometry.Neighbor.diagonal(
                    side(state.func_177229_b(BlockProgrammableWall.FACING)),
                    BlockProgrammableWall.geometry(world, at),
                    state.func_177229_b(BlockProgrammableWall.INVERTED)
            );
        }
        if (state.func_177230_c() instanceof BlockProgrammableGlass) {
            return CornerGlassGeometry.Neighbor.straight(state.func_177229_b(ROTATED), (Integer) state.func_177229_b(DEPTH));
        }
        return CornerGlassGeometry.Neighbor.NONE;
    }

    /**
     * Both return the state unchanged, adding no extra properties for rendering or lookups.
     */
    @Override public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        return state;
    }
    @Override public IBlockState func_176221_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return state;
    }
    /**
     * INVISIBLE means the standard block-model path draws nothing for this block.
     */
    @Override public EnumBlockRenderType func_149645_b(IBlockState state) { return EnumBlockRenderType.INVISIBLE; }

    /**
     * Cached outer bounds for the current slot; for sloped blocks the size is read from the tile
     * on every call.
     */
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return bounds[slot(state, size(world, pos))];
    }

    /**
     * Returns the shared static field; the per-shape boxes reach entity collision through the
     * override below.
     */
    @Override public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return field_185506_k;
    }

    /**
     * func_185492_a offsets each cached box to pos and adds it only when it intersects the query
     * box.
     */
    @Override public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB query, List<AxisAlignedBB> result, Entity entity, boolean actual) {
        for (AxisAlignedBB box : boxes[slot(state, size(world, pos))]) func_185492_a(pos, query, result, box);
    }

    /**
     * Traces every cached box and keeps the hit nearest to start. Squared distances order hits the
     * same way as true distances. Returns null when no box is hit.
     */
    @Override public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
        RayTraceResult found = null;
        double distance = Double.POSITIVE_INFINITY;
        for (AxisAlignedBB box : boxes[slot(state, size(world, pos))]) {
            RayTraceResult hit = func_185503_a(pos, start, end, box);
            if (hit == null) continue;
            double next = start.func_72436_e(hit.field_72307_f);
            if (next < distance) {
                distance = next;
                found = hit;
            }
        }
        return found;
    }

    /**
     * A missing tile or a tile of another type counts as not joining.
     */
    private static boolean enabled(IBlockAccess world, BlockPos pos) {
        return world.func_175625_s(pos) instanceof TileEntityProgrammableGlass
                && ((TileEntityProgrammableGlass) world.func_175625_s(pos)).isJoin();
    }

    /**
     * Bits 0 and 1 stand for the two horizontal edges given by first(turn) and second(turn), bit 2
     * for below and bit 3 for above. A bit starts set and is cleared where that edge joins;
     * joining the first edge and below gives 15 & ~1 & ~4 = 10.
     */
    public int frameMask(IBlockAccess world, BlockPos pos, IBlockState state) {
        if (!enabled(world, pos)) return 15;
        int mask = 15;
        int turn = state.func_177229_b(TURN);
        for (int edge = 0; edge < 2; edge++) {
            EnumFacing side = SIDES[edge == 0 ? CornerGlassGeometry.first(turn) : CornerGlassGeometry.second(turn)];
            BlockPos neighbor = pos.func_177972_a(side);
            // In a World, an unloaded neighbour is skipped and its bit stays set. Other
            // IBlockAccess views are read without this check.
            if (world instanceof World && !((World) world).func_175667_e(neighbor)) continue;
            IBlockState other = world.func_180495_p(neighbor);
            if (joinsEnd(state, pos, side, other, world, neighbor) && TextureJoins.allows(world.func_175625_s(pos), pos, neighbor)) mask &= ~(1 << edge);
        }
        for (EnumFacing vertical : new EnumFacing[]{EnumFacing.DOWN, EnumFacing.UP}) {
            BlockPos neighbor = pos.func_177972_a(vertical);
            if (world instanceof World && !((World) world).func_175667_e(neighbor)) continue;
            IBlockState other = world.func_180495_p(neighbor);
            // Any corner variant above or below can join, but only if its own join flag is on and
            // the two geometries agree through joinsVertical.
            if (other.func_177230_c() instanceof BlockProgrammableCornerGlass && enabled(world, neighbor)
                    && geometry(world, pos, state).joinsVertical(vertical == EnumFacing.UP,
                    ((BlockProgrammableCornerGlass) other.func_177230_c()).geometry(world, neighbor, other))
                    && TextureJoins.allows(world.func_175625_s(pos), pos, neighbor)) mask &= ~(vertical == EnumFacing.DOWN ? 4 : 8);
        }
        return mask;
    }

    /**
     * Direction is the SIDES index of the neighbour. The diagonal-wall branch passes this corner's
     * own join flag and the wall's panel flag to DiagonalCornerRules rather than requiring the
     * neighbour to be enabled here.
     */
    private boolean joinsEnd(IBlockState state, BlockPos corner, EnumFacing side, IBlockState other, IBlockAccess world, BlockPos neighbor) {
        int direction = side(side);
        CornerGlassGeometry current = geometry(world, corner, state);
        if (sloped && diagonalWall(other)) return DiagonalCornerRules.continues(current,
                enabled(world, corner), direction, side(other.func_177229_b(BlockProgrammableWall.FACING)),
                BlockProgrammableWall.geometry(world, neighbor), other.func_177229_b(BlockProgrammableWall.INVERTED),
                PanelJoins.cornerDiagonalEnabled(world, neighbor));
        // Any other glass must have its own join flag set before shapes are compared.
        if (!(other.func_177230_c() instanceof BlockProgrammableGlass) || !enabled(world, neighbor)) return false;
        if (other.func_177230_c() instanceof BlockProgrammableCornerGlass) {
            return current.joinsEdge(direction, ((BlockProgrammableCornerGlass) other.func_177230_c()).geometry(world, neighbor, other));
        }
        return current.joinsStraight(direction, other.func_177229_b(ROTATED), other.func_177229_b(DEPTH));
    }

    /**
     * Answers false unless a sloped corner sits beside a diagonal wall at the same height with its
     * join flag on.
     */
    public static boolean joinsDiagonalWall(IBlockAccess world, BlockPos corner, BlockPos wall) {
        IBlockState state = world.func_180495_p(corner);
        IBlockState other = world.func_180495_p(wall);
        if (!(state.func_177230_c() instanceof BlockProgrammableCornerGlass)
                || !((BlockProgrammableCornerGlass) state.func_177230_c()).sloped || !diagonalWall(other)) {
            return false;
        }
        // A squared distance of 1 with equal y leaves only the four horizontal neighbours.
        if (corner.func_177951_i(wall) != 1 || corner.func_177956_o() != wall.func_177956_o()
                || !enabled(world, corner)) {
            return false;
        }
        // The unit offset maps exactly onto one horizontal facing.
        EnumFacing side = EnumFacing.func_176737_a(wall.func_177958_n() - corner.func_177958_n(), 0,
                wall.func_177952_p() - corner.func_177952_p());
        return ((BlockProgrammableCornerGlass) state.func_177230_c()).joinsEnd(state, corner, side, other, world, wall);
    }

    /**
     * Passes the same position as both the side source and the owner.
     */
    public boolean joinsStraight(IBlockAccess world, BlockPos corner, IBlockState state, BlockPos straight, IBlockState other) {
        return joinsStraightAt(world, corner, state, straight, straight, other);
    }

    /** The side is taken from {@code level}; joining is checked against the block at {@code owner}. */
    boolean joinsStraightAt(IBlockAccess world, BlockPos corner, IBlockState state, BlockPos level, BlockPos owner, IBlockState other) {
        // Adjacency is measured against level, while the join flag is required at both the corner
        // and owner.
        if (corner.func_177951_i(level) != 1 || level.func_177956_o() != corner.func_177956_o()
                || !enabled(world, corner) || !enabled(world, owner)) {
            return false;
        }
        EnumFacing side = EnumFacing.func_176737_a(level.func_177958_n() - corner.func_177958_n(), 0,
                level.func_177952_p() - corner.func_177952_p());
        return joinsEnd(state, corner, side, other, world, owner);
    }

    /**
     * Horizontal index order south 0, west 1, north 2, east 3 is shifted by two, giving north 0,
     * east 1, south 2, west 3, the positions in SIDES.
     */
    private static int side(EnumFacing face) { return (face.func_176736_b() + 2) & 3; }
}
