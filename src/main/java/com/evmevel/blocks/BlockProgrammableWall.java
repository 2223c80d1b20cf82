/*
 * Wall panel block with four shapes fixed per instance. Flat panels use FACING and DEPTH and get
 * their boxes and joins from PanelJoins. Diagonal panels use FACING and INVERTED and read slope
 * mode, fill and join overrides from the screen selector tile. Placement picks a state from the
 * clicked support and the placing item's saved geometry. boxes() builds the panel's pieces, which
 * feed ray tracing, the selection box and collision alike; the topology helpers read loaded
 * neighbours to find corners, covered ends, flat contacts and the clip planes that trim diagonal
 * pieces.
 */
package com.evmevel.blocks;

import com.evmevel.persistence.WallSettings;
import com.evmevel.render.DiagonalPanelContact;
import com.evmevel.render.DiagonalWallGeometry;
import com.evmevel.render.PanelCornerGeometry;
import com.evmevel.render.PanelDepthPolicy;
import com.evmevel.tiles.TileEntityAnimatedScreenSelector;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.block.material.Material;
import net.minecraft.block.properties.IProperty;
import net.minecraft.block.properties.PropertyBool;
import net.minecraft.block.properties.PropertyDirection;
import net.minecraft.block.properties.PropertyInteger;
import net.minecraft.block.state.BlockFaceShape;
import net.minecraft.block.state.BlockStateContainer;
import net.minecraft.block.state.IBlockState;
import net.minecraft.entity.Entity;
import net.minecraft.entity.EntityLivingBase;
import net.minecraft.item.ItemStack;
import net.minecraft.nbt.NBTTagCompound;
import net.minecraft.tileentity.TileEntity;
import net.minecraft.util.EnumHand;
import net.minecraft.util.math.RayTraceResult;
import net.minecraft.util.math.Vec3d;
import net.minecraft.util.EnumFacing;
import net.minecraft.util.math.AxisAlignedBB;
import net.minecraft.util.math.BlockPos;
import net.minecraft.world.IBlockAccess;
import net.minecraft.world.World;
import net.minecraftforge.common.property.ExtendedBlockState;
import net.minecraftforge.common.property.IExtendedBlockState;
import net.minecraftforge.common.property.IUnlistedProperty;

/**
 * Programmable wall panel: a thin flat panel (plain or porthole) at one of three depths, or a
 * diagonal panel (plain or porthole) whose slope, fill and joins come from its tile. Port
 * counterparts: NativeFlatWallBlock, NativeDiagonalWallBlock, NativeWallTopology and
 * NativeDiagonalWallTopology.
 */
public class BlockProgrammableWall extends BlockAnimatedScreenSelector {
    /**
     * Horizontal only; its horizontal index fills metadata bits 0 and 1.
     */
    public static final PropertyDirection FACING = CachedProperties.direction("facing", EnumFacing.Plane.HORIZONTAL);
    /** Three depth slots per facing, matching PanelDepthPolicy. */
    public static final PropertyInteger DEPTH = PropertyInteger.func_177719_a("depth", 0, 2);
    /**
     * Only diagonal shapes store this in metadata; flat shapes decode it as false.
     */
    public static final PropertyBool INVERTED = PropertyBool.func_177716_a("inverted");

    /**
     * Fixed per block instance; the diagonal and porthole tests below depend on nothing else.
     */
    public enum Shape { PLAIN, PORTHOLE, DIAGONAL, DIAGONAL_PORTHOLE }

    /** A diagonal panel's corner: the shared corner rules with the wall's own name. */
    public static class Corner extends PanelCornerGeometry.Corner {
        public Corner(Boolean frontRight, Boolean backRight, boolean straightLeft, boolean straightRight) {
            super(frontRight, backRight, straightLeft, straightRight);
        }
    }

    /** A flat panel's corner; PanelCornerGeometry.FlatCorner is final, so this mirrors it. */
    public static class FlatCorner {
        /**
         * Arm lengths are set only for a side that has a turning flat neighbour and are null
         * otherwise. frontRight and backRight tell which way that neighbour turns, true for
         * clockwise.
         */
        public final Double frontArm, backArm;
        public final Boolean frontRight, backRight;
        public final boolean straightLeft, straightRight;

        public FlatCorner(Double frontArm, Double backArm, Boolean frontRight, Boolean backRight,
                boolean straightLeft, boolean straightRight) {
            this.frontArm = frontArm;
            this.backArm = backArm;
            this.frontRight = frontRight;
            this.backRight = backRight;
            this.straightLeft = straightLeft;
            this.straightRight = straightRight;
        }

        /**
         * Builds a new geometry object on every call, so left() and right() each build their own.
         */
        public PanelCornerGeometry.FlatCorner geometry() {
            return new PanelCornerGeometry.FlatCorner(frontArm, backArm, frontRight, backRight, straightLeft, straightRight);
        }

        public double left() { return geometry().left(); }
        public double right() { return geometry().right(); }
    }

    /**
     * Per thread, so two threads placing at once do not see each other's stack. It is set only
     * while getStateForPlacement runs.
     */
    private static final ThreadLocal<ItemStack> PLACING = new ThreadLocal<>();
    private final Shape shape;

    public BlockProgrammableWall(String name, Shape shape) {
        this(name, shape, Material.field_151573_f);
    }

    public BlockProgrammableWall(String name, Shape shape, Material material) {
        super(name, material);
        this.shape = shape;
        func_180632_j(field_176227_L.func_177621_b().func_177226_a(FACING, EnumFacing.NORTH)
                .func_177226_a(DEPTH, 0).func_177226_a(INVERTED, false));
    }

    public Shape getShape() { return shape; }
    public boolean isDiagonalShape() { return shape == Shape.DIAGONAL || shape == Shape.DIAGONAL_PORTHOLE; }
    public boolean isPortholeShape() { return shape == Shape.PORTHOLE || shape == Shape.DIAGONAL_PORTHOLE; }

