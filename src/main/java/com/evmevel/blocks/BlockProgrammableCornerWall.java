/*
 * Corner wall block that keeps its pose in the shared facing, inverted and depth properties and
 * maps that pose, plus a size read from the world or from a tile, to one of 48 precomputed
 * CornerGlassGeometry entries. The boxes of those entries serve as its outline, its collision and
 * its ray trace. Placement gathers the clicked block, the four horizontal neighbours, a corner
 * stacked below or above and the player's position, and CornerGlassGeometry turns them into a
 * metadata value. joinedEnds and the static joins test whether each of a corner's two ends meets a
 * neighbour. Both placement and these tests split by variant: sloped corners see diagonal panels,
 * flat corners see plain walls, and both see other corners.
 */
package com.evmevel.blocks;

import com.evmevel.persistence.WallSettings;
import com.evmevel.render.CornerGlassGeometry;
import com.evmevel.render.DiagonalCornerRules;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.List;

import net.minecraft.block.properties.IProperty;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.BlockRenderLayer;
import net.minecraft.util.EnumBlockRenderType;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.EnumHand;
import net.minecraft.util.Mirror;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;

/** Full or sloped corner glass with a screen selector tile. */
public final class BlockProgrammableCornerWall extends BlockAnimatedScreenSelector {
    /**
     * Horizontal sides in side() order, NORTH=0, EAST=1, SOUTH=2, WEST=3, so SIDES[side(f)] is f
     * again for any horizontal f.
     */
    private static final EnumFacing[] SIDES = {EnumFacing.NORTH, EnumFacing.EAST, EnumFacing.SOUTH, EnumFacing.WEST};
    private final boolean sloped;
    /**
     * Indexed by slot(). A flat corner fills only slots 0 to 11 and leaves the rest null, while a
     * sloped one fills all 48 as three sizes of 16 state indexes; the two arrays below are built
     * from the same entries and share these indexes.
     */
    private final CornerGlassGeometry[] geometry = new CornerGlassGeometry[48];
    private final List<AxisAlignedBB>[] boxes = new List[48];
    private final AxisAlignedBB[] bounds = new AxisAlignedBB[48];

    public BlockProgrammableCornerWall(String name, boolean sloped) {
        super(name);
        this.sloped = sloped;
        func_180632_j(field_176227_L.func_177621_b()
                .func_177226_a(BlockProgrammableWall.FACING, EnumFacing.NORTH)
                .func_177226_a(BlockProgrammableWall.INVERTED, false)
                .func_177226_a(BlockProgrammableWall.DEPTH, 0));
        // Flat slots split into turn at & 3 and depth at >> 2, so 9 is turn 1 at depth 2; sloped
        // slots split into size at >> 4 and state index at & 15, so 37 is size 2 with index 5
        // (turn 1, inverted).
        for (int at = 0; at < (sloped ? 48 : 12); at++) {
            geometry[at] = sloped ? CornerGlassGeometry.diagonal(at >> 4, at & 15)
                    : new CornerGlassGeometry(at & 3, at >> 2, false);
            boxes[at] = geometry[at].collision(AxisAlignedBB::new);
            bounds[at] = geometry[at].bounds(AxisAlignedBB::new);
        }
        field_149783_u = true;
    }

    public boolean sloped() { return sloped; }
    @Override public TileEntity func_149915_a(World world, int meta) { return new TileEntityAnimatedScreenSelector(); }

    @Override
    protected IProperty<EnumFacing> facingProperty() { return BlockProgrammableWall.FACING; }

    @Override
    protected BlockStateContainer func_180661_e() {
        return new BlockStateContainer(this, BlockProgrammableWall.FACING, BlockProgrammableWall.INVERTED, BlockProgrammableWall.DEPTH);
    }