    @Override protected IProperty<EnumFacing> facingProperty() { return FACING; }

    @Override
    protected BlockStateContainer func_180661_e() {
        // The listed properties are saved as metadata. The unlisted ones carry per-cell model data
        // that is only attached in getExtendedState and never stored.
        return new ExtendedBlockState(this, new IProperty<?>[] {FACING, DEPTH, INVERTED},
                new IUnlistedProperty<?>[] {DiagonalWallState.PROPERTY, WallChunkState.PROPERTY});
    }

    /**
     * Diagonal cells carry their captured shape for the model, and any wall carries its prepared
     * chunk mesh. Either is attached only when present, as the properties reject null.
     */
    @Override
    public IBlockState getExtendedState(IBlockState state, IBlockAccess world, BlockPos pos) {
        if (!(state instanceof IExtendedBlockState)) return state;
        IExtendedBlockState extended = (IExtendedBlockState) state;
        if (isDiagonalShape()) extended = extended.withProperty(DiagonalWallState.PROPERTY, DiagonalWallState.of(state, world, pos));
        TileEntityAnimatedScreenSelector tile = tile(world, pos);
        // The chunk mesh is read straight from the tile field; a missing tile means no chunk.
        WallChunkState chunk = tile == null ? null : tile.wallChunk;
        if (chunk != null) extended = extended.withProperty(WallChunkState.PROPERTY, chunk);
        return extended;
    }

    /**
     * Bits 0-1 hold the horizontal index (SOUTH 0, WEST 1, NORTH 2, EAST 3). Flat shapes keep the depth in bits 2-3; diagonal shapes
     * keep the inverted flag in bit 2.
     */
    @Override
    public int func_176201_c(IBlockState state) {
        // Example: a flat panel facing north (index 2) at depth 1 gives 2 | 1 << 2 = 6; an
        // inverted diagonal facing east (3) gives 3 | 4 = 7. Depth is capped at 2, so bits 2 and 3
        // never read 3.
        int meta = state.func_177229_b(FACING).func_176736_b();
        return isDiagonalShape() ? meta | (state.func_177229_b(INVERTED) ? 4 : 0)
                : meta | Math.min(2, state.func_177229_b(DEPTH)) << 2;
    }

    @Override
    public IBlockState func_176203_a(int meta) {
        // Decoding mirrors encoding: a flat meta whose depth bits read 3 is clamped to 2, and
        // diagonals ignore bit 3.
        IBlockState state = func_176223_P().func_177226_a(FACING, EnumFacing.func_176731_b(meta & 3));
        return isDiagonalShape() ? state.func_177226_a(INVERTED, (meta & 4) != 0)
                : state.func_177226_a(DEPTH, Math.min(2, (meta >> 2) & 3));
    }

    /**
     * Neither opaque nor a full cube, so neighbouring faces behind the thin panel are still drawn.
     */
    @Override public boolean func_149662_c(IBlockState state) { return false; }
    @Override public boolean func_149686_d(IBlockState state) { return false; }

    @Override
    public BlockFaceShape func_193383_a(IBlockAccess world, IBlockState state, BlockPos pos, EnumFacing face) {
        // No face offers support, whatever the boxes cover.
        return BlockFaceShape.UNDEFINED;
    }

    /**
     * Flat: the support's facing is copied when it is this block, otherwise the panel faces the
     * placer, and the depth follows the hit. Diagonal: a continuation of a same-mode diagonal picks
     * the first facing and inversion in the neighbour's plane; a fresh one faces the placer, is
     * inverted for an underside or upper-half click, and snaps to the side of outer-third hits.
     */
    @Override
    public IBlockState getStateForPlacement(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ,
            int meta, EntityLivingBase placer, EnumHand hand) {
        // The stack in the placing hand reaches the eight-argument overload (which subclasses
        // override) through PLACING.
        PLACING.set(placer == null ? ItemStack.field_190927_a : placer.func_184586_b(hand));
        // The finally clears PLACING even when placement throws, so a later call on this thread
        // cannot pick up a stale stack.
        try {
            return func_180642_a(world, pos, side, hitX, hitY, hitZ, meta, placer);
        } finally {
            PLACING.remove();
        }
    }

    @Override
    public IBlockState func_180642_a(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ,
            int meta, EntityLivingBase placer) {
        // Null when the eight-argument overload is called directly rather than through the
        // hand-aware one; the main-hand stack is then used.
        ItemStack stack = PLACING.get();
        return placement(world, pos, side, hitX, hitY, hitZ, placer,
                stack != null ? stack : placer == null ? ItemStack.field_190927_a : placer.func_184614_ca());
    }