    /**
     * Vanilla horizontal index of FACING (SOUTH=0, WEST=1, NORTH=2, EAST=3), which is not the
     * side() numbering.
     */
    private static int turn(IBlockState state) { return state.func_177229_b(BlockProgrammableWall.FACING).func_176736_b(); }
    /**
     * State index shared by metadata and geometry slots. Flat: depth * 4 + turn, 0 to 11 for
     * depths 0 to 2. Sloped: turn in bits 0-1, INVERTED as bit 2 and DEPTH == 1 as bit 3, giving 0
     * to 15; any DEPTH other than 1 is stored as 0.
     */
    private int index(IBlockState state) {
        return !sloped ? state.func_177229_b(BlockProgrammableWall.DEPTH) * 4 + turn(state)
                : turn(state) | (state.func_177229_b(BlockProgrammableWall.INVERTED) ? 4 : 0)
                | (state.func_177229_b(BlockProgrammableWall.DEPTH) == 1 ? 8 : 0);
    }
    @Override public int func_176201_c(IBlockState state) { return index(state); }
    /**
     * Inverse of index(). For flat blocks depth is capped at 2, so metadata 12 to 15 still land in
     * a filled slot; meta 14 decodes to turn 2 (NORTH) at depth 2.
     */
    @Override public IBlockState func_176203_a(int meta) {
        IBlockState state = func_176223_P().func_177226_a(BlockProgrammableWall.FACING, EnumFacing.func_176731_b(meta & 3));
        return sloped ? state.func_177226_a(BlockProgrammableWall.INVERTED, (meta & 4) != 0)
                .func_177226_a(BlockProgrammableWall.DEPTH, (meta & 8) != 0 ? 1 : 0)
                : state.func_177226_a(BlockProgrammableWall.DEPTH, Math.min(2, meta >> 2));
    }
    /**
     * Only FACING changes. LEFT_RIGHT turns t into 3 - t (SOUTH 0 to EAST 3, WEST 1 to NORTH 2);
     * FRONT_BACK turns it into (1 - t) & 3 (SOUTH 0 to WEST 1, NORTH 2 to EAST 3); INVERTED and
     * DEPTH are kept.
     */
    @Override public IBlockState func_185471_a(IBlockState state, Mirror mirror) {
        int turn = turn(state);
        turn = mirror == Mirror.LEFT_RIGHT ? 3 - turn : mirror == Mirror.FRONT_BACK ? 1 - turn & 3 : turn;
        return state.func_177226_a(BlockProgrammableWall.FACING, EnumFacing.func_176731_b(turn));
    }

    public static int size(IBlockAccess world, BlockPos pos) { return BlockProgrammableWall.geometry(world, pos); }
    /**
     * Flat corners use the state index alone; sloped ones use size * 16 + index, which stays
     * within the 48 entries only for sizes 0 to 2. Size 1 with index 5 is slot 21.
     */
    private int slot(IBlockState state, int size) { return sloped ? size * 16 + index(state) : index(state); }
    public CornerGlassGeometry geometry(IBlockAccess world, BlockPos pos, IBlockState state) {
        return geometry[slot(state, size(world, pos))];
    }
    /**
     * Looks up geometry with no world: the size comes from the tile's half-height and full-width
     * flags through WallSettings.geometry, or is 1 when no tile is given.
     */
    public CornerGlassGeometry geometry(IBlockState state, TileEntityAnimatedScreenSelector tile) {
        int size = tile == null ? 1 : WallSettings.geometry(tile.isDiagonalHalfHeight(), tile.isDiagonalFullWidth());
        return geometry[slot(state, size)];
    }