    /**
     * Flat: the support's facing is copied when it is this block, otherwise the panel faces the
     * placer; the depth snaps to a diagonal's end on its top or bottom, else follows the hit.
     * Diagonal: a continuation of a same-mode diagonal picks the first facing and inversion in the
     * neighbour's plane; a fresh one faces the placer, is inverted for an underside or upper-half
     * click, and outside mode 2 snaps to the side of hits in the outer thirds.
     */
    private IBlockState placement(World world, BlockPos pos, EnumFacing side, float hitX, float hitY, float hitZ,
            EntityLivingBase placer, ItemStack stack) {
        BlockPos support = pos.func_177972_a(side.func_176734_d());
        IBlockState previous = world.func_180495_p(support);
        // By default the panel faces back toward the placer, opposite their horizontal look
        // direction; north without a placer.
        EnumFacing facing = placer == null ? EnumFacing.NORTH : placer.func_174811_aO().func_176734_d();
        if (!isDiagonalShape()) {
            if (previous.func_177230_c() == this) facing = previous.func_177229_b(FACING);
            // PanelJoins may dictate a depth from the support; a negative result leaves the depth
            // to the hit position.
            int depth = PanelJoins.placementDepth(world, support, previous, side);
            // A click on a face along the depth axis puts the pane against the clicked block.
            if (depth < 0) depth = PanelDepthPolicy.fromPlacement(facing.func_176745_a(), side.func_176745_a(), hitX, hitZ);
            return func_176223_P().func_177226_a(FACING, facing).func_177226_a(DEPTH, depth);
        }
        int mode = placementMode(world, support, previous, stack);
        // Tries the old facing and then its opposite, each not inverted and then inverted, and the
        // first candidate that DiagonalPanelContact places in the neighbour's plane wins.
        if (continuation(previous) && geometry(world, support) == mode) {
            EnumFacing old = previous.func_177229_b(FACING);
            for (EnumFacing candidate : new EnumFacing[] {old, old.func_176734_d()}) {
                for (boolean inverted : new boolean[] {false, true}) {
                    // Passes the mode, the neighbour's inversion, the candidate's inversion, and
                    // whether the candidate flips the facing. It also passes the height step from
                    // the support and the position difference measured along the old facing's back
                    // direction.
                    if (DiagonalPanelContact.samePlane(mode, previous.func_177229_b(INVERTED), inverted,
                            candidate != old, pos.func_177956_o() - support.func_177956_o(),
                            PanelPlane.axis(pos.func_177973_b(support), old.func_176734_d())))
                        return func_176223_P().func_177226_a(FACING, candidate).func_177226_a(INVERTED, inverted);
                }
            }
            // A top or bottom click with no matching plane still stacks with the same orientation.
            if (side.func_176740_k() == EnumFacing.Axis.Y)
                return func_176223_P().func_177226_a(FACING, old).func_177226_a(INVERTED, previous.func_177229_b(INVERTED));
        }
        // Inverted when the underside of the support was clicked, or a side face above its middle;
        // a top-face click is never inverted.
        boolean inverted = side == EnumFacing.DOWN || side.func_176740_k().func_176722_c() && hitY > 0.5F;
        if (mode != 2) {
            // Example: a panel facing south clicked at hitZ 0.8 snaps to SOUTH and at hitZ 0.2 to
            // NORTH; between the thirds it keeps the placer-derived facing.
            float normal = facing.func_176740_k() == EnumFacing.Axis.X ? hitX : hitZ;
            if (normal < 1.0F / 3.0F) facing = facing.func_176740_k() == EnumFacing.Axis.X ? EnumFacing.WEST : EnumFacing.NORTH;
            else if (normal > 2.0F / 3.0F) facing = facing.func_176740_k() == EnumFacing.Axis.X ? EnumFacing.EAST : EnumFacing.SOUTH;
        }
        return func_176223_P().func_177226_a(FACING, facing).func_177226_a(INVERTED, inverted);
    }

    /**
     * Geometry saved on the item wins (DiagonalHalfHeight over DiagonalFullWidth); otherwise it is
     * copied from a diagonal the panel continues, and anything else gives 0.
     */
    private int placementMode(World world, BlockPos support, IBlockState previous, ItemStack stack) {
        // An empty stack, or one without BlockEntityTag, leaves the mode to the neighbour.
        NBTTagCompound tag = stack.func_190926_b() ? null : stack.func_179543_a("BlockEntityTag");
        if (tag != null) return WallSettings.geometry(tag.func_74767_n(WallSettings.HALF), tag.func_74767_n(WallSettings.FULL));
        return continuation(previous) ? geometry(world, support) : 0;
    }

    /** Porthole diagonals only continue other porthole diagonals; other diagonals join freely. */
    private boolean continuation(IBlockState other) {
        // Same-instance blocks always match. Otherwise only a plain diagonal continues another
        // plain diagonal, so two porthole blocks of different instances never continue each other.
        return other.func_177230_c() == this || !isPortholeShape() && other.func_177230_c() instanceof BlockProgrammableWall
                && ((BlockProgrammableWall) other.func_177230_c()).isDiagonalShape()
                && !((BlockProgrammableWall) other.func_177230_c()).isPortholeShape();
    }

    @Override
    public boolean isSideSolid(IBlockState state, IBlockAccess world, BlockPos pos, EnumFacing side) { return false; }

    /** The nearest hit among the panel's boxes, or null when the ray misses them all. */
    @Override
    public RayTraceResult func_180636_a(IBlockState state, World world, BlockPos pos, Vec3d start, Vec3d end) {
        RayTraceResult best = null;
        double distance = Double.POSITIVE_INFINITY;
        for (AxisAlignedBB box : boxes(state, world, pos)) {
            RayTraceResult hit = func_185503_a(pos, start, end, box);
            if (hit == null) continue;
            // Squared distances order hits the same way as true distances.
            double next = start.func_72436_e(hit.field_72307_f);
            if (next < distance) { best = hit; distance = next; }
        }
        return best;
    }

    @Override
    public AxisAlignedBB func_185496_a(IBlockState state, IBlockAccess world, BlockPos pos) {
        AxisAlignedBB bounds = null;
        for (AxisAlignedBB box : boxes(state, world, pos)) bounds = bounds == null ? box : bounds.func_111270_a(box);
        // When clipping leaves no boxes at all, the full cube is returned instead.
        return bounds == null ? field_185505_j : bounds;
    }

    @Override
    public void func_185477_a(IBlockState state, World world, BlockPos pos, AxisAlignedBB entityBox,
            List<AxisAlignedBB> boxes, @Nullable Entity entity, boolean actual) {
        // The inherited helper offsets each box to the position and adds it only where it meets
        // the entity box.
        for (AxisAlignedBB box : boxes(state, world, pos)) func_185492_a(pos, entityBox, boxes, box);
    }

    /**
     * Flat panels use their slab plus corner arms. Diagonals are built in 16 slices (as
     * NativeDiagonalWallGeometry.build): each spans the near plane at its two edges plus the 4/16
     * thickness, narrowed by a corner to its band, with fill boxes in front (fill bit 1) or behind
     * (bit 2) and the corner's arms; mode 2 swaps y and z so the slices run across the floor. The
     * pieces are then cut by the clip planes and solid neighbours.
     */
    public List<AxisAlignedBB> boxes(IBlockState state, IBlockAccess world, BlockPos pos) {
        if (!isDiagonalShape()) return PanelJoins.flatBoxes(state, world, pos);
        List<AxisAlignedBB> boxes = new ArrayList<>();
        // Mode and fill are read from the tile; a cell without a screen tile reads 0 for both, a
        // plain unfilled diagonal.
        int mode = geometry(world, pos), fill = fill(world, pos);
        boolean inverted = state.func_177229_b(INVERTED), half = mode == 2;
        EnumFacing facing = state.func_177229_b(FACING);
        // NaN ends mean no joining flat panel; DiagonalWallGeometry.near receives them either way.
        double lowerEnd = flatEnd(state, world, pos, false), upperEnd = flatEnd(state, world, pos, true);
        PanelCornerGeometry.Corner corner = corner(state, world, pos);
        // An inverted half-height panel sits in the upper half, so its fill boxes are measured
        // from 0.5.
        double base = half && inverted ? 0.5 : 0;
        for (int slice = 0; slice < 16; slice++) {
            // near gives the near face's depth, in blocks, at a fraction of the slope; times 16
            // gives sixteenths. n0 and n1 order the two edges because the slope can run either
            // way.
            double start = 16 * DiagonalWallGeometry.near(mode, inverted, slice / 16.0, lowerEnd, upperEnd);
            double end = 16 * DiagonalWallGeometry.near(mode, inverted, (slice + 1) / 16.0, lowerEnd, upperEnd);
            double n0 = Math.min(start, end), n1 = Math.max(start, end);
            // The corner narrows each edge to its band, and the wider of the two edges is kept, so
            // the slice covers both.
            double l = corner == null ? 0 : Math.min(corner.left(n0), corner.left(n1));
            double r = corner == null ? 16 : Math.max(corner.right(n0), corner.right(n1));
            double y0 = slice / 16.0, y1 = (slice + 1) / 16.0;
            // Example: a slice with n0 = 3 and n1 = 4 gets a slab from z 3/16 to 8/16, 4/16 thick
            // past the far edge, across l to r.
            boxes.add(diagonalBox(new AxisAlignedBB(l / 16, y0, n0 / 16, r / 16, y1, (n1 + 4) / 16), mode, inverted, facing));
            if (half) {
                // In mode 2 the slice index runs along z and fill is vertical. Bit 1 fills from
                // the floor up to the panel's far face, and bit 2 from its near face to the top,
                // each bounded to the cell.
                if ((fill & 1) != 0) add(boxes, 0, 0, y0, 1, Math.max(0, base + (n1 + 4) / 16.0), y1, facing);
                if ((fill & 2) != 0) add(boxes, 0, Math.min(1, base + n0 / 16.0), y0, 1, 1, y1, facing);
            } else {
                // Otherwise bit 1 fills from the front of the cell to the near edge, and bit 2
                // from behind the panel's thickness to the back, both within the corner's band.
                if ((fill & 1) != 0) add(boxes, l / 16, y0, 0, r / 16, y1, Math.max(0, n1 / 16), facing);
                if ((fill & 2) != 0) add(boxes, l / 16, y0, Math.min(1, (n0 + 4) / 16), r / 16, y1, 1, facing);
            }
            if (corner != null) {
                if (corner.frontRight != null) arm(boxes, corner, corner.frontRight, true, slice, n0, n1, mode, inverted, facing);
                if (corner.backRight != null) arm(boxes, corner, corner.backRight, false, slice, n0, n1, mode, inverted, facing);
            }
        }
        // Clipping runs last on the rotated boxes, because clip() rotates its planes and obstacles
        // with the same facing.
        return clip(boxes, clip(state, world, pos), facing);
    }

    private static void add(List<AxisAlignedBB> out, double x0, double y0, double z0, double x1, double y1, double z1, EnumFacing facing) {
        // Empty or inverted boxes are dropped before rotation.
        if (x1 > x0 && y1 > y0 && z1 > z0) out.add(PanelPlacement.rotateFromNorth(new AxisAlignedBB(x0, y0, z0, x1, y1, z1), facing));
    }

    /** A front arm needs room in front of the panel, a back arm room behind it; arms are 4/16 wide. */
    private static void arm(List<AxisAlignedBB> boxes, PanelCornerGeometry.Corner corner, boolean right, boolean front,
            int slice, double n0, double n1, int mode, boolean inverted, EnumFacing facing) {
        // Example: a front arm with n1 = 2 spans z 0 to 6/16, and a back arm spans n0 to 16. Each
        // arm runs from armLeft to 4/16 beyond it across the slice.
        if (front ? n1 <= 0 : n0 + 4 >= 16) return;
        double a = corner.armLeft(n0, right, front), b = corner.armLeft(n1, right, front);
        boxes.add(diagonalBox(new AxisAlignedBB(Math.min(a, b) / 16, slice / 16.0, (front ? 0 : n0) / 16,
                (Math.max(a, b) + 4) / 16, (slice + 1) / 16.0, (front ? n1 + 4 : 16) / 16), mode, inverted, facing));
    }