    /**
     * Both placement hooks feed the held item to placement() so its BlockEntityTag can steer the
     * sloped size; this one reads the given hand, the older one below the main hand, and neither
     * has a stack without a placer.
     */
    @Override
    public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing side, float x, float y, float z,
            int meta, EntityLivingBase placer, EnumHand hand) {
        return placement(world, pos, side, x, z, placer, placer == null ? ItemStack.field_190927_a : placer.func_184586_b(hand));
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float x, float y, float z,
            int meta, EntityLivingBase placer) {
        return placement(world, pos, side, x, z, placer, placer == null ? ItemStack.field_190927_a : placer.func_184614_ca());
    }

    private IBlockState placement(World world, BlockPos pos, EnumFacing side, float x, float z,
            EntityLivingBase placer, ItemStack stack) {
        // The clicked block, one step back against the clicked face.
        BlockPos supportPos = pos.func_177972_a(side.func_176734_d());
        IBlockState support = world.func_180495_p(supportPos);
        // Clicking the top or bottom of a corner of this same block copies its pose through a
        // metadata round trip, without consulting neighbours.
        if (!side.func_176740_k().func_176722_c() && support.func_177230_c() == this)
            return func_176203_a(index(support));

        // One Neighbor per side in SIDES order, so array positions match the side() numbers passed
        // as clicked.
        CornerGlassGeometry.Neighbor[] neighbors = new CornerGlassGeometry.Neighbor[4];
        for (int at = 0; at < 4; at++) {
            BlockPos next = pos.func_177972_a(SIDES[at]);
            neighbors[at] = neighbor(world, next, world.func_180495_p(next));
        }

        // Index of a corner of this block directly below, else directly above, else -1; the block
        // below wins when both exist.
        int stacked = -1;
        for (EnumFacing vertical : new EnumFacing[] {EnumFacing.DOWN, EnumFacing.UP}) {
            IBlockState other = world.func_180495_p(pos.func_177972_a(vertical));
            if (other.func_177230_c() == this) {
                stacked = index(other);
                break;
            }
        }

        // Hit coordinates are relative to the clicked block; subtracting the face offset moves
        // them into the new cell, so x = 1.0 on an EAST face becomes 0.0, while top and bottom
        // faces leave them unchanged.
        double cellX = x - side.func_82601_c(), cellZ = z - side.func_82599_e();
        // Placer position relative to the new cell's corner, or the cell centre 0.5 when nothing
        // places it.
        double playerX = placer == null ? 0.5D : placer.field_70165_t - pos.func_177958_n();
        double playerZ = placer == null ? 0.5D : placer.field_70161_v - pos.func_177952_p();
        // Side of the new cell touching the clicked block: clicking an EAST face gives WEST, 3;
        // top and bottom clicks give -1.
        int clicked = side.func_176740_k().func_176722_c() ? side(side.func_176734_d()) : -1;
        if (sloped) {
            return func_176203_a(CornerGlassGeometry.placementDiagonal(
                    placementSize(world, supportPos, stack), clicked, cellX, cellZ, neighbors, stacked, playerX, playerZ));
        }
        return func_176203_a(CornerGlassGeometry.placement(false, clicked, cellX, cellZ,
                neighbors, stacked, playerX, playerZ));
    }

    /**
     * Size for a new sloped corner from two sources, each -1 when absent: the clicked block's size
     * when it is a diagonal panel or a sloped corner, and the size set in the item's
     * BlockEntityTag. DiagonalCornerRules.placementSize picks between them.
     */
    public int placementSize(World world, BlockPos support, ItemStack stack) {
        IBlockState clicked = world.func_180495_p(support);
        int clickedSize = PanelJoins.diagonal(clicked) ? BlockProgrammableWall.geometry(world, support)
                : clicked.func_177230_c() instanceof BlockProgrammableCornerWall
                        && ((BlockProgrammableCornerWall) clicked.func_177230_c()).sloped
                ? size(world, support) : -1;
        NBTTagCompound tag = stack.func_190926_b() ? null : stack.func_179543_a("BlockEntityTag");
        // A true DiagonalHalfHeight gives 2 and outranks DiagonalFullWidth, which gives 1; a
        // present but false DiagonalHalfHeight without full width gives 0, and a tag with neither
        // key gives -1.
        int configured = tag == null ? -1 : tag.func_74767_n("DiagonalHalfHeight") ? 2
                : tag.func_74767_n("DiagonalFullWidth") ? 1
                        : tag.func_74764_b("DiagonalHalfHeight") ? 0 : -1;
        return DiagonalCornerRules.placementSize(clickedSize, configured);
    }

    /** Maps a horizontal facing to NORTH=0, EAST=1, SOUTH=2, WEST=3. */
    static int side(EnumFacing face) { return face.func_176736_b() + 2 & 3; }

    /**
     * Describes a plain wall to corner geometry as rotated when it faces along X, plus a depth
     * that is flipped for SOUTH and WEST: a SOUTH wall at depth 0 reports 2, the same as a NORTH
     * wall at depth 2.
     */
    static CornerGlassGeometry.Neighbor flatWall(IBlockState state) {
        EnumFacing facing = state.func_177229_b(BlockProgrammableWall.FACING);
        int depth = state.func_177229_b(BlockProgrammableWall.DEPTH);
        boolean rotated = facing.func_176740_k() == EnumFacing.Axis.X;
        int glassDepth = facing == EnumFacing.NORTH || facing == EnumFacing.EAST ? depth : 2 - depth;
        return CornerGlassGeometry.Neighbor.straight(rotated, glassDepth);
    }

    /**
     * Plain-shape BlockProgrammableWall blocks count as flat walls, but diagonal glass does not
     * even though it extends that class; world and pos are not read.
     */
    static boolean flatWall(IBlockState state, IBlockAccess world, BlockPos pos) {
        return state.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) state.func_177230_c()).getShape() == BlockProgrammableWall.Shape.PLAIN
                && !(state.func_177230_c() instanceof BlockProgrammableDiagonalGlass);
    }

    /**
     * Any corner wall is described by its resolved geometry, a diagonal panel only when this
     * corner is sloped, a plain wall only when it is flat, and anything else as NONE.
     */
    private CornerGlassGeometry.Neighbor neighbor(IBlockAccess world, BlockPos pos, IBlockState state) {
        if (state.func_177230_c() instanceof BlockProgrammableCornerWall)
            return CornerGlassGeometry.Neighbor.corner(((BlockProgrammableCornerWall) state.func_177230_c()).geometry(world, pos, state));
        if (sloped && PanelJoins.diagonal(state))
            return CornerGlassGeometry.Neighbor.diagonal(side(state.func_177229_b(BlockProgrammableWall.FACING)),
                    BlockProgrammableWall.geometry(world, pos), state.func_177229_b(BlockProgrammableWall.INVERTED));
        return !sloped && flatWall(state, world, pos) ? flatWall(state) : CornerGlassGeometry.Neighbor.NONE;
    }

    /**
     * Bit 0 is set when the side chosen by CornerGlassGeometry.first(turn) joins, bit 1 for
     * second(turn); 3 means both ends join.
     */
    public int joinedEnds(IBlockAccess world, BlockPos pos, IBlockState state) {
        int mask = 0, turn = turn(state);
        for (int end = 0; end < 2; end++) {
            EnumFacing side = SIDES[end == 0 ? CornerGlassGeometry.first(turn) : CornerGlassGeometry.second(turn)];
            BlockPos next = pos.func_177972_a(side);
            // In a World, neighbours in unloaded chunks count as not joined instead of being read;
            // other block accessors are read directly.
            if ((!(world instanceof World) || ((World) world).func_175667_e(next))
                    && joinsEnd(world, pos, state, side, next, world.func_180495_p(next)))
                mask |= 1 << end;
        }
        return mask;
    }

    /**
     * Corners compare edges through joinsEdge; sloped corners meet diagonal panels under
     * DiagonalCornerRules, which also gets whether that panel enables corner diagonals; flat
     * corners meet plain walls at the same flipped depth flatWall uses.
     */
    private boolean joinsEnd(IBlockAccess world, BlockPos corner, IBlockState state,
            EnumFacing side, BlockPos next, IBlockState other) {
        int direction = side(side);
        CornerGlassGeometry current = geometry(world, corner, state);
        if (other.func_177230_c() instanceof BlockProgrammableCornerWall) {
            return current.joinsEdge(direction, ((BlockProgrammableCornerWall) other.func_177230_c()).geometry(world, next, other));
        }
        if (sloped && PanelJoins.diagonal(other)) {
            return DiagonalCornerRules.continues(current, true, direction,
                    side(other.func_177229_b(BlockProgrammableWall.FACING)), BlockProgrammableWall.geometry(world, next),
                    other.func_177229_b(BlockProgrammableWall.INVERTED), PanelJoins.cornerDiagonalEnabled(world, next));
        }
        if (!sloped && flatWall(other, world, next)) {
            flatWall(other);
            return current.joinsStraight(direction, other.func_177229_b(BlockProgrammableWall.FACING).func_176740_k() == EnumFacing.Axis.X,
                    other.func_177229_b(BlockProgrammableWall.FACING) == EnumFacing.NORTH
                    || other.func_177229_b(BlockProgrammableWall.FACING) == EnumFacing.EAST
                    ? other.func_177229_b(BlockProgrammableWall.DEPTH) : 2 - other.func_177229_b(BlockProgrammableWall.DEPTH));
        }
        return false;
    }

    public static boolean joins(IBlockAccess world, BlockPos corner, BlockPos wall) {
        IBlockState state = world.func_180495_p(corner);
        // A wall counts only when the corner block is a corner wall and the wall sits at squared
        // distance 1 on the same level, which leaves just the four horizontal neighbours.
        if (!(state.func_177230_c() instanceof BlockProgrammableCornerWall)
                || corner.func_177951_i(wall) != 1.0D
                || corner.func_177956_o() != wall.func_177956_o()) return false;
        // Facing nearest the offset, so a wall one block east gives EAST.
        EnumFacing side = EnumFacing.func_176737_a(wall.func_177958_n() - corner.func_177958_n(), 0.0F,
                wall.func_177952_p() - corner.func_177952_p());
        return ((BlockProgrammableCornerWall) state.func_177230_c()).joinsEnd(world, corner, state, side, wall,
                world.func_180495_p(wall));
    }

    /**
     * Vanilla model rendering is skipped; the block reports itself as not opaque and not full,
     * with no solid or attachable faces, in the cutout layer.
     */
    @Override public EnumBlockRenderType func_149645_b(IBlockState state) { return EnumBlockRenderType.INVISIBLE; }
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }
    @Override public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return false; }
    @Override public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) { return BlockFaceShape.UNDEFINED; }
    @Override public BlockRenderLayer func_180664_k() { return BlockRenderLayer.CUTOUT; }
    /**
     * Outline for the current pose and size.
     */
    @Override public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        return bounds[slot(state, size(world, pos))];
    }
    /**
     * The single collision box is the null box; entities collide with the per-slot list added
     * below instead.
     */
    @Override public AxisAlignedBB func_180646_a(IBlockState state, IBlockAccess world, BlockPos pos) { return field_185506_k; }
    /**
     * Adds each collision box of the current slot that intersects the query box.
     */
    @Override public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB query,
            List<AxisAlignedBB> result, Entity entity, boolean actual) {
        for (AxisAlignedBB box : boxes[slot(state, size(world, pos))])
            func_185492_a(pos, query, result, box);
    }

    /**
     * Traces every collision box and keeps the hit nearest start by squared distance; null when
     * none is hit, so rays through gaps between boxes miss the block.
     */
    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
        RayTraceResult best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (AxisAlignedBB box : boxes[slot(state, size(world, pos))]) {
            RayTraceResult hit = func_185503_a(pos, start, end, box);
            if (hit == null) continue;
            double next = start.func_72436_e(hit.field_72307_f);
            if (next < distance) {
                best = hit;
                distance = next;
            }
        }
        return best;
    }
}