    /** Mode 2 swaps y and z, and inversion lifts it into the upper half. */
    private static AxisAlignedBB diagonalBox(AxisAlignedBB box, int mode, boolean inverted, EnumFacing facing) {
        if (mode == 2) {
            double base = inverted ? 0.5 : 0;
            // Example: a box with y 0.25 to 0.3125 and z 0.1 to 0.35 becomes y 0.1 to 0.35, plus
            // 0.5 when inverted, and z 0.25 to 0.3125.
            box = new AxisAlignedBB(box.minX, base + box.minZ, box.minY, box.maxX, base + box.maxZ, box.maxY);
        }
        return PanelPlacement.rotateFromNorth(box, facing);
    }

    private static boolean overlaps(AxisAlignedBB a, AxisAlignedBB b) {
        // Strict comparisons, so boxes that only touch do not overlap.
        return a.minX < b.maxX && a.maxX > b.minX && a.minY < b.maxY && a.maxY > b.minY && a.minZ < b.maxZ && a.maxZ > b.minZ;
    }

    private static AxisAlignedBB intersect(AxisAlignedBB a, AxisAlignedBB b) {
        // Used only after overlaps() holds, so the result always has a positive size.
        return new AxisAlignedBB(Math.max(a.minX, b.minX), Math.max(a.minY, b.minY), Math.max(a.minZ, b.minZ),
                Math.min(a.maxX, b.maxX), Math.min(a.maxY, b.maxY), Math.min(a.maxZ, b.maxZ));
    }

    private static void piece(List<AxisAlignedBB> out, double x0, double y0, double z0, double x1, double y1, double z1) {
        // Zero or negative sizes are dropped, which happens when the cut reaches a piece's edge.
        if (x1 > x0 && y1 > y0 && z1 > z0) out.add(new AxisAlignedBB(x0, y0, z0, x1, y1, z1));
    }

    /**
     * The first clip box keeps what lies inside it; each later one is cut out, splitting a piece
     * into up to six boxes around the cut (x slabs, then y within the cut's x, then z).
     */
    private static List<AxisAlignedBB> clip(List<AxisAlignedBB> boxes, double[] clip, EnumFacing facing) {
        List<AxisAlignedBB> pieces = new ArrayList<>();
        AxisAlignedBB primary = PanelPlacement.rotateFromNorth(new AxisAlignedBB(clip[0], clip[1], clip[2], clip[3], clip[4], clip[5]), facing);
        // The first clip box keeps the part of each box inside it; the default planes of -2 and 3
        // keep every box whole.
        for (AxisAlignedBB box : boxes) if (overlaps(box, primary)) pieces.add(intersect(box, primary));
        // Obstacles come in groups of six; a trailing partial group is ignored.
        for (int at = 6; at + 6 <= clip.length; at += 6) {
            AxisAlignedBB obstacle = PanelPlacement.rotateFromNorth(new AxisAlignedBB(clip[at], clip[at + 1], clip[at + 2],
                    clip[at + 3], clip[at + 4], clip[at + 5]), facing);
            List<AxisAlignedBB> next = new ArrayList<>();
            for (AxisAlignedBB p : pieces) {
                if (!overlaps(p, obstacle)) { next.add(p); continue; }
                AxisAlignedBB c = intersect(p, obstacle);
                // Example: a piece with x 0 to 1 cut by x 0.25 to 0.5 gives slabs at x 0 to 0.25
                // and 0.5 to 1. Below and above the cut follow within its x, then in front of and
                // behind it within its x and y.
                piece(next, p.minX, p.minY, p.minZ, c.minX, p.maxY, p.maxZ);
                piece(next, c.maxX, p.minY, p.minZ, p.maxX, p.maxY, p.maxZ);
                piece(next, c.minX, p.minY, p.minZ, c.maxX, c.minY, p.maxZ);
                piece(next, c.minX, c.maxY, p.minZ, c.maxX, p.maxY, p.maxZ);
                piece(next, c.minX, c.minY, p.minZ, c.maxX, c.maxY, c.minZ);
                piece(next, c.minX, c.minY, c.maxZ, c.maxX, c.maxY, p.maxZ);
            }
            pieces = next;
        }
        return pieces;
    }

    // ---- tile-backed settings --------------------------------------------------------------

    private static TileEntityAnimatedScreenSelector tile(IBlockAccess world, BlockPos pos) {
        // A null world or a non-screen tile gives null, which the setting readers below turn into
        // 0.
        TileEntity tile = world == null ? null : world.func_175625_s(pos);
        return tile instanceof TileEntityAnimatedScreenSelector ? (TileEntityAnimatedScreenSelector) tile : null;
    }

    /** 0 plain diagonal, 1 full width, 2 half height; cells without a screen tile read 0. */
    public static int geometry(IBlockAccess world, BlockPos pos) {
        TileEntityAnimatedScreenSelector tile = tile(world, pos);
        return tile == null ? 0 : WallSettings.geometry(tile.isDiagonalHalfHeight(), tile.isDiagonalFullWidth());
    }

    /**
     * Bit 1 fills in front and bit 2 behind, as boxes() reads it; 0 without a tile.
     */
    public static int fill(IBlockAccess world, BlockPos pos) {
        TileEntityAnimatedScreenSelector tile = tile(world, pos);
        return tile == null ? 0 : tile.getDiagonalFill();
    }

    public static boolean halfHeight(IBlockAccess world, BlockPos pos) { return geometry(world, pos) == 2; }

    public static double diagonalSpan(IBlockAccess world, BlockPos pos) { return DiagonalWallGeometry.span(geometry(world, pos)); }

    private static int join(IBlockAccess world, BlockPos pos) {
        TileEntityAnimatedScreenSelector tile = tile(world, pos);
        // The tile's join value goes through WallSettings; 0 without a tile.
        return tile == null ? 0 : WallSettings.join(tile.getDiagonalJoin());
    }

    private static boolean loaded(IBlockAccess world, BlockPos pos) {
        // Only a World can report unloaded cells. Any other block access is treated as loaded, and
        // a World's unloaded neighbours are never read.
        return !(world instanceof World) || ((World) world).func_175667_e(pos);
    }

    private static boolean diagonal(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammableWall && ((BlockProgrammableWall) state.func_177230_c()).isDiagonalShape();
    }

    private static boolean porthole(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammableWall && ((BlockProgrammableWall) state.func_177230_c()).isPortholeShape();
    }

    private static boolean plainDiagonal(IBlockState state) { return diagonal(state) && !porthole(state); }

    /** Glass panels and diagonal glass let light through; an opaque diagonal is never hidden by them. */
    static boolean transparent(IBlockState state) {
        return state.func_177230_c() instanceof BlockProgrammableGlass || state.func_177230_c() instanceof BlockProgrammableDiagonalGlass;
    }

    // ---- flat corners (NativeWallTopology.corner) ------------------------------------------

    public FlatCorner flatCorner(IBlockState state, IBlockAccess world, BlockPos pos) { return findFlatCorner(state, world, pos); }

    /**
     * A flat panel turns into a corner where a flat panel a quarter turn away lies in front of or
     * behind it; clockwise counts as right. Null without such a neighbour.
     */
    @Nullable
    public static FlatCorner findFlatCorner(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Only flat panels with joins enabled in a loaded cell can form a corner.
        if (!PanelJoins.flat(state) || !loaded(world, pos) || !PanelJoins.flatEnabled(world, pos)) return null;
        EnumFacing facing = PanelJoins.facing(state);
        Double frontArm = null, backArm = null;
        Boolean frontRight = null, backRight = null;
        for (boolean front : new boolean[] {true, false}) {
            BlockPos next = pos.func_177972_a(front ? facing : facing.func_176734_d());
            if (!loaded(world, next) || !PanelJoins.flatEnabled(world, next)) continue;
            IBlockState other = world.func_180495_p(next);
            if (!PanelJoins.flat(other)) continue;
            EnumFacing nf = PanelJoins.facing(other);
            // Clockwise of the facing counts as right and counter-clockwise as left; a neighbour
            // on the same axis gives null and is skipped.
            Boolean right = nf == facing.func_176746_e() ? Boolean.TRUE : nf == facing.func_176735_f() ? Boolean.FALSE : null;
            if (right == null) continue;
            double near = PanelJoins.near(other);
            // Depth spans 12 units: a neighbour starting at 4 gives 8 turning right, 4 turning left.
            double arm = right ? 12.0 - near : near;
            if (front) { frontArm = arm; frontRight = right; } else { backArm = arm; backRight = right; }
        }
        if (frontArm == null && backArm == null) return null;
        // straightLeft checks the counter-clockwise side and straightRight the clockwise side.
        return new FlatCorner(frontArm, backArm, frontRight, backRight,
                connected(world, pos, state, facing.func_176735_f()), connected(world, pos, state, facing.func_176746_e()));
    }

    /**
     * A side neighbour continues the panel when it is a flat panel on the same axis at the same
     * depth; an opposite-facing one is mirrored first, so a start of 4 counts as 8.
     */
    private static boolean connected(IBlockAccess world, BlockPos pos, IBlockState state, EnumFacing side) {
        BlockPos next = pos.func_177972_a(side);
        if (!loaded(world, next) || !PanelJoins.flatEnabled(world, next)) return false;
        IBlockState other = world.func_180495_p(next);
        if (!PanelJoins.flat(other)) return false;
        EnumFacing facing = PanelJoins.facing(state), nf = PanelJoins.facing(other);
        if (facing.func_176740_k() != nf.func_176740_k()) return false;
        // Example: this panel faces north at near 4, and a south-facing neighbour at near 8
        // mirrors to 12 - 8 = 4, so they connect.
        double near = PanelJoins.near(other);
        if (nf != facing) near = 12.0 - near;
        return near == PanelJoins.near(state);
    }

    // ---- diagonal topology (NativeDiagonalWallTopology) ------------------------------------

    /** Diagonals outside mode 2 take part in corner joins; portholes only in mode 1. */
    private static boolean cornerParticipant(IBlockAccess world, BlockPos pos, IBlockState state) {
        int mode = geometry(world, pos);
        return diagonal(state) && mode != 2 && (!porthole(state) || mode == 1);
    }

    /**
     * Unloaded cells never join. Modes other than 1 always allow corners, while in mode 1 a join
     * of 1 disables them and a porthole also needs its tile's join-portholes flag.
     */
    private static boolean cornerEnabled(IBlockAccess world, BlockPos pos) {
        if (!loaded(world, pos)) return false;
        if (geometry(world, pos) != 1) return true;
        TileEntityAnimatedScreenSelector tile = tile(world, pos);
        return join(world, pos) != 1 && (!porthole(world.func_180495_p(pos)) || tile != null && tile.isJoinPortholes());
    }

    /**
     * The diagonal's corner, or null. Join settings above 1 force a shape: bit 0 is right, below 4
     * and 6 or 7 turn the front, 6 and up are straight on both sides, 10 and up turn both ends.
     */
    @Nullable
    public Corner corner(IBlockState state, IBlockAccess world, BlockPos pos) {
        if (!cornerParticipant(world, pos, state) || !cornerEnabled(world, pos)) return null;
        int override = join(world, pos);
        if (override == 1) return null;
        if (override > 1) {
            // Example: 7 gives Corner(true, null, true, true), a front turn to the right with both
            // sides straight; 11 gives Corner(true, true, true, true); 4 gives Corner(null, false,
            // false, false).
            boolean right = (override & 1) != 0;
            boolean front = override < 4 || override == 6 || override == 7;
            return override >= 10 ? new Corner(right, right, true, true)
                    : new Corner(front ? right : null, front ? null : right, override >= 6, override >= 6);
        }
        int mode = geometry(world, pos);
        EnumFacing facing = state.func_177229_b(FACING);
        Boolean frontRight = null, backRight = null;
        Double frontArm = null, backArm = null;
        for (boolean front : new boolean[] {true, false}) {
            BlockPos other = pos.func_177972_a(front ? facing : facing.func_176734_d());
            if (!cornerEnabled(world, other)) continue;
            IBlockState otherState = world.func_180495_p(other);
            if (PanelJoins.flat(otherState)) {
                if (!PanelJoins.enabled(world, other)) continue;
                EnumFacing otherFacing = PanelJoins.facing(otherState);
                // A flat neighbour on the diagonal's own axis cannot turn the corner. A
                // perpendicular one sets the turn and an arm length computed as in findFlatCorner.
                if (otherFacing.func_176740_k() == facing.func_176740_k()) continue;
                boolean right = otherFacing == facing.func_176746_e();
                double near = PanelJoins.near(otherState);
                double arm = right ? 12.0 - near : near;
                if (front) { frontRight = right; frontArm = arm; } else { backRight = right; backArm = arm; }
                continue;
            }
            // A diagonal neighbour must share mode and inversion. Its facing sets the turn, and a
            // same-axis facing leaves that side null.
            if (!cornerParticipant(world, other, otherState) || geometry(world, other) != mode
                    || otherState.func_177229_b(INVERTED) != state.func_177229_b(INVERTED)) continue;
            EnumFacing diff = otherState.func_177229_b(FACING);
            Boolean right = diff == facing.func_176746_e() ? Boolean.TRUE : diff == facing.func_176735_f() ? Boolean.FALSE : null;
            if (front) frontRight = right; else backRight = right;
        }
        if (frontRight == null && backRight == null) return null;
        Corner corner = new Corner(frontRight, backRight,
                straight(world, pos, state, mode, facing.func_176735_f()),
                straight(world, pos, state, mode, facing.func_176746_e()));
        // frontFlat and backFlat are set only for flat neighbours; diagonal neighbours and the
        // override path leave them null.
        corner.frontFlat = frontArm;
        corner.backFlat = backArm;
        return corner;
    }

    /** Whether the side neighbour continues this diagonal with the same facing, slope and mode. */
    private static boolean straight(IBlockAccess world, BlockPos pos, IBlockState state, int mode, EnumFacing side) {
        BlockPos otherPos = pos.func_177972_a(side);
        if (!loaded(world, otherPos)) return false;
        IBlockState other = world.func_180495_p(otherPos);
        // Mode 1 needs both cells to be corner participants with corners enabled, while other
        // modes need the same block or two plain diagonals. In every mode, facing, inversion and
        // mode must then match.
        if (mode == 1) {
            if (!cornerParticipant(world, otherPos, other) || !cornerEnabled(world, pos) || !cornerEnabled(world, otherPos)) return false;
        } else if (other.func_177230_c() != state.func_177230_c() && (!plainDiagonal(state) || !plainDiagonal(other))) return false;
        return diagonal(other) && other.func_177229_b(FACING) == state.func_177229_b(FACING)
                && other.func_177229_b(INVERTED) == state.func_177229_b(INVERTED) && geometry(world, otherPos) == mode;
    }

    /**
     * Whether a compatible diagonal in the next row (up, or back for mode 2), at a lateral offset
     * of up to one block, meets this diagonal's upper or lower end.
     */
    public static boolean coveredEnd(IBlockState state, IBlockAccess world, BlockPos pos, boolean top) {
        if (!diagonal(state)) return false;
        int mode = geometry(world, pos);
        EnumFacing facing = state.func_177229_b(FACING);
        // Mode 2 lies across the floor, so the next row is one block toward the back and offsets
        // run vertically; other modes step up or down with offsets toward the back.
        EnumFacing along = mode == 2 ? facing.func_176734_d() : EnumFacing.UP;
        EnumFacing side = mode == 2 ? EnumFacing.UP : facing.func_176734_d();
        for (int offset = -1; offset <= 1; offset++) {
            // Example: a non-mode-2 panel facing north and checking its top looks at the three
            // cells above it at south offsets -1, 0 and 1.
            BlockPos other = pos.func_177967_a(along, top ? 1 : -1).func_177967_a(side, offset);
            if (!loaded(world, other)) continue;
            IBlockState otherState = world.func_180495_p(other);
            if (!diagonal(otherState)) continue;
            if (mode == 1 && (!cornerEnabled(world, pos) || !cornerEnabled(world, other))) continue;
            // Different blocks match only as two plain diagonals, or in mode 1 when both are
            // corner participants.
            if (otherState.func_177230_c() != state.func_177230_c() && (!plainDiagonal(state) || !plainDiagonal(otherState))
                    && (mode != 1 || !cornerParticipant(world, pos, state) || !cornerParticipant(world, other, otherState))) continue;
            // Mode and fill value must be equal in both cells.
            if (geometry(world, other) != mode || fill(world, pos) != fill(world, other)) continue;
            if (!transparent(state) && transparent(otherState)) continue;
            EnumFacing otherFacing = otherState.func_177229_b(FACING);
            if (otherFacing.func_176740_k() != facing.func_176740_k()) continue;
            // The same-axis neighbour is accepted only when DiagonalPanelContact says its end
            // meets this one, given both inversions, whether it is flipped, and the height and
            // back-axis offsets.
            if (DiagonalPanelContact.endsMeet(mode, state.func_177229_b(INVERTED), otherState.func_177229_b(INVERTED),
                    otherFacing != facing, other.func_177956_o() - pos.func_177956_o(),
                    PanelPlane.axis(other.func_177973_b(pos), facing.func_176734_d()), top)) return true;
        }
        return false;
    }

    /**
     * Near edge (in blocks) of the joining flat panel above or below that lies closest to this
     * diagonal's end, or NaN when none does, the end is covered, or the mode is 2.
     */
    public static double flatEnd(IBlockState state, IBlockAccess world, BlockPos pos, boolean upper) {
        return flatEnd(state, world, pos, upper, false);
    }

    /** A flat contact that hides this unfilled diagonal's end cap. */
    public static boolean coveredFlatEnd(IBlockState state, IBlockAccess world, BlockPos pos, boolean upper) {
        return fill(world, pos) == 0 && !Double.isNaN(flatEnd(state, world, pos, upper, true));
    }

    private static double flatEnd(IBlockState diagonal, IBlockAccess world, BlockPos pos, boolean top, boolean production) {
        if (!diagonal(diagonal)) return Double.NaN;
        int mode = geometry(world, pos);
        // No flat contact is searched in mode 2, or where a diagonal already covers that end.
        if (mode == 2 || coveredEnd(diagonal, world, pos, top)) return Double.NaN;
        EnumFacing facing = diagonal.func_177229_b(FACING);
        // The slope's near position at its top (1.0) or bottom (0.0), in blocks; a flat panel's
        // near edge must lie within 1/8 of it.
        double farY = DiagonalWallGeometry.near(mode, diagonal.func_177229_b(INVERTED), top ? 1.0 : 0.0);
        double best = Double.NaN;
        // Slightly above 1/8, so a panel exactly 1/8 away still matches the strict comparison.
        double bestError = 0.1250001;
        boolean hidden = false;
        for (int offset = -1; offset <= 1; offset++) {
            BlockPos other = pos.func_177972_a(top ? EnumFacing.UP : EnumFacing.DOWN).func_177967_a(facing.func_176734_d(), offset);
            if (!loaded(world, other)) continue;
            IBlockState otherState = world.func_180495_p(other);
            if (!PanelJoins.flat(otherState) || !PanelJoins.enabled(world, other)) continue;
            EnumFacing otherFacing = PanelJoins.facing(otherState);
            if (otherFacing.func_176740_k() != facing.func_176740_k()) continue;
            double near = PanelJoins.near(otherState) / 16.0;
            // An opposite-facing panel is mirrored within the 0.75 depth span, then shifted by its
            // whole-block offset. Example: near 4 at offset 1 gives 0.75 - 0.25 + 1 = 1.5.
            if (otherFacing != facing) near = 0.75 - near;
            near += offset;
            // Only strictly closer panels replace the best, so on a tie the earlier offset wins.
            if (Math.abs(near - farY) < bestError) {
                best = near;
                bestError = Math.abs(near - farY);
                // The chosen panel hides the end unless the diagonal is opaque and the panel is
                // transparent.
                hidden = transparent(diagonal) || !transparent(otherState);
            }
        }
        // The production path gets NaN when the nearest panel does not hide the end; the public
        // flatEnd returns its position anyway.
        return production && !hidden ? Double.NaN : best;
    }

    /**
     * Clip planes (min clockwise, up, back, then the max planes) followed by six values per solid
     * neighbouring cube reaching 1/4096 into this cell.
     */
    public static double[] clip(IBlockState state, IBlockAccess world, BlockPos pos) {
        // Planes start outside the cell at -2 and 3, so they cut nothing unless a neighbour moves
        // them.
        double[] planes = {-2, -2, -2, 3, 3, 3};
        List<double[]> solids = new ArrayList<>();
        int mode = geometry(world, pos);
        EnumFacing facing = state.func_177229_b(FACING);
        boolean inverted = state.func_177229_b(INVERTED);
        // Index 0 is clockwise of the facing, 1 up and 2 back; side 0 looks in the negative
        // direction and side 1 in the positive.
        EnumFacing[] axes = {facing.func_176746_e(), EnumFacing.UP, facing.func_176734_d()};
        for (int a = 0; a < 3; a++) for (int side = 0; side < 2; side++) {
            EnumFacing axis = side == 0 ? axes[a].func_176734_d() : axes[a];
            BlockPos other = pos.func_177972_a(axis);
            if (!loaded(world, other)) continue;
            IBlockState otherState = world.func_180495_p(other);
            // A same-mode diagonal moves a plane only along the up axis in mode 2 and along the
            // back axis otherwise. This happens when it shares the axis and its inversion, flipped
            // when it faces the other way, differs from this one. The plane then moves to the cell
            // face, 0 or 1.
            if (diagonal(otherState) && geometry(world, other) == mode && (mode == 2 ? a == 1 : a == 2)) {
                EnumFacing otherFacing = otherState.func_177229_b(FACING);
                if (otherFacing.func_176740_k() == facing.func_176740_k()
                        && (otherState.func_177229_b(INVERTED) ^ (otherFacing != facing)) != inverted)
                    planes[a + side * 3] = side == 0 ? 0.0 : 1.0;
            }
            // Only full blocks become obstacles; other neighbours add nothing.
            if (!otherState.func_185917_h()) continue;
            double[] solid = {0, 0, 0, 1, 1, 1};
            // Each obstacle spans the whole cell on the other axes and reaches 1/4096 into this
            // cell. On the negative side it runs from -1 to 1/4096, and on the positive side from
            // 1 - 1/4096 to 2.
            solid[a] = side == 0 ? -1.0 : 0.999755859375;
            solid[a + 3] = side == 0 ? 1.0f / 4096.0f : 2.0f;
            solids.add(solid);
        }
        // Layout is six plane values, then six per obstacle; two full-block neighbours give 18
        // values.
        double[] encoded = java.util.Arrays.copyOf(planes, 6 + 6 * solids.size());
        for (int i = 0; i < solids.size(); i++) System.arraycopy(solids.get(i), 0, encoded, 6 + 6 * i, 6);
        return encoded;
    }
}
